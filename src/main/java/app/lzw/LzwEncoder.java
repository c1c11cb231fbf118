package app.lzw;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * This class implements LZW encoding data at an arbitrary bit depth.
 */
public class LzwEncoder
{
  /** Initial bit length */
  int initCodeSize;

  /** Clear code */
  int clearCode;

  /** End of information code */
  int endCode;

  /** Current code size in bits */
  int currentCodeSize;

  /** Largest code for the current code size */
  int maxCode;

  /** Code of the current prefix string, -1 if none */
  short currentPrefix;

  /** Bit writer for the output */
  DataBlockWriter bitWriter;

  /** String table */
  CodeTable table;

  /** Increase the code size one code early */
  boolean earlyChange;

  /**
   * Constructor for the lzw encoder.
   *
   * @param anOutput     the output stream
   * @param theCodeSize  the base code size
   * @param useEarlyChange use the one offset change
   * @exception java.io.IOException Passed-through IO exception
   */
  public LzwEncoder(ImageOutputStream anOutput,
                    int theCodeSize,
                    boolean useEarlyChange)
      throws IOException
  {
    // Length prefixing and low-bit-first packing are used only without early change. An
    // early-change stream is written high-bit-first with no length bytes.
    bitWriter = new DataBlockWriter(anOutput, !useEarlyChange);
    initCodeSize = theCodeSize;
    earlyChange = useEarlyChange;
    // For example, a code size of 8 gives clear 256, end 257, and 9-bit codes to start. maxCode is
    // then 511, or 510 with early change.
    clearCode = 1 << initCodeSize;
    endCode = clearCode + 1;
    currentCodeSize = initCodeSize + 1;
    maxCode = (1 << currentCodeSize) - 1;
    if (earlyChange)
    {
      maxCode--;
    }
    currentPrefix = -1;
    table = new CodeTable();
    table.initialize(initCodeSize);
    // The stream always opens with a clear code at the starting width.
    bitWriter.writeBits(clearCode, currentCodeSize);
  }

  /**
   * Method called to process the data to be encoded.  This method encodes the bytes and writes the codes to the output.
   *
   * @param aBuffer   the buffer holding the pixel data
   * @param aStart    the start location in the buffer
   * @param aLength   the length of data to process
   * @exception java.io.IOException Passed-through IO exception that occurs when writing the processed data to the output.
   */
  public void encode(byte[] aBuffer,
                     int aStart,
                     int aLength)
      throws IOException
  {
    short code;
    byte pixel;
    int dataLocation;
    int end = aStart + aLength;

    for (dataLocation = aStart; dataLocation < end; dataLocation++)
    {
      pixel = aBuffer[dataLocation];
      // With no prefix, findEntry returns the byte itself as its root code, so the first byte
      // always matches.
      if ((code = table.findEntry(currentPrefix, pixel)) != -1)
      {
        // if found
        // make current char the current prefix
        currentPrefix = code;
      }
      else
      {
        // if not
        // write the current prefix
        bitWriter.writeBits(currentPrefix, currentCodeSize);
        // add this new char to the table
        if (table.addEntry(currentPrefix, pixel) > maxCode)
        {
          if (currentCodeSize == 12)
          {
            // The clear code is written at the old 12-bit width, before the width drops back.
            bitWriter.writeBits(clearCode, currentCodeSize);
            table.initialize(initCodeSize);
            currentCodeSize = initCodeSize + 1;
          }
          else
          {
            currentCodeSize++;
          }
          maxCode = (1 << currentCodeSize) - 1;
          // If this is early change, don't use the max.
          if (earlyChange)
          {
            // Subtract one from the max.
            maxCode--;
          }
        }
        // Now set the current prefix.
        currentPrefix = (short) ((short) pixel & 0xFF);
      }
    }
  }  /* encode() */

  /**
   * Method called to finishe the encoding process.  This method writes the end code to the data, then flushes the encoded data to the output.
   *
   * @exception java.io.IOException Passed-through IO exception that occurs when writing the rest of the encoded data to the output.
   */
  public void finish()
      throws IOException
  {
    // Send out the last prefix.
    if (currentPrefix != -1)
    {
      // If no data was ever encoded, only the end code is written.
      bitWriter.writeBits(currentPrefix, currentCodeSize);
    }
    // End Of Information.
    bitWriter.writeBits(endCode, currentCodeSize);
    // Flush the remaining bits.
    bitWriter.flush();
  }  /* finish() */

}  /* class LzwEncoder */
