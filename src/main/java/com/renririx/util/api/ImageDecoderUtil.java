package com.renririx.util.api;

import java.util.Locale;

/**
 * Helpers for the images embedded in Office documents.
 */
public final class ImageDecoderUtil
{
    private ImageDecoderUtil()
    {
    }

    /**
     * The file extension (with its dot) for an image MIME type, such as ".png" for image/png.
     *
     * @throws UnrecognisedMimetypeException for a type that is not a known image type
     */
    public static String getExtension(String mimeType) throws UnrecognisedMimetypeException
    {
        String type = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.ENGLISH);
        int semi = type.indexOf(';');
        if (semi >= 0)
            type = type.substring(0, semi).trim();
        switch (type)
        {
            case "image/png":
            case "image/x-png":
                return ".png";
            case "image/jpeg":
            case "image/jpg":
            case "image/pjpeg":
                return ".jpg";
            case "image/gif":
                return ".gif";
            case "image/bmp":
            case "image/x-bmp":
            case "image/x-ms-bmp":
                return ".bmp";
            case "image/tiff":
            case "image/x-tiff":
                return ".tif";
            case "image/x-wmf":
            case "image/wmf":
            case "application/x-msmetafile":
                return ".wmf";
            case "image/x-emf":
            case "image/emf":
                return ".emf";
            case "image/x-pict":
            case "image/pict":
                return ".pct";
            default:
                throw new UnrecognisedMimetypeException("Unrecognised image type: " + mimeType);
        }
    }

    /** Thrown for a MIME type that is not a known image type. */
    public static class UnrecognisedMimetypeException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public UnrecognisedMimetypeException(String message)
        {
            super(message);
        }
    }
}
