package app.decode;

import java.awt.image.BufferedImage;

import app.filter.FilterRequest;
import app.image.ImageResult;
import app.io.BinaryReader;
import ji.filter.jpeg2k.Jpeg2kDecodeInvoker;
import ji.filter.jpeg2k.tile.Jpeg2kTileHandler;

/**
 * The JPEG 2000 backend of Jpeg2kDecoder: it reads the code stream through javax.imageio, whose
 * JPEG 2000 reader comes from com.github.jai-imageio:jai-imageio-jpeg2000. decode returns the
 * page header and keeps the decoded image, which getImage hands out; tiles are given to the tile
 * handler as one canvas holding the whole image.
 */
public class ImageIoJpeg2kInvoker implements Jpeg2kDecodeInvoker
{
  private volatile BufferedImage image;
  private volatile boolean aborted;

  @Override
  public ImageResult decode(BinaryReader reader, FilterRequest request, int layers, Object encFailureListener)
      throws Exception
  {
    aborted = false;
    image = RasterFilter.readImageIo(reader, 0, null);
    if (image == null)
      throw new Exception("No JPEG 2000 reader could read the image");
    if (aborted)
      return null;
    ImageResult header = request != null && request.output != null ? request.output : new ImageResult();
    header.width = image.getWidth();
    header.height = image.getHeight();
    header.bitDepth = 24;
    return header;
  }

  @Override
  public void decodeTile(Jpeg2kTileHandler tileHandle, FilterRequest request) throws Exception
  {
    if (image == null || aborted)
      return;
    app.image.PageCanvas canvas = new app.image.PageCanvas("jpeg2000", image.getWidth(), image.getHeight(),
        app.image.ColorMode.C_24BIT);
    RasterFilter.drawImage(canvas, image);
    tileHandle.accept(canvas, 0);
  }

  @Override
  public void abort() throws Exception
  {
    aborted = true;
  }

  @Override
  public void release()
  {
    image = null;
  }

  /** The image the last decode read, or null. */
  public BufferedImage getImage()
  {
    return image;
  }
}
