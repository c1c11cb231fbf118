package app.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import app.image.ColorMode;
import app.image.PageCanvas;

/** LzwDecoder's uncompressed path, writing a strip into a byte-backed canvas. */
class LzwDecoderTest
{
  @Test
  void aRaw4BitStripIsWrittenAtItsDestinationPosition() throws Exception
  {
    // 4 x 2 pixels, two bytes a row; the strip is the second row, at byte 2
    PageCanvas canvas = new PageCanvas("lzw", 4, 2, ColorMode.C_4BIT);
    new LzwDecoder("lzw").decodeRaw(new byte[] { 0x12, 0x34 }, null, 2, 4, 1, 4, 1, 0, 0, canvas, 1, null, null,
        true, 2);
    assertArrayEquals(new byte[] { -1, -1, 0x12, 0x34 }, canvas.getRawBytes());
  }
}
