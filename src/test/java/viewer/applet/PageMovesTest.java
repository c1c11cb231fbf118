package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPages;
import app.graphic.ImageButton;
import app.image.ImageViewer;

/**
 * The page script's page methods move the page shown and report it; after a click on the page
 * PgDn moves it, G asks for the page to show and an arrow key scrolls it; the thumbs button shows
 * every page's thumbnail, with a filelist one an entry, drawn from its file, a click on which shows
 * the entry, the strip scrolls to the page shown and makeThumbnailVisible scrolls it; the two-page
 * view draws the next page (of a filelist, the next entry) beside the page.
 */
class PageMovesTest
{
  @TempDir
  File dir;

  /** Starts the viewer on a two-page TIFF, page 1 cyan and page 2 yellow. */
  private ViewONE_AppletImpl open(BehindLicenceCheck page) throws Exception
  {
    ViewONE_AppletImpl impl = start(page);
    page.await(() -> impl.getNumPages() == 2, "the document did not open");
    return impl;
  }

  /** Starts the viewer on a two-page TIFF, a cyan page then a yellow one, without waiting for its open. */
  private ViewONE_AppletImpl start(BehindLicenceCheck page) throws Exception
  {
    page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"),
        BehindLicenceCheck.page(Color.cyan, 1), BehindLicenceCheck.page(Color.yellow, 2)));
    return page.start(dir);
  }

  /** Starts the viewer on a file list of two entries, a cyan page and a yellow page before a pink one, and waits until the first is drawn. */
  private ViewONE_AppletImpl openList(BehindLicenceCheck page) throws Exception
  {
    BehindLicenceCheck.tiff(new File(dir, "0.tif"), BehindLicenceCheck.page(Color.cyan, 1));
    BehindLicenceCheck.tiff(new File(dir, "1.tif"), BehindLicenceCheck.page(Color.yellow, 1),
        BehindLicenceCheck.page(Color.pink, 2));
    Files.write(new File(dir, "list.txt").toPath(), "0.tif\n1.tif\n".getBytes("UTF-8"));
    page.params.put("filelist", "list.txt");
    ViewONE_AppletImpl impl = page.start(dir);
    ImageViewer view = impl.document.view;
    page.await(() -> impl.getNumPages() == 2 && rgb(view, view.getWidth() / 2, view.getHeight() / 2) == 0x00FFFF,
        "the file list did not open");
    return impl;
  }

  /** The first component below c that test takes, or null. */
  private static Component find(Container c, Predicate<Component> test)
  {
    for (Component k : c.getComponents()) {
      Component hit = test.test(k) ? k : k instanceof Container ? find((Container) k, test) : null;
      if (hit != null) {
        return hit;
      }
    }
    return null;
  }

  /** Presses the toolbar button of the action. */
  private static void press(ViewONE_AppletImpl impl, String action)
  {
    ((ImageButton) find(impl, c -> c instanceof ImageButton && action.equals(((ImageButton) c).getId())))
        .dispatchMouse(2, 2);
  }

  /** Clicks the middle of the page view (none when null), then presses and releases each key. */
  private static void clickThenPress(ImageViewer view, int... keys) throws Exception
  {
    Robot robot = new Robot();
    if (view != null) {
      Point p = view.getLocationOnScreen();
      robot.mouseMove(p.x + view.getWidth() / 2, p.y + view.getHeight() / 2);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.waitForIdle();
    }
    for (int key : keys) {
      robot.keyPress(key);
      robot.keyRelease(key);
      robot.waitForIdle();
    }
  }

  /** The colour the component shows at (x, y); -1 while it is not laid out. */
  private static int rgb(Component c, int x, int y)
  {
    return c.getWidth() <= 0 || c.getHeight() <= 0 ? -1 : BehindLicenceCheck.shot(c)[y * c.getWidth() + x] & 0xFFFFFF;
  }

  @Test
  void pageMethodsMoveAndReportThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      int[] first = BehindLicenceCheck.shot(impl);
      impl.nextPage();
      page.await(() -> impl.getPage() == 2, "nextPage did not move to page 2");
      page.awaitChange(impl, first, "page 2 was not drawn");
      impl.setPage(1);
      page.await(() -> impl.getPage() == 1, "setPage(1) did not move back");
    }
  }

  /** After the page script's rotation array (page 1 only), page 2 shows unturned and page 1 again at its rotation. */
  @Test
  void thePageShownTakesItsRotationFromTheRotationArray() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      impl.initializeRotationArray(1);
      impl.setRotationArray(90, 0);
      impl.applyRotationArray();
      impl.nextPage();
      page.await(() -> impl.getPage() == 2 && impl.getRotation() == 0, "page 2, past the array, did not show at 0 degrees");
      impl.previousPage();
      page.await(() -> impl.getPage() == 1 && impl.getRotation() == 90, "page 1 did not show at 90 degrees");
    }
  }

  /** A getPage sent before the start has made the document answers no page (0). */
  @Test
  void getPageBeforeTheDocumentIsMadeAnswersNoPage()
  {
    assertEquals(0, new jiApplet().getjiApplet().getPage());
  }

  /** A setPage sent as the start's open starts shows that page once the open ends, and getPage reports it. */
  @Test
  void setPageSentAsTheOpenStartsShowsAndReportsThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = start(page);
      impl.setPage(2);
      ImageViewer view = impl.document.view;
      page.await(() -> view.getWidth() > 0 && rgb(view, view.getWidth() / 2, view.getHeight() / 2) == 0xFFFF00,
          "page 2 was not drawn");
      page.await(() -> impl.getPage() == 2, "getPage does not report page 2");
    }
  }

  /** A page asked for after a failed start is not kept: the next open shows the page it opens at. */
  @Test
  void anOpenAfterAFailedStartShowsThePageItOpensAt() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("filename", "missing.tif");
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> page.contains("open failed"), "the start did not fail");
      impl.setPage(2);
      impl.openFile(BehindLicenceCheck.tiff(new File(dir, "two.tif"), BehindLicenceCheck.page(Color.cyan, 1),
          BehindLicenceCheck.page(Color.yellow, 2)), 1);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      page.await(() -> impl.getPage() == 1, "the open did not show page 1");
    }
  }

  /** A missing file's open, and an open of a file that is no document, keep the old document open and moving. */
  @Test
  void aFailedOpenKeepsTheOldDocumentMoving() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      Files.write(new File(dir, "bad.tif").toPath(), "no document".getBytes("UTF-8"));
      // as the chooser and the URL box open the name given
      impl.document.open(new File(dir, "missing.tif").getPath());
      impl.nextPage();
      page.await(() -> impl.getPage() == 2, "after a failed open nextPage did not move to page 2");
      impl.document.open(new File(dir, "bad.tif").getPath());
      page.await(() -> impl.getPage() == 2 && impl.getNumPages() == 2, "an unreadable file's open lost the old document");
      impl.previousPage();
      page.await(() -> impl.getPage() == 1, "after an unreadable file's open previousPage did not move to page 1");
    }
  }

  @Test
  void aFailedOpenKeepsAFileListsFirstPageAtHome() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = openList(page);
      ImageViewer view = impl.document.view;
      impl.nextPage();
      page.await(() -> impl.getPage() == 2, "nextPage did not move to the second entry");
      impl.document.open(new File(dir, "missing.tif").getPath());
      clickThenPress(view, KeyEvent.VK_HOME);
      page.await(() -> rgb(view, view.getWidth() / 2, view.getHeight() / 2) == 0x00FFFF,
          "after a failed open Home did not show the list's first entry");
    }
  }

  /** nextPage on the first page of a page list passes the missing file after it and shows the page beyond. */
  @Test
  void nextPagePassesAMissingEntryOfAPageList() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("page1", BehindLicenceCheck.tiff(new File(dir, "0.tif"), BehindLicenceCheck.page(Color.cyan, 1)));
      page.params.put("page2", "missing.tif");
      page.params.put("page3", BehindLicenceCheck.tiff(new File(dir, "2.tif"), BehindLicenceCheck.page(Color.yellow, 1)));
      ViewONE_AppletImpl impl = page.start(dir);
      ImageViewer view = impl.document.view;
      page.await(() -> rgb(view, view.getWidth() / 2, view.getHeight() / 2) == 0x00FFFF, "the page list did not open");
      impl.nextPage();
      page.await(() -> impl.getPage() == 3 && rgb(view, view.getWidth() / 2, view.getHeight() / 2) == 0xFFFF00,
          "nextPage did not pass the missing entry to the third");
    }
  }

  @Test
  void pageDownAfterAClickOnThePageMovesIt() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      ImageViewer view = impl.document.view;
      int[] first = BehindLicenceCheck.shot(view);
      clickThenPress(view, KeyEvent.VK_PAGE_DOWN);
      page.await(() -> impl.getPage() == 2, "PgDn after a click on the page did not move to page 2");
      page.awaitChange(view, first, "page 2 was not drawn");
    }
  }

  @Test
  void gAsksForThePageAndShowsTheNumberTyped() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      clickThenPress(impl.document.view, KeyEvent.VK_G);
      page.await(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof TextField,
          "G did not ask for the page");
      TextField field = (TextField) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      clickThenPress(null, KeyEvent.VK_2);
      page.await(() -> field.getText().equals("2"), "the page number was not typed");
      clickThenPress(null, KeyEvent.VK_ENTER);
      page.await(() -> impl.getPage() == 2, "the page typed was not shown");
    }
  }

  @Test
  void anArrowKeyScrollsThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      impl.setZoom(400);
      clickThenPress(impl.document.view, KeyEvent.VK_DOWN);
      page.await(() -> impl.getYScroll() > 0, "the down arrow did not scroll the page");
    }
  }

  @Test
  void thumbsButtonDrawsEveryPagesThumbnail() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      press(impl, "thumbs");
      page.await(() -> find(impl, c -> c instanceof DocumentPages && c.isShowing()) != null, "no page strip shown");
      DocumentPages strip = (DocumentPages) find(impl, c -> c instanceof DocumentPages);
      Dimension slot = strip.getPageSize();
      // the middle of each page's slot (10 apart) shows that page's colour
      page.await(() -> rgb(strip, 10 + slot.width / 2, 10 + slot.height / 2) == 0x00FFFF
          && rgb(strip, 10 + slot.width / 2, 20 + slot.height * 3 / 2) == 0xFFFF00, "the thumbnails were not drawn");
    }
  }

  @Test
  void aFileListsStripHasOneThumbnailAnEntryAndAClickShowsIt() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      // three entries, each a file whose first page is cyan, yellow or green (and second page pink)
      int[] colors = { 0x00FFFF, 0xFFFF00, 0x00FF00 };
      for (int i = 0; i < colors.length; i++) {
        BehindLicenceCheck.tiff(new File(dir, i + ".tif"), BehindLicenceCheck.page(new Color(colors[i]), 1),
            BehindLicenceCheck.page(Color.pink, 2));
      }
      Files.write(new File(dir, "list.txt").toPath(), "0.tif\n1.tif\n2.tif\n".getBytes("UTF-8"));
      page.params.put("filelist", "list.txt");
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 3, "the file list did not open");
      press(impl, "thumbs");
      page.await(() -> find(impl, c -> c instanceof DocumentPages && c.isShowing()) != null, "no page strip shown");
      DocumentPages strip = (DocumentPages) find(impl, c -> c instanceof DocumentPages);
      Dimension slot = strip.getPageSize();
      page.await(() -> IntStream.range(0, colors.length).allMatch(
          i -> rgb(strip, 10 + slot.width / 2, 10 + i * (slot.height + 10) + slot.height / 2) == colors[i]),
          "the strip does not show one thumbnail an entry");
      Robot robot = new Robot();
      Point p = strip.getLocationOnScreen();
      robot.mouseMove(p.x + 10 + slot.width / 2, p.y + 10 + 2 * (slot.height + 10) + slot.height / 2);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      page.await(() -> impl.getPage() == 3, "a click on the third thumbnail did not show the third entry");
    }
  }

  @Test
  void theStripScrollsToThePageShownAndMakeThumbnailVisibleScrollsItBack() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      // eight pages, more than the strip holds: cyan but the last, green
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "eight.tif"), IntStream.rangeClosed(1, 8)
          .mapToObj(i -> BehindLicenceCheck.page(i < 8 ? Color.cyan : Color.green, i)).toArray(BufferedImage[]::new)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 8, "the document did not open");
      press(impl, "thumbs");
      page.await(() -> find(impl, c -> c instanceof DocumentPages && c.isShowing()) != null, "no page strip shown");
      DocumentPages strip = (DocumentPages) find(impl, c -> c instanceof DocumentPages);
      int w = strip.getWidth(), x = 10 + strip.getPageSize().width / 2;
      Predicate<Integer> shows = color -> {
        int[] shot = BehindLicenceCheck.shot(strip);
        return IntStream.range(0, strip.getHeight()).anyMatch(y -> (shot[y * w + x] & 0xFFFFFF) == color);
      };
      page.await(() -> shows.test(0x00FFFF) && !shows.test(0x00FF00), "the strip does not start at page 1");
      impl.setPage(8);
      page.await(() -> shows.test(0x00FF00), "the strip did not scroll to the thumbnail of page 8");
      impl.makeThumbnailVisible(1);
      page.await(() -> !shows.test(0x00FF00) && impl.getPage() == 8, "makeThumbnailVisible did not scroll the strip to page 1");
    }
  }

  @Test
  void twoPageViewDrawsTheNextPageBesideThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = open(page);
      press(impl, "twopage");
      ImageViewer view = impl.document.view;
      page.await(() -> rgb(view, view.getWidth() / 4, 3) == 0x00FFFF && rgb(view, view.getWidth() * 3 / 4, 3) == 0xFFFF00,
          "pages 1 and 2 were not drawn side by side");
    }
  }

  @Test
  void twoPageViewDrawsATallerPageBesideWhole() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      BufferedImage tall = new BufferedImage(100, 300, BufferedImage.TYPE_INT_RGB); // yellow over a black foot
      IntStream.range(0, 100 * 280).forEach(i -> tall.setRGB(i % 100, i / 100, 0xFFFF00));
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "two.tif"), BehindLicenceCheck.page(Color.cyan, 1), tall));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the document did not open");
      press(impl, "twopage");
      ImageViewer view = impl.document.view;
      int w = view.getWidth(), x = w * 3 / 4;
      page.await(() -> {
        int[] shot = BehindLicenceCheck.shot(view);
        return IntStream.range(1, view.getHeight()).anyMatch(y -> (shot[y * w - w + x] & 0xFFFFFF) == 0xFFFF00 && (shot[y * w + x] & 0xFFFFFF) == 0);
      }, "the taller page beside was cut, its foot not drawn below it");
    }
  }

  @Test
  void twoPageViewOfAFileListDrawsTheNextEntryBesideThePage() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = openList(page);
      press(impl, "twopage");
      ImageViewer view = impl.document.view;
      page.await(() -> rgb(view, view.getWidth() / 4, 3) == 0x00FFFF && rgb(view, view.getWidth() * 3 / 4, 3) == 0xFFFF00,
          "the list's first and second entries were not drawn side by side");
    }
  }
}
