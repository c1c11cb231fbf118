package doc.filter.office;

import com.renririx.util.api.ImageDecoderUtil;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.filter.ImageDecoder;

/**
 * Image decoder for office documents that caches decoded images by image
 * number.
 */
public class CachingImageDecoder implements MultiFormatImageDecoder
{

    /**
     * Keyed by image number only. A later request with the same number returns the first decoded
     * image, whatever stream or type it supplies.
     */
    private final ConcurrentMap<Integer, BufferedImage> imageCache = new ConcurrentHashMap<>();

    private final ImageDecoder delegate;

    public CachingImageDecoder(ImageDecoder delegate)
    {
        if (delegate == null)
            throw new NullPointerException();
        this.delegate = delegate;

    }

    /**
     * 
     * @param d
     *            stream
     * @param imageNum
     *            image number
     * @param type
     *            mime type
     * @return decoded image
     * @throws MultiFormatImageDecoderFailedException
     *             if decoding fails
     */
    private synchronized BufferedImage decodeImage(InputStream d, int imageNum, String type) throws MultiFormatImageDecoderFailedException
    {
        BufferedImage ret = imageCache.get(imageNum);
        if (ret != null)
            return ret;
        // The stream is needed only on a cache miss. An uncached number with a null stream gives
        // null, not an error.
        if (d == null)
            return null;
        // not cached yet - decode from the stream and add to the cache
        String ext = ".dat";
        try
        {
            ext = ImageDecoderUtil.getExtension(type);
        }
        catch (ImageDecoderUtil.UnrecognisedMimetypeException e)
        {
            delegate.log(e.getMessage());
        }
        delegate.log("requested image=" + imageNum + ", type=" + type);
        {
            try
            {
                BufferedImage newImage = delegate.readImage(d, imageNum, ext);
                // A null result from the delegate is returned but not cached, so the next request
                // for this number decodes again.
                if (newImage != null)
                {
                    // If another image is already stored under this number, the new one goes back
                    // to the delegate through setImage and the cached one is returned, so all
                    // callers share one instance per number.
                    BufferedImage conflict = imageCache.putIfAbsent(imageNum, newImage);
                    if (conflict != null)
                    {
                        delegate.setImage(newImage);
                        ret = conflict;
                    }
                    else
                    {
                        ret = newImage;
                    }
                }
                return ret;
            }
            catch (Exception e)
            {
                throw new MultiFormatImageDecoderFailedException(e);
            }
        }
    }

    public synchronized void clearCache()
    {
        // Each cached image is passed to delegate.setImage before it is removed.
        for (Iterator<BufferedImage> iterator = imageCache.values().iterator(); iterator.hasNext();)
        {
            delegate.setImage(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Return image as a buffered image, cropped if a crop rectangle is given.
     * 
     * @param d
     *            optional input stream (if the image should be read from the
     *            stream)
     * @param imageNum
     *            numeric reference for the image
     * @param type
     *            mime type
     * 
     * @param crop
     *            rectangle specification for view - values are fractions of the
     *            image size
     * @return buffered image cropped to rectangle
     * @throws MultiFormatImageDecoderFailedException
     *             if image is specified but could not be decoded into a
     *             BufferedImage an exception is thrown
     */
    @Override
    public BufferedImage getBufferedImage(InputStream d, int imageNum, String type, Rectangle2D.Float crop) throws MultiFormatImageDecoderFailedException, IOException
    {
        BufferedImage image = decodeImage(d, imageNum, type);
        // An all-zero crop means no crop.
        if (image == null || crop == null || (crop.height == 0 && crop.width == 0 && crop.x == 0 && crop.y == 0))
        {
            return image;
        }
        delegate.log("Buffered image with cropped rectangle requested, crop=" + crop);

        // x and y are fractions trimmed from the left and top; width and height are fractions
        // trimmed from the right and bottom. For a 200x100 image with crop x 0.1, y 0, width 0.2,
        // height 0.5, the result is x 20, y 0, w 140, h 50.
        int x = (int) (crop.getX() * image.getWidth());
        int y = (int) (crop.getY() * image.getHeight());
        int w = (int) (image.getWidth() * (1 - crop.width - crop.x));
        int h = (int) (image.getHeight() * (1 - crop.height - crop.y));

        Rectangle intRect = new Rectangle(x, y, w, h);
        // Clamps the region to the image bounds before taking the subimage.
        Rectangle r = intRect.intersection(new Rectangle(image.getWidth(), image.getHeight()));

        return image.getSubimage(r.x, r.y, r.width, r.height);
    }

    /**
     * The delegate is reset before the cached images are handed back to it.
     */
    public void dispose()
    {
        delegate.reset();
        clearCache();
    }

	/**
	 * Returns null, and the size methods return 0. Images are obtained only through the stream
	 * overload.
	 */
	@Override
	public BufferedImage getBufferedImage(Rectangle2D.Float crop) throws MultiFormatImageDecoderFailedException,
			IOException {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

}
