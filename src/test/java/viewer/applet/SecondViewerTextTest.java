package viewer.applet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two viewers in one JVM, one after the other (as pages loaded one after another): a viewer's stop
 * marks only that viewer shutting down, so the next one still draws its text pages.
 */
class SecondViewerTextTest
{
  @TempDir
  File dir;

  @Test
  void textPageDrawsAfterAnotherViewerStopped() throws Exception
  {
    File text = new File(dir, "page.txt");
    Files.write(text.toPath(), "TEXT PAGE WWWWWWWWWWWWWWWWWWWW\n".repeat(20).getBytes("US-ASCII"));
    try (BehindLicenceCheck first = new BehindLicenceCheck()) {
      first.start(dir);
    }
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("filename", text.toURI().toString());
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> Arrays.stream(BehindLicenceCheck.shot(impl)).anyMatch(p -> (p & 0xff) < 100),
          "the text page was not drawn");
    }
  }
}
