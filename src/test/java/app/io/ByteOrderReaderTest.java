package app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Values and bytes read from a file in a TIFF's byte and bit order. */
class ByteOrderReaderTest
{
  /** With the bits of each byte reversed, a read into the start of a larger buffer leaves the bytes after it as they were. */
  @Test
  void bitReversedReadLeavesTheRestOfTheBuffer(@TempDir File dir) throws Exception
  {
    File file = new File(dir, "bits.bin");
    Files.write(file.toPath(), new byte[] {0x01, 0x06});
    byte[] buffer = {0, 0, 0x01, 0x06};
    try (BinaryReader in = new RandomAccessStream(new RandomAccessFile(file, "r"))) {
      assertEquals(2, new ByteOrderReader(in, 2).readBytes(buffer, 0, 2));
    }
    assertArrayEquals(new byte[] {(byte) 0x80, 0x60, 0x01, 0x06}, buffer);
  }

  /** A read that fails is reported as an error, not as a read of no bytes. */
  @Test
  void failedReadThrows(@TempDir File dir) throws Exception
  {
    File file = new File(dir, "bytes.bin");
    Files.write(file.toPath(), new byte[] {0x01, 0x06});
    BinaryReader in = new RandomAccessStream(new RandomAccessFile(file, "r"));
    in.close();
    assertThrows(IOException.class, () -> new ByteOrderReader(in).readBytes(new byte[2], 0, 2));
  }

  /** A seek to an invalid offset is reported as an error, so no read goes on from the old position. */
  @Test
  void failedSeekThrows(@TempDir File dir) throws Exception
  {
    File file = new File(dir, "bytes.bin");
    Files.write(file.toPath(), new byte[] {0x01, 0x06});
    try (BinaryReader in = new RandomAccessStream(new RandomAccessFile(file, "r"))) {
      assertThrows(IOException.class, () -> new ByteOrderReader(in).seekTo(-1));
    }
  }
}
