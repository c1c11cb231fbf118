/*
 * Drives the viewer's dialogs on a real AWT screen. A test opens a dialog through Dialogs or a
 * dialog class, on the caller pool whenever the call blocks until the dialog closes, and finds it
 * with waitFor. It locates controls by searching the component tree, and answers by dispatching
 * action or mouse events through the event queue; the Future of the blocking call then gives the
 * answer. showOwner and closeAll bracket each test: they switch applet mode on and show an owner
 * frame, then afterwards dispose the shared host and every window.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.document.Document2;
import app.util.ViewerUtil;
import ji.res.Messages;
import ji.res.jiv2;
import ji.v1base.BaseDialog;
import valritor.logging.jiLogManager;
import valritor.util.ProductInfo;
import valritor.util.VersionUtil;

/** The dialogs open with their content from the calls the program makes, and report the user's answer. */
class DialogsTest
{
  /**
   * Log name passed to every dialog and to each Messages lookup of a button label.
   */
  private static final String LOG = "dialogsTest";

  /**
   * Dialog calls that block run here. The threads are daemons, so a call still blocked at the end
   * cannot keep the JVM alive, and shutdownNow in closeAll interrupts them.
   */
  private final ExecutorService caller = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "dialog caller");
    t.setDaemon(true);
    return t;
  });

  private Frame owner;

  @BeforeEach
  void showOwner()
  {
    // Applet mode must be on for dialogs to appear; serverModeShowsNoDialog switches it off to
    // show the calls then return at once.
    ViewerUtil.setAppletMode(true);
    owner = new Frame("owner");
    owner.setBounds(0, 0, 200, 100);
    owner.setVisible(true);
  }

  @AfterEach
  void closeAll()
  {
    // The shared host is disposed first, then every window still open, so no dialog leaks into the
    // next test.
    Dialogs.disposeHost();
    for (Window w : Window.getWindows())
    {
      w.dispose();
    }
    caller.shutdownNow();
    // Restored so that later tests start outside applet mode.
    ViewerUtil.setAppletMode(false);
  }

  @Test
  void messageShowsTitleAndTextUntilOk() throws Exception
  {
    // showMessage returns the dialog while it is on screen, so it runs on the test thread and no
    // caller thread is needed.
    BaseDialog dialog = Dialogs.showMessage("Title 1", "A message", owner, null, null, LOG, false);
    assertSame(dialog, waitFor(BaseDialog.class));
    assertEquals("Title 1", dialog.getTitle());
    assertEquals("A message", find(dialog, TextArea.class).getText());
    press(button(dialog, ok()));
    waitUntilClosed(dialog);
  }

  @Test
  void reportedExceptionIsTitledWithMessage311AndTheError() throws Exception
  {
    // The title is message 311, then " : ", then the text given; the body is the exception's
    // toString.
    Dialogs.reportException(new java.io.IOException("disk full"), "Save failed", owner, null, LOG);
    BaseDialog dialog = (BaseDialog) waitFor(BaseDialog.class);
    assertEquals(Messages.getMessage(311, LOG) + " : Save failed", dialog.getTitle());
    assertEquals("java.io.IOException: disk full", find(dialog, TextArea.class).getText());
  }

  @Test
  void yesNoAnswersWithTheButtonPressed() throws Exception
  {
    // showYesNoDialog blocks until answered, so it runs on the caller pool. With no labels given,
    // the OK button answers true; with "Yes" and "No" given, pressing No answers false.
    Future<Boolean> yes = call(() -> Dialogs.showYesNoDialog("Question", "Proceed?", null, null, owner, null, null, LOG));
    press(button(waitFor(BaseDialog.class), ok()));
    assertTrue(yes.get(10, TimeUnit.SECONDS));

    Future<Boolean> no = call(() -> Dialogs.showYesNoDialog("Question", "Proceed?", "Yes", "No", owner, null, null, LOG));
    press(button(waitFor(BaseDialog.class), "No"));
    assertFalse(no.get(10, TimeUnit.SECONDS));
  }

  @Test
  void serverModeShowsNoDialog() throws Exception
  {
    // With applet mode off, each call returns false or null at once, and no window other than the
    // owner shows.
    ViewerUtil.setAppletMode(false);
    assertFalse(Dialogs.showYesNoDialog("Question", "Proceed?", null, null, owner, null, null, LOG));
    assertNull(Dialogs.showMessage("Title", "A message", owner, null, null, LOG, false));
    assertNull(Dialogs.showColorChooser(null, owner, null, Color.red, false, false, true, false, LOG));
    for (Window w : Window.getWindows())
    {
      assertTrue(w == owner || !w.isShowing(), "no dialog on screen");
    }
  }

  @Test
  void promptHidesTypedTextAndReturnsItOnOkOnly() throws Exception
  {
    // A single-line prompt echoing '*', so the field must hide the typed text.
    Future<String> answer = call(() -> Dialogs.promptString("Password", "Enter the password", "", false, true, LOG, 20, '*',
        false, false, null, false, 0));
    Window dialog = waitFor(InputDialog.class);
    final TextField field = find(dialog, TextField.class);
    assertEquals('*', field.getEchoChar());
    // Text is set on the event thread, as Swing and AWT changes must be.
    EventQueue.invokeAndWait(() -> field.setText("secret"));
    press(button(dialog, ok()));
    assertEquals("secret", answer.get(10, TimeUnit.SECONDS));

    Future<String> cancelled = call(() -> Dialogs.promptString("Password", "Enter the password", "x", false, true, LOG, 20, '*',
        false, false, null, false, 0));
    // Cancel gives null even though the prompt started with the text "x".
    press(button(waitFor(InputDialog.class), Messages.getMessage(235, LOG)));
    assertNull(cancelled.get(10, TimeUnit.SECONDS));
  }

  @Test
  void aRightPressOnAMultiLinePromptOpensItsEditMenu() throws Exception
  {
    // The multi-line flag is set, so the prompt holds a JTextArea instead of a TextField.
    call(() -> Dialogs.promptString("Note", "Enter a note", "a note", true, false, LOG, 20, (char) 0,
        false, false, null, false, 0));
    final JTextArea area = find(waitFor(InputDialog.class), JTextArea.class);
    // a right-click as AWT hands it here: the press is the popup trigger, the release is not
    EventQueue.invokeAndWait(() -> {
      area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
      area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false,
          MouseEvent.BUTTON3));
    });
    // When a popup is open, the first element of the selected path is the JPopupMenu, and its
    // invoker should be the area.
    MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
    assertTrue(open.length > 0 && ((JPopupMenu) open[0]).getInvoker() == area && ((JPopupMenu) open[0]).isVisible(),
        "the edit menu did not open");
  }

  @Test
  void colourChooserStartsAtTheColourGivenAndReturnsItOnOk() throws Exception
  {
    Future<Color> chosen = call(() -> Dialogs.showColorChooser(null, owner, null, Color.red, false, false, true, false, LOG));
    // The chooser's buttons are DialogButton components, not AWT Buttons, so they are matched by
    // their text field and clicked with a mouse event.
    click(colourButton(waitFor(ColorChooserDialog.class), ok()));
    assertEquals(Color.red, chosen.get(10, TimeUnit.SECONDS));

    Future<Color> cancelled = call(() -> Dialogs.showColorChooser(null, owner, null, Color.red, false, false, true, false, LOG));
    click(colourButton(waitFor(ColorChooserDialog.class), Messages.getMessage(235, LOG)));
    assertNull(cancelled.get(10, TimeUnit.SECONDS));
  }

  @Test
  void fontPickerReturnsTheFontChosen() throws Exception
  {
    final FontPicker picker = new FontPicker();
    Future<font.FontSpec> chosen = call(() -> picker.chooseFont(null, LOG, new Font("Dialog", Font.BOLD, 14), null, null,
        new Rectangle(0, 0, 100, 20), "list", 1.0, false));
    press(button(waitFor(FontDialog.class), ok()));
    // chooseFont blocks until the dialog closes; pressing OK keeps the starting font, Dialog bold
    // 14.
    font.FontSpec spec = chosen.get(10, TimeUnit.SECONDS);
    assertTrue(picker.isOkPressed());
    assertEquals("Dialog", spec.family);
    assertEquals(14, spec.size);
    assertTrue(spec.bold);
    assertFalse(spec.italic);
  }

  @Test
  void printRangeReportsTheRangeEnteredOnOkAndNoneOnCancel() throws Exception
  {
    assertEquals("[2-7]", rangesChosenBy(ok(), true));
    assertEquals("[]", rangesChosenBy(Messages.getMessage(235, LOG), false));
  }

  /** Shows a print range dialog (2 to 7), presses the button labelled so, and gives the ranges reported. */
  private String rangesChosenBy(String label, boolean confirmed) throws Exception
  {
    final List<String> ranges = new ArrayList<String>();
    // Records each range the dialog reports through its onRangeChosen callback.
    DialogBox box = new DialogBox(LOG)
    {
      @Override
      public void onRangeChosen(PrintRangeDialog dialog, String range)
      {
        ranges.add(range);
      }
    };
    // The dialog starts at 2 and 7, so OK reports "2-7" and cancel reports nothing.
    final PrintRangeDialog dialog = new PrintRangeDialog(owner, box, "Print range", "From", "To", "Pages 1 to 10", "2", "7",
        "Invalid range", 5, LOG);
    // show blocks until a button closes the dialog, so it runs on the caller pool while the test
    // presses.
    Future<Object> shown = call(() -> {
      dialog.show();
      return null;
    });
    press(button(waitFor(PrintRangeDialog.class), label));
    shown.get(10, TimeUnit.SECONDS);
    assertEquals(confirmed, dialog.isConfirmed());
    return ranges.toString();
  }

  @Test
  void savePagesReportsThePagesOnOkAndNoneOnCancel() throws Exception
  {
    final List<String> pages = new ArrayList<String>();
    DialogBox box = new DialogBox(LOG)
    {
      @Override
      public void dialogClosed(SaveAllDialog dialog, String chosen)
      {
        pages.add(chosen);
      }
    };
    // Three pages; the closing assertion expects OK to report "1,2,3" and cancel to report null.
    final SaveAllDialog ok = new SaveAllDialog(owner, box, "Save pages", 3, new boolean[] { true, false, true }, LOG);
    Future<Object> shown = call(() -> {
      ok.show();
      return null;
    });
    press(button(waitFor(SaveAllDialog.class), ok()));
    shown.get(10, TimeUnit.SECONDS);
    assertFalse(ok.isCancelled());

    final SaveAllDialog cancel = new SaveAllDialog(owner, box, "Save pages", 3, null, LOG);
    shown = call(() -> {
      cancel.show();
      return null;
    });
    press(button(waitFor(SaveAllDialog.class), Messages.getMessage(235, LOG)));
    shown.get(10, TimeUnit.SECONDS);
    assertTrue(cancel.isCancelled());
    assertEquals("[1,2,3, null]", pages.toString());
  }

  @Test
  void aboutBoxShowsTheBrandedVersionAndPaints() throws Exception
  {
    final AboutBox about = AboutBox.create(LOG, owner, null);
    // The title starts with the branded product name followed by a space.
    assertTrue(about.getTitle().startsWith(ProductInfo.applyBranding("<productname>") + " "));
    Future<Object> shown = call(() -> {
      about.show();
      return null;
    });
    waitFor(AboutBox.class);
    // Paints the whole box into an off-screen image, which checks painting separately from the
    // screen.
    BufferedImage image = new BufferedImage(about.getWidth(), about.getHeight(), BufferedImage.TYPE_INT_RGB);
    about.paintAll(image.getGraphics());
    press(button(about, ok()));
    shown.get(10, TimeUnit.SECONDS);
    assertFalse(about.isVisible());
  }

  @Test
  void shiftIOnThePageOpensTheAboutBoxWithTheVersion() throws Exception
  {
    final Document2 document = new Document2(LOG, null);
    // Added to the owner so the page view sits in a showing hierarchy when it gets the key.
    owner.add(document);
    // Shift-I as the page view hands its keys on (the key bindings' "info")
    EventQueue.invokeLater(() -> document.view.dispatchEvent(new KeyEvent(document.view, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_I, 'I')));
    AboutBox about = (AboutBox) waitFor(AboutBox.class);
    // The title ends with the short version read for jiv2.
    assertTrue(about.getTitle().endsWith(VersionUtil.getShortVersion(jiv2.class)), about.getTitle());
    press(button(about, ok()));
    waitUntilClosed(about);
  }

  @Test
  void traceDialogShowsTheLogAndSwitchesTraces() throws Exception
  {
    // Kept so the assertion below can expect the check box to flip it.
    boolean before = jiLogManager.isTraceNet();
    // The text area should hold the log given, then the loaded parameters, then the end text.
    TraceDialog dialog = new TraceDialog("trace=true", "en", "Trace", "Log so far\n", "end of log", true);
    String text = find(dialog, JTextArea.class).getText();
    assertTrue(text.startsWith("Log so far\n"));
    assertTrue(text.contains("HTML Parameters Loaded:"));
    assertTrue(text.endsWith("end of log"));
    JCheckBox net = null;
    for (Component c : all(dialog))
    {
      if (c instanceof JCheckBox && "traceNet".equals(((JCheckBox) c).getText()))
      {
        net = (JCheckBox) c;
      }
    }
    assertNotNull(net);
    final JCheckBox box = net;
    // doClick on the event thread toggles the traceNet switch.
    EventQueue.invokeAndWait(() -> box.doClick());
    try
    {
      assertEquals(!before, jiLogManager.isTraceNet());
    }
    finally
    {
      // Clears every trace switch, even when the assertion fails.
      jiLogManager.clearAllTrace();
    }
  }

  // ------------------------------------------------------------------ helpers

  private static String ok()
  {
    return Messages.getMessage(232, LOG);
  }

  private <T> Future<T> call(Callable<T> dialogCall)
  {
    // The returned Future gives the dialog call's result, or its exception, once the dialog
    // closes.
    return caller.submit(dialogCall);
  }

  private static Window waitFor(Class<? extends Window> type) throws InterruptedException
  {
    // Polls every 50 ms for up to 10 seconds and returns the first showing window of the type.
    // fail throws, so its return only satisfies the compiler.
    long end = System.currentTimeMillis() + 10000L;
    while (System.currentTimeMillis() < end)
    {
      for (Window w : Window.getWindows())
      {
        if (type.isInstance(w) && w.isShowing())
        {
          return w;
        }
      }
      Thread.sleep(50L);
    }
    return fail("no " + type.getSimpleName() + " on screen");
  }

  private static void waitUntilClosed(Window w) throws InterruptedException
  {
    // Waits up to 10 seconds, then asserts the window has gone.
    long end = System.currentTimeMillis() + 10000L;
    while (w.isShowing() && System.currentTimeMillis() < end)
    {
      Thread.sleep(50L);
    }
    assertFalse(w.isShowing());
  }

  private static List<Component> all(Container c)
  {
    // Depth first, with each parent listed before its children, so find and the button lookups
    // return the first match in that order.
    List<Component> found = new ArrayList<Component>();
    for (Component child : c.getComponents())
    {
      found.add(child);
      if (child instanceof Container)
      {
        found.addAll(all((Container) child));
      }
    }
    return found;
  }

  private static <T extends Component> T find(Container c, Class<T> type)
  {
    for (Component child : all(c))
    {
      if (type.isInstance(child))
      {
        return type.cast(child);
      }
    }
    return fail("no " + type.getSimpleName() + " in " + c.getName());
  }

  private static Button button(Container c, String label)
  {
    for (Component child : all(c))
    {
      // Matches AWT Buttons by exact label, which is why callers pass labels from Messages.
      if (child instanceof Button && label.equals(((Button) child).getLabel()))
      {
        return (Button) child;
      }
    }
    return fail("no button " + label);
  }

  private static Component colourButton(Container c, String label)
  {
    for (Component child : all(c))
    {
      if (child instanceof ColorChooserDialog.DialogButton && label.equals(((ColorChooserDialog.DialogButton) child).text))
      {
        return child;
      }
    }
    return fail("no button " + label);
  }

  /** What a click on the button does: its action event. */
  private static void press(final Button b) throws Exception
  {
    // Sends the action event a click produces, with the button's own action command, and waits
    // until the event thread has handled it.
    EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
  }

  private static void click(final Component c) throws Exception
  {
    // A single MOUSE_CLICKED at (5, 5) with no press or release, which is all the DialogButton
    // handling needs here.
    EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5,
        1, false)));
  }
}
