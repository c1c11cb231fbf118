package com.renririx.util.api;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images embedded in an Office document for its rendering engine.
 */
public interface MultiFormatImageDecoder
{
    /**
     * Decodes image number imageNum of the given MIME type from the stream, cropped to crop
     * (fractions of the image) when crop is not null.
     */
    BufferedImage getBufferedImage(InputStream d, int imageNum, String type, Rectangle2D.Float crop)
            throws MultiFormatImageDecoderFailedException, IOException;

    /** Decodes the current image, cropped to crop when crop is not null. */
    BufferedImage getBufferedImage(Rectangle2D.Float crop) throws MultiFormatImageDecoderFailedException, IOException;

    int getWidth();

    int getHeight();
}
