/*
 * Checks that a page stored under a number already holding a loaded page replaces it: the test
 * expects getPage(1) to return the second page put under number 2.
 */
package ji.image.dib;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.image.ColorMode;
import app.image.RunLengthImage;

/** The page cache of rendered pages. */
class DibPageCacheTest
{
  /** An empty page buffer; readable marks it as reversed. */
  private static RunLengthImage page(boolean readable) throws Exception
  {
    // Only readable varies between the two pages; the constructor's other positional arguments
    // stay fixed.
    return new RunLengthImage("dib", null, false, 8, 8, null, null, false, 0, null, null, false, false, false, null,
        true, true, false, ColorMode.C_NONE, 0, null, null, 0L, 204800, true, "dib", 0, 1, null, readable, false, 0L,
        0, new long[2]);
  }

  @Test
  void aPageIsReplacedOverACompletePage() throws Exception
  {
    DibPageCache cache = new DibPageCache("dibPageCache");
    cache.allocatePages(3);
    RunLengthImage first = page(true);
    assertTrue(cache.putPage(first, 2));
    assertTrue(cache.isPageLoaded(2));

    RunLengthImage second = page(false);
    assertTrue(cache.putPage(second, 2));
    assertSame(second, cache.getPage(1));
  }
}
