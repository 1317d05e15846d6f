/*
 * Holds the upload kinds, each with a folder name and a target size, and scales a decoded image to
 * a given size before writing it to disk. Callers use the shared instance from getInstance, and
 * the kind found by getModule supplies the width and height to pass to resizeAndWrite. The picture
 * is always drawn into a fresh ARGB buffer first. It is then flattened to RGB when the file's
 * extension asks for a format that has no transparency.
 */
package com.calvodex.servicedesk.common;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

/**
 * Image helpers for uploaded pictures: the kinds of upload with their folder name and size, and resizing.
 */
public class ImageUtil
{
    private static Logger logger = Logger.getLogger(ImageUtil.class.getName());
    private static ImageUtil imageUtil = null;

    /** Kinds of uploaded image: the folder name they are kept under and the size they are scaled to. */
    public enum UploadEntity
    {
        QUESTION_OPTION("question_option", 100, 100),
        SERVICE_CATEGORY("service_category", 64, 64),
        product_product_icon("product_icon", 100, 100),
        software_software_image("software_image", 100, 100);

        /**
         * The folder name, which is different from name(): name() gives the constant's own name,
         * such as QUESTION_OPTION.
         */
        public String name;
        public Dimension dimension;

        UploadEntity(String name, int width, int height)
        {
            this.name = name;
            this.dimension = new Dimension(width, height);
        }

        /** The kind whose folder name (or constant name) is the given module, or null. */
        public static UploadEntity getModule(String module)
        {
            for (UploadEntity entity : values()) {
                // Either spelling matches, ignoring case, so "product_icon" and
                // "PRODUCT_PRODUCT_ICON" both give product_product_icon. The first kind in
                // declaration order wins.
                if (entity.name.equalsIgnoreCase(module) || entity.name().equalsIgnoreCase(module)) {
                    return entity;
                }
            }
            return null;
        }
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * instances.
     */
    public static synchronized ImageUtil getInstance()
    {
        if (imageUtil == null) {
            imageUtil = new ImageUtil();
        }
        return imageUtil;
    }

    /** Scales the image to the given size and writes it to the file, in the format its extension names (png by default). */
    public void resizeAndWrite(BufferedImage image, int width, int height, String filePath) throws IOException
    {
        if (image == null) {
            throw new IOException("Not a readable image : " + filePath);
        }
        // The source is stretched to exactly width by height, and its aspect ratio is not kept.
        // Bilinear scaling into an ARGB buffer keeps any transparency the source has.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        String format = "png";
        // The extension is the text after the last dot of the whole path, and that dot must come
        // after the first character. For example, "out/pic.JPEG" is written as jpg, while a path
        // with no dot or with an unknown extension stays png.
        int dot = filePath.lastIndexOf('.');
        if (dot > 0) {
            String ext = filePath.substring(dot + 1).toLowerCase();
            if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp")) {
                format = ext.equals("jpeg") ? "jpg" : ext;
                BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D rgbGraphics = rgb.createGraphics();
                // jpg and bmp carry no alpha channel, so the picture is painted over white, and
                // transparent pixels come out white.
                rgbGraphics.drawImage(resized, 0, 0, java.awt.Color.WHITE, null);
                rgbGraphics.dispose();
                resized = rgb;
            }
            else if (ext.equals("gif")) {
                format = "gif";
            }
        }
        File file = new File(filePath);
        // Missing folders are created first. A bare file name has no parent and is written
        // relative to the working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(resized, format, file);
        logger.fine("Image written : " + filePath);
    }
}
