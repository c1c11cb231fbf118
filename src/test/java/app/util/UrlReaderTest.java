package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: a document parameter file (doc1..N) on the local disk is read through a file: URL. */
class UrlReaderTest
{
  @Test
  void readsALocalParameterFile(@TempDir File dir) throws Exception
  {
    File params = new File(dir, "doc1.txt");
    Files.write(params.toPath(), "filename=a.tif".getBytes(StandardCharsets.UTF_8));
    byte[] read = UrlReader.readUrlBytes(params.toURI().toURL(), null, "urlreader", true);
    assertEquals("filename=a.tif", new String(read, StandardCharsets.UTF_8));
  }
}
