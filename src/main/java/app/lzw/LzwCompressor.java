package app.lzw;

import java.awt.Component;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import app.io.ByteSinkStream;
import app.io.DataSink;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Utility class for compressing raster data with a specified stride.
 */
public class LzwCompressor
{
  /** The TIFF predictor value, default is 1 for no predictor */
  int predictor = 1;

  /**
   * Compresses the pixel data with LZW.  Lines may be separated by a stride, and the horizontal
   * differencing predictor is applied to each line when the predictor is 2.
   *
   * @param data    the source of the data
   * @param offset  index of first byte to be compressed
   * @param width   the width of the data to be compressed
   * @param rows    the number of rows to be compressed
   * @param sizes   the number of bits of each component, one entry per component
   * @param stride  offset between each line
   * @param comp    the output sink to receive the compressed data
   * @param LZWCompressionStatus the component of the document
   * @param refName the reference name of the doc used to get the cache
   * @exception java.lang.Exception passed through exceptions
   * @return the number of bytes written
   */
  public int compress(final byte[] data,
                      final int offset,
                      final int width,
                      final int rows,
                      final int[] sizes,
                      final int stride,
                      final DataSink comp,
                      final Component LZWCompressionStatus,
                      String refName)
      throws Exception
  {
    int count2 = 0;
    /** Output stream */
    ImageOutputStream os = null;
    /** Output stream */
    ByteSinkStream bos = null;
    /** Encode utility */
    LzwEncoder encode = null;
    DataSink out = comp;

    // USE DIRECT TO BYTESINK
    bos = new ByteSinkStream(out);

    // ImageIO's cache directory is a setting shared by the whole JVM. It is switched for the
    // length of this call and restored in finally.
    File imageIOCache = ImageIO.getCacheDirectory();
    try
    {
        File workingDir = new File(CacheManager.getInstance(refName).getDirectory());
        ImageIO.setCacheDirectory(workingDir);
    }
    catch(Exception e)
    {
      // If it can't be redirected, the failure is logged and compression goes on with the old
      // directory.
      if(jiLogManager.isTrace(jiLogManager.TRACE_EXCEPTION) || jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
      {
        jiLogManager.logText(refName, "Could not set the imageio cache to the viewone cache.");
      }
      jiLogManager.handleException(refName, e);
    }

    try
    {
        os = ImageIO.createImageOutputStream(bos);
        // 8-bit root codes with early change, so the writer emits high-bit-first bits with no
        // length bytes.
        encode = new LzwEncoder(os, 8, true);
        // Now compute the bytes per line of data.
        int totalComps = 0;
        int numComps = sizes.length;
        int curPos = offset;  // location in data
        for (int sizesC = 0; sizesC < numComps; sizesC++)
        {
          totalComps += sizes[sizesC];
        }

        // The row length is rounded up to whole bytes. For example, three 8-bit components at
        // width 100 give (2400 + 7) / 8 = 300 bytes.
        int bytesPerRow = ( (totalComps * width) + 7) / 8;
        long fstart = os.getStreamPosition();
        // Check if the image is a single block, operate on whole.
        boolean processRaw = false;
        if (predictor == 2)
        {
          processRaw = true;
        }
        // One encode call covers all rows only when the rows are contiguous and there is no
        // predictor. Otherwise rows go in one at a time. Either way the encoder state carries
        // over, so the result is a single code stream.
        if (! (bytesPerRow == stride && processRaw == false))
        {
          // Do line at a time.
          byte[] rawLine = null;
          if (processRaw) // Prepare raw line for predictor
          {
            rawLine = new byte[bytesPerRow];
          }
          int rowC = 0;
          while (rowC < rows)
          {
            if (processRaw) // Process raw line before encoding
            {
              System.arraycopy(data, curPos, rawLine, 0, bytesPerRow);
              // Now apply to rawLine
              for (int pos = bytesPerRow - 1; pos >= numComps;
                   pos--)
              {
                rawLine[pos] -= rawLine[pos - numComps];
              }
              encode.encode(rawLine, 0, bytesPerRow);
            }
            else
            {
              encode.encode(data, curPos, bytesPerRow);
            }
            curPos += stride;
            rowC++;
          }
        }
        else
        {
          int bytes = bytesPerRow * rows;
          // Single data shoot.
          encode.encode(data, curPos, bytes);
        }
        encode.finish();
        // Compute the length of this block.
        long lend = os.getStreamPosition();
        // The length is measured after finish(), so the end code and the flushed bits are
        // included.
        int count = (int) (lend - fstart);
        count2 = count;
        os.flush();
    }
    finally
    {
        try
        {
          ImageIO.setCacheDirectory(imageIOCache);
        }
        catch(Exception e)
        {
          jiLogManager.handleException(refName, e);
        }
        try
        {
          if (os != null)
          {
            os.close();
          }
        }
        catch(Exception e)
        {
          jiLogManager.handleException(refName, e);
        }
        bos.flush();
        bos.close();
        // The caller's sink is always closed here, even when encoding fails.
        out.close();
    }
    return count2;
  }  /* compress() */
}
