package app.lzw;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an LZW code stream as a bit stream to an <code>ImageOutputStream</code>, in blocks of at most 255 bytes.
 */
public class DataBlockWriter
{
  /** Output stream */
  ImageOutputStream output;

  /** Bit character buffer */
  byte[] buffer;

  /** Index of the current byte in the buffer */
  int count;

  /** Number of unused bits in the current byte */
  int bitPos;

  /** Is length prefixing used */
  boolean lengthPrefixed = false;

  /**
   * Constructor for the data block writer.
   *
   * @param anOutput     the output stream
   * @param useLengthPrefixed use length prefixing
   */
  public DataBlockWriter(ImageOutputStream anOutput, boolean useLengthPrefixed)
  {
    output = anOutput;
    lengthPrefixed = useLengthPrefixed;
    buffer = new byte[256];
    count = 0;
    // A bitPos of 8 means no bits of the current byte are used yet, so flush does not count that
    // byte.
    bitPos = 8;
  }

  /**
   * Flush the buffered data to the output.  This writes the required bit characters, with a length byte as prefix when length prefixing is used.
   *
   * @exception java.io.IOException Passed-through IO exception
   */
  public void flush() throws IOException
  {
    // For example, count 3 and bitPos 5 gives 4 bytes: three full bytes plus one partly filled
    // byte.
    int numBytes = count + (bitPos == 8 ? 0 : 1);
    if (numBytes > 0)
    {
      if (lengthPrefixed)
      {
        output.write(numBytes);
      }
      output.write(buffer, 0, numBytes);
      // Only the first byte is cleared here. Every later byte is zeroed as count moves onto it,
      // before any bits are ORed in.
      buffer[0] = 0;
      count = 0;
      bitPos = 8;
    }
  }  /* flush() */

  /**
   * Method called to write a fixed length bit stream to the output.  The bit stream may be broken up if necessary into separate binary characters.
   *
   * @param value  the value to write as a bit stream
   * @param numBits the number of bits to write
   * @exception java.io.IOException Passed-through IO exception
   */
  public void writeBits(int value, int numBits) throws IOException
  {
    int totalBytes = 0;
    int count2;

    do
    {
      // A full block of 255 bytes goes out before more bits are packed. This happens when byte 254
      // has no free bits, or when count has already moved on to 255. The 256-byte buffer leaves
      // room for the buffer[++count] write at index 255.
      if (count == 254 && bitPos == 0 || count > 254)
      {
        count2 = 255;
        if (lengthPrefixed)
        {
          output.write(count2);
        }
        output.write(buffer, 0, count2);
        buffer[0] = 0;
        count = 0;
        bitPos = 8;
      }
      // With length prefixing, bits fill each byte from the low-order end. Without it, they fill
      // from the high-order end. For example, 3 bits of value 5 into an empty byte give 0b00000101
      // in the first case and 0b10100000 in the second.
      if (numBits <= bitPos)
      {
        if (lengthPrefixed)
        {
          // If all the bits will fit into the buffer without filling it.
          buffer[count] |= (value & ((1 << numBits) - 1)) << (8 - bitPos);
          totalBytes += numBits;
          bitPos -= numBits;
          numBits = 0;
        }
        else
        {
          // If all the bits will fit into the buffer without filling it.
          buffer[count] |= (value & ((1 << numBits) - 1)) << (bitPos - numBits);
          totalBytes += numBits;
          bitPos -= numBits;
          numBits = 0;
        }
      }
      else
      {
        if (lengthPrefixed)
        {
          // Fill the buffer with the some of the bits.
          buffer[count] |= (value & ((1 << bitPos) - 1)) << (8 - bitPos);
          totalBytes += bitPos;
          // The bits already stored are shifted out, so the low bits of value are always the next
          // ones to place.
          value >>= bitPos;
          numBits -= bitPos;

          buffer[++count] = 0;
          bitPos = 8;
        }
        else
        {
          // The top bitPos bits of the remaining numBits are taken here. Value itself is left
          // unshifted, and the lower bits are picked up later as numBits shrinks.
          int temp = ((value >>> (numBits - bitPos)) & ((1 << bitPos) - 1));
          buffer[count] |= temp;
          numBits -= bitPos;
          totalBytes += bitPos;
          buffer[++count] = 0;
          bitPos = 8;
        }
      }
    }
    while (numBits != 0);
  }  /* writeBits() */

}  /* class DataBlockWriter */
