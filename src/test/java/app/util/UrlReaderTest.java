/*
 * Reads files through file: URLs with UrlReader.readUrlBytes. A small parameter file must come
 * back byte for byte. A 30 MB file must come back whole, while the listener collects progress
 * values that reach 99.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A document parameter file (doc1..N) on the local disk is read through a file: URL. */
class UrlReaderTest
{
  @Test
  void readsALocalParameterFile(@TempDir File dir) throws Exception
  {
    File params = new File(dir, "doc1.txt");
    Files.write(params.toPath(), "filename=a.tif".getBytes(StandardCharsets.UTF_8));
    // A null listener is passed, so this read runs with no progress callback.
    byte[] read = UrlReader.readUrlBytes(params.toURI().toURL(), null, "urlreader", true);
    assertEquals("filename=a.tif", new String(read, StandardCharsets.UTF_8));
  }

  /** Reading a large file (30 MB) reports its progress up to near the end. */
  @Test
  void reportsTheProgressOfALargeFile(@TempDir File dir) throws Exception
  {
    File big = new File(dir, "big.bin");
    // All-zero content is enough; only the length and the progress values are checked.
    Files.write(big.toPath(), new byte[30 * 1024 * 1024]);
    List<Integer> percents = new ArrayList<Integer>();
    byte[] read = UrlReader.readUrlBytes(big.toURI().toURL(), e -> {
      // Only events of type 4 with a non-empty message are kept, and each such message is parsed
      // as an integer percentage.
      if (e.getType() == 4 && e.getMessage().length() > 0) {
        percents.add(Integer.valueOf(e.getMessage()));
      }
    }, "urlreader", true);
    assertEquals(big.length(), read.length);
    assertTrue(percents.contains(99), "progress reported: " + percents.size() + " steps, last " + percents.get(percents.size() - 1));
  }
}
