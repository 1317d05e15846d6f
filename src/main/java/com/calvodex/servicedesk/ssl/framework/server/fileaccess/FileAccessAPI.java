/*
 * Wraps java.io and java.nio file calls behind one shared instance. Delete and list first turn a
 * relative path into one below the user.dir system property. Deletion logs a failure and returns
 * false instead of throwing. Listing walks the whole tree and filters by extension. getFileName
 * works on the path text alone and does not resolve it.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Access to the server's files: deleting a file, listing the files below a folder and the name
 * of a file. Relative paths are taken from the server's working folder.
 */
public class FileAccessAPI {

	private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

	private static FileAccessAPI instance = null;

	public static synchronized FileAccessAPI getInstance() {
		if (instance == null) {
			instance = new FileAccessAPI();
		}
		return instance;
	}

	public boolean deleteFile(String filePath) {
		File file = resolve(filePath);
		try {
			// deleteIfExists returns false for a file that is already gone, so a missing file and
			// a failed delete both end as false.
			return Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not delete " + file, e);
			return false;
		}
	}

	/**
	 * The paths of all files below the folder; with extensions, only files ending in one of them
	 * (without case). A missing folder gives an empty list.
	 */
	public ArrayList<String> getFilesListWithRecursion(String folderPath, String[] extensions) throws IOException {
		ArrayList<String> files = new ArrayList<>();
		Path folder = resolve(folderPath).toPath();
		if (!Files.isDirectory(folder)) {
			return files;
		}
		// The walk stream holds open directory handles, so try-with-resources closes it; the
		// lambda adds to a plain list, which works because Files.walk gives a sequential stream.
		try (Stream<Path> walk = Files.walk(folder)) {
			walk.filter(Files::isRegularFile).forEach(p -> {
				String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
				boolean matches = extensions == null;
				// Stops at the first matching extension; both sides are lower-cased, so ".LOG"
				// matches app.log, while an empty extensions array matches nothing.
				for (int i = 0; extensions != null && i < extensions.length && !matches; i++) {
					matches = name.endsWith(extensions[i].toLowerCase(Locale.ROOT));
				}
				if (matches) {
					files.add(p.toString());
				}
			});
		}
		return files;
	}

	public String getFileName(String filePath) {
		return Paths.get(filePath).getFileName().toString();
	}

	private File resolve(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(System.getProperty("user.dir"), path);
	}
}
