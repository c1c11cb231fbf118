package app.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.RasterFilter;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.io.RandomAccessStream;

/**
 * The page dispatch: FilterFactory asks each filter's open step whether it takes the document and
 * returns the header of the first that does, with that filter kept to fill the pixels; a document
 * no filter takes gives no header.
 */
class FilterFactoryTest
{
  @TempDir
  Path dir;

  private static ImageResult open(File file, String mimeType) throws Exception
  {
    try (BinaryReader in = new RandomAccessStream(new RandomAccessFile(file, "r"))) {
      return FilterFactory.create(file.getName(), in, file.getName(), null, null, null, mimeType, null, "fftest",
          false, -1, -1, 1, false, -1, new Dimension(0, 0), false, false, false, null, null, false, false, false,
          null, null, null, null, null);
    }
  }

  @Test
  void rasterPageIsTakenByTheRasterFilter() throws Exception
  {
    File png = dir.resolve("page.png").toFile();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);

    ImageResult header = open(png, null);
    assertTrue(header != null, "a PNG has a header");
    assertTrue(header.filterContext instanceof RasterFilter, "kept filter: " + header.filterContext);
    assertEquals(40, header.getWidth());
    assertEquals(30, header.getHeight());
  }

  @Test
  void documentNoFilterTakesHasNoHeader() throws Exception
  {
    File data = dir.resolve("data.bin").toFile();
    Files.write(data.toPath(), "\u0001\u0002 no known format".getBytes(StandardCharsets.ISO_8859_1));
    assertNull(open(data, "application/octet-stream"));
  }
}
