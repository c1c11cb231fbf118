/*
 * Checks that a FileBackedBuffer writing into a file-backed DataSink leaves every element's byte
 * in the file once execute runs: four values set into a 2 by 2 buffer must read back from the file
 * as bytes 1, 2, 3, 4.
 */
package app.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.io.DataSink;
import app.io.StreamFactory;

/** A byte image held in a file, a line at a time. */
class FileBackedBufferTest
{
  @TempDir
  File dir;

  @Test
  void runningTheTaskAfterWritingAllRowsKeepsTheLastRow() throws Exception
  {
    File data = new File(dir, "render.bin");
    DataSink sink = StreamFactory.getInstance().openInternal(data.getPath(), false, false, 0, false, false, "test",
        false, true, false);
    FileBackedBuffer buffer = new FileBackedBuffer(sink, 2, 2, false, "test");
    // Index i gets value i + 1, so in index order the file should hold 1, 2, 3, 4; the 2 by 2 size
    // gives exactly four elements.
    for (int i = 0; i < 4; i++)
      buffer.setElem(0, i, i + 1);
    // execute runs only after all four writes, so the last row's bytes must still reach the file.
    buffer.execute();
    // The sink is closed before the file is read back.
    sink.close();
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(data.toPath()));
  }
}
