/*
 * Writes exported records into a series of zip files under a Conversion/Zip_Files folder beside
 * the working directory, starting a new zip when size or count limits are reached. A caller runs
 * init first to load the limits and create the folder, then adds entries; the add methods open a
 * zip on demand. Each name added through addDataToZip or addAttachmentJsonToZip is also appended
 * to a shared filesList.txt, which closeZip packs into the zip as files_list.txt before recording
 * the zip's count, entity id and name through ZipDataUtil. The fields fileZip and isZipClose track
 * whether a zip is open, and counter is advanced only through incrementCounter.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private File fileZip = null;
	private FileOutputStream fileOutputStreamForZip = null;
	private ZipOutputStream zipOutputStream = null;
	private PrintWriter writer;
	private long maxZipSize;
	private int maxZipCount;
	private String destinationFolderLocation = null;
	private String zipName = null;
	/**
	 * Starts true so that calling closeZip before any openZip returns at once, writing and
	 * recording nothing.
	 */
	private boolean isZipClose = true;
	private long counter;
	private long entityId;
	/**
	 * Set when openZip finds the zip count limit already reached; the next entity add then closes
	 * the current zip instead of writing to it.
	 */
	private boolean extraZip = false;
	private String lineSeparator = "\n";
	private String entityName = "";

	/**
	 * Parent of the JVM working directory, resolved once when the class loads.
	 */
	private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
	private static Logger logger = Logger.getLogger(ZipUtil.class.getName());

	/**
	 * Must run before openZip, since maxZipSize and maxZipCount otherwise stay zero, and with a
	 * zero count limit every entity open is refused.
	 */
	public void init() throws Exception {
		this.maxZipSize = EntityMetaDataHandler.getCoreConfig().getMaxZipSize();
		this.maxZipCount = EntityMetaDataHandler.getCoreConfig().getMaxZipCount();
		this.destinationFolderLocation = rootDir + "Conversion" + File.separator + "Zip_Files";

		File directory = new File(destinationFolderLocation);

		if (!directory.exists())
			directory.mkdirs();
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	private String getZipName() throws Exception {
		// The timestamp has one-second resolution, so two zips for the same entity opened within
		// one second would share a name.
		DateFormat df = new SimpleDateFormat("E_MMM_dd_HH_mm_ss_yyyy");

		return entityName + "_" + df.format(new Date()) + ".zip";
	}

	public String getCurrentZipName() {
		return this.zipName;
	}

	/**
	 * Returns false without opening when an entity open hits the count limit, when migration is
	 * halted, stopped or cancelled, or when creating the streams fails; a non-entity open past the
	 * limit still proceeds but sets extraZip.
	 */
	public boolean openZip(boolean isEntity) throws Exception {
		logger.log(Level.INFO, "ZipUtil openZip instantiated");
		boolean returnValue = true;
		int noOfZipsCreated = ZipDataUtil.getInstance().getNoOfZips();
		if (isEntity && noOfZipsCreated >= maxZipCount) {
			returnValue = false;
		}
		if (noOfZipsCreated >= maxZipCount) {
			logger.log(Level.INFO, "ZipUtil openZip noOfZipsCreated Max limit reached");
			this.extraZip = true;
		}

		try{
			// Waits one second so the new zip's timestamped name differs from the previous one.
			Thread.sleep(1000);
		}catch(InterruptedException exe) {
			// ignored
		}
		
		int migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		if (migrationStatus == OPtoODConstants.MigrationStatus.HALTED.intValue() || migrationStatus == OPtoODConstants.MigrationStatus.STOPPED.intValue() 
				|| migrationStatus == OPtoODConstants.MigrationStatus.CANCELLED.intValue()) {
			// Suspending the scheduled task stops further zip creation runs; this call then opens
			// nothing.
			AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
			logger.log(Level.INFO, "OpenZip Suspends the ZIPCreation Schedule");
			returnValue = false;
		}
		try {
			if (returnValue) {
				this.zipName = getZipName();
				this.fileZip = new File(this.destinationFolderLocation + File.separator + zipName);
				this.fileOutputStreamForZip = new FileOutputStream(fileZip);
				this.zipOutputStream = new ZipOutputStream(fileOutputStreamForZip);
				// Opening and closing a non-append writer empties the list file, which is then
				// reopened in append mode for the new zip's entries.
				File file = new File(this.destinationFolderLocation + File.separator + "filesList.txt");
				this.writer = new PrintWriter(new FileWriter(file));
				writer.close();
				this.writer = new PrintWriter(new FileWriter(file, true));
				// The entry count is per zip and is reported by closeZip.
				counter = 0;
				isZipClose = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Returns false without writing when extraZip forces the current zip closed, or when a needed
	 * openZip fails; otherwise it rolls over to a fresh zip once the file on disk reaches
	 * maxZipSize.
	 */
	public boolean addDataToZip(String fileName, byte[] byteStream, boolean isEntity) throws Exception {
		logger.log(Level.INFO, "ZipUtil addDataToZip Instantiated");
		boolean returnValue = true;
		try {
			if (extraZip && isEntity) {
				logger.log(Level.INFO, "ZipUtil addDataToZip extraZip is True");
				closeZip();
				extraZip = false;
				returnValue = false;
			} else if ((fileZip == null) && !this.openZip(isEntity)) {
				returnValue = false;
			} else if ((fileZip.length() >= this.maxZipSize) // No I18N start
					|| ((entityName.equals("user") || entityName.equals("technician")) && counter >= 3000)) {
				logger.log(Level.INFO, "ZipUtil addDataToZip MaxZipSize Limit Reached");
				closeZip();
				if (!this.openZip(isEntity)) {
					returnValue = false;
				}
			}
			if (returnValue) {
				ZipEntry zipEntry = new ZipEntry(fileName);
				this.zipOutputStream.putNextEntry(zipEntry);
				this.zipOutputStream.write(byteStream, 0, byteStream.length);
				this.zipOutputStream.closeEntry();
				// Keeps the entry list in step with the zip so closeZip can embed it.
				this.writer.print(fileName + lineSeparator);
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Only writes into an already open zip and never opens one. The size check uses whole
	 * megabytes, so a 3,100,000-byte image gives 2 and is added while 3,145,728 bytes gives 3 and
	 * is refused; the zip must also be at most 48,000,000 bytes. Image names are not added to the
	 * entry list.
	 */
	public boolean addImageToZip(String fileName, String filePath) throws Exception {
		logger.log(Level.INFO, "ZipUtil addImageToZip Instantiated");
		boolean returnValue = false;
		FileInputStream fileInputStream = null;
		try {
			if (this.fileZip != null) {
				File file = new File(filePath);
				long fileSize = file.length() / (1024 * 1024);
				if (file.exists() && fileSize < 3 && this.fileZip.length() <= 48000000L) {
					fileInputStream = new FileInputStream(file);

					ZipEntry zipEntry = new ZipEntry(fileName);
					this.zipOutputStream.putNextEntry(zipEntry);
					byte[] bytes = new byte[1024];
					int length;
					// read returns -1 at end of file, which ends the copy.
					while ((length = fileInputStream.read(bytes)) >= 0) {
						this.zipOutputStream.write(bytes, 0, length);
					}
					this.zipOutputStream.closeEntry();
					returnValue = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return returnValue;
	}

	public void closeZip() throws Exception {
        logger.log(Level.INFO, "ZipUtil closeZip Instantiated");
		FileInputStream fileInputStream = null;
		// Nothing to close and no zip entry to record
		if (isZipClose) {
			return;
		}
		try {
			// The writer is closed first so its buffered names are on disk before the list file is
			// copied into the zip.
			writer.close();
			File file = new File(this.destinationFolderLocation + "/filesList.txt");
			fileInputStream = new FileInputStream(file);

			ZipEntry zipEntry = new ZipEntry("files_list.txt");
			this.zipOutputStream.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fileInputStream.read(bytes)) >= 0) {
				this.zipOutputStream.write(bytes, 0, length);
			}
			this.zipOutputStream.closeEntry();
			this.zipOutputStream.close();
			this.fileOutputStreamForZip.close();
			// Clearing fileZip makes the add methods open a new zip next time.
			this.fileZip = null;
			fileInputStream.close();
			boolean isFileDeleted = file.delete();

			if (!isFileDeleted) {
				throw new Exception("unabale to delete filesList.text file");
			}
			this.isZipClose = true;
            logger.log(Level.INFO,"ZipUtil closeZip Counter while closing the zip ::::::::{0}", new Object[]{counter});
		} catch (Exception e) {
			e.printStackTrace();
			// Returns without recording only when the failure came before the zip was closed; a
			// later failure, such as the list file not being deleted, still records the zip while
			// isZipClose stays false.
			if (this.fileZip != null) {
				return;
			}
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The record below is added only once the zip has been written and closed above.
		HashMap<String, String> zipDetails = new HashMap<String, String>();
		zipDetails.put("ENTITY_COUNT", String.valueOf(counter)); // No I18N
		zipDetails.put("ENTITY_ID", String.valueOf(entityId)); // No I18N
		zipDetails.put("STATUS", "1"); // No I18N
		zipDetails.put("CREATED_TIME", String.valueOf(System.currentTimeMillis())); // No I18N
		zipDetails.put("ZIP_NAME", this.zipName); // No I18N
		ZipDataUtil.getInstance().addZipEntry(zipDetails);
	}

	/**
	 * Refuses a file that alone reaches maxZipSize, or one that would push the zip to it, e.g.
	 * with a 100 MB limit, a 90 MB zip and a 15 MB file it returns false and leaves rolling over
	 * to the caller. A missing file or a failed open ends in the catch and returns false.
	 * Attachment names are not added to the entry list.
	 */
	public boolean addAttachmentToZip(String fileName, String filePath) {
		logger.log(Level.INFO, "ZipUtil addAttachmentToZip Instantiated");
		FileInputStream fileInputStream = null;
		try {
			File file = new File(filePath);
			if (file.exists() && file.length() >= this.maxZipSize) {
				return false;
			}
			if (this.fileZip == null) {
				this.openZip(false);
			}
			if (this.fileZip.length() + file.length() >= this.maxZipSize) {
				return false;
			}
			fileInputStream = new FileInputStream(file);
			ZipEntry zipEntry = new ZipEntry(fileName);
			this.zipOutputStream.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fileInputStream.read(bytes)) >= 0) {
				this.zipOutputStream.write(bytes, 0, length);
			}
			this.zipOutputStream.closeEntry();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requires a zip already open; when isCurrentZipFull is true the zip is closed and recorded
	 * right after this entry.
	 */
	public boolean addAttachmentJsonToZip(String fileName, byte[] byteStream, Boolean isCurrentZipFull) throws Exception {
		logger.log(Level.INFO, "ZipUtil addAttachmentJsonToZip Instantiated");
		boolean returnValue = true;
		try {
			ZipEntry zipEntry = new ZipEntry(fileName);
			this.zipOutputStream.putNextEntry(zipEntry);
			this.zipOutputStream.write(byteStream, 0, byteStream.length);
			this.zipOutputStream.closeEntry();
			this.writer.print(fileName + lineSeparator);
			if (isCurrentZipFull) {
				this.closeZip();
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}

	public void setMaxZipSize(long maxZipSize) {
		this.maxZipSize = maxZipSize;
	}

	public long getMaxZipSize() {
		return this.maxZipSize;
	}

	/**
	 * This count becomes ENTITY_COUNT in closeZip and drives the 3000-record rollover in
	 * addDataToZip.
	 */
	public void incrementCounter() {
		this.counter++;
	}
}
