package app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.document.datasource.FileSource;

/** The local files a document is read from and spooled to. */
class ResourceTest
{
  @TempDir
  File dir;

  /** A page reader opened with the cache flag (as the document opens a page) leaves the user's file as it was. */
  @Test
  void closingTheReaderOfAnExistingDocumentKeepsIt() throws Exception
  {
    File doc = new File(dir, "page.tif");
    byte[] content = {'I', 'I', 42, 0, 8, 0, 0, 0};
    Files.write(doc.toPath(), content);

    DataSink reader = new FileSource(doc.getPath()).openWriter(false, false, 0, null, true, true, false);
    assertEquals('I', reader.read());
    reader.close();

    assertTrue(doc.isFile());
    assertArrayEquals(content, Files.readAllBytes(doc.toPath()));
  }

  /** A temporary spool file can be read again after its sink is closed, and delete removes it. */
  @Test
  void temporarySpoolFileOutlivesCloseUntilDeleted() throws Exception
  {
    File spool = new File(dir, "spool.bin");
    DataSink sink = StreamFactory.getInstance().openInternal(spool.getPath(), false, false, 0, false, false, "test",
        false, true, false);
    sink.writeBytes(new byte[] {1, 2, 3});
    sink.setTemporary(true);
    sink.close();

    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(spool.toPath()));
    BinaryReader again = sink.openReader();
    assertEquals(1, again.read());
    again.close();

    sink.delete("test");
    assertFalse(spool.exists());
  }
}
