package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.v1event.EventMessage;
import netscape.javascript.JSObject;

/** The event handler the page sets with setEventHandler is called in the page's window. */
class PageEventsTest
{
  @TempDir
  File dir;

  /** Gives the page a window that records each call made to it, and lets the applet script it. */
  private static List<String> recordCalls(BehindLicenceCheck page)
  {
    final List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());
    page.window = new JSObject()
    {
      public Object call(String name, Object... args)
      {
        calls.add(name + Arrays.asList(args));
        return null;
      }
      public Object eval(String s) { return null; }
      public Object getMember(String name) { return null; }
      public void setMember(String name, Object value) { }
    };
    page.params.put("mayscript", "true");
    page.params.put("javascriptExtensions", "true");
    return calls;
  }

  @Test
  void viewerEventReachesThePageEventHandler() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      List<String> calls = recordCalls(page);
      page.params.put("eventInterest", "16");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      impl.setEventHandler("handler");
      // the next-document action, sent to the applet as event 16 with the action's name
      impl.nextDoc();
      page.await(() -> String.valueOf(calls).contains("handler[16, nextd"),
          "the page's handler got " + calls);
    }
  }

  @Test
  void zoomChangeReachesThePageEventHandlerWithTheZoom() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      List<String> calls = recordCalls(page);
      // interest in event 68 is what turns the document's zoom events on
      page.params.put("eventInterest", "68");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      impl.setEventHandler("handler");
      impl.setZoom(150);
      page.await(() -> String.valueOf(calls).contains("handler[68, zoom: 150"),
          "the page's handler got " + calls);
    }
  }

  /** The handler set by the page stays set when nextDoc loads the next document's parameters. */
  @Test
  void handlerIsStillCalledAfterNextDoc() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      List<String> calls = recordCalls(page);
      page.params.put("eventInterest", "17");
      BehindLicenceCheck.tiff(new File(dir, "a.tif"), BehindLicenceCheck.page(Color.white, 1),
          BehindLicenceCheck.page(Color.yellow, 2));
      BehindLicenceCheck.tiff(new File(dir, "b.tif"), BehindLicenceCheck.page(Color.cyan, 1));
      page.params.put("doc1", DocumentListTest.docParams(dir, "a.txt", "a.tif"));
      page.params.put("doc2", DocumentListTest.docParams(dir, "b.txt", "b.tif"));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 2, "the first document did not open");
      impl.setEventHandler("handler");
      impl.nextDoc();
      page.await(() -> impl.getNumPages() == 1 && impl.getDocIndex() == 2, "nextDoc did not open the second document");
      impl.prevDoc();
      page.await(() -> String.valueOf(calls).contains("handler[17, prevd"), "the page's handler got " + calls);
    }
  }

  /** A callback the script kept during one event still takes its answer after an event that has none. */
  @Test
  void keptCallbackStillTakesItsAnswerAfterAnEventWithoutCallback() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("mayscript", "true");
      page.params.put("javascriptExtensions", "true");
      final ViewONE_AppletImpl[] viewer = new ViewONE_AppletImpl[1];
      final List<Integer> kept = new java.util.ArrayList<Integer>();
      page.window = new JSObject()
      {
        public Object call(String name, Object... args)
        {
          if ("keep".equals(args[0])) {
            kept.add(viewer[0].getEventHandlerCallbackId());
          }
          return null;
        }
        public Object eval(String s) { return null; }
        public Object getMember(String name) { return null; }
        public void setMember(String name, Object value) { }
      };
      viewer[0] = page.startOnOnePage(dir);
      final List<Object> answers = new java.util.ArrayList<Object>();
      EventMessage withCallback = new EventMessage(11, null, null, null, 0, 0, 0, null)
      {
        public EventMessage.EventCallback getCallback() { return answers::add; }
      };
      withCallback.setScript("keep");
      viewer[0].javaScriptUpdate(withCallback);
      EventMessage without = new EventMessage(11, null, null, null, 0, 0, 0, null);
      without.setScript("other");
      viewer[0].javaScriptUpdate(without);
      viewer[0].setEventHandlerCallbackResponse(kept.get(0), "answer");
      assertEquals(Collections.singletonList("answer"), answers);
    }
  }

  @Test
  void aClickOnThePageAsksTheHostToShowTheHyperlink() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      impl.setHyperlink("http://127.0.0.1:9/link.html", false);
      clickOnThePage(impl);
      page.await(() -> page.shown.contains("[http://127.0.0.1:9/link.html]"), "the host was asked to show " + page.shown);
    }
  }

  /** The click is sent to the applet as event 7, whose openOnClick URL gets the place clicked. */
  @Test
  void aClickOnThePageAsksTheHostToShowTheOpenOnClickUrl() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("openOnClick", "http://127.0.0.1:9/map?x=<x>&y=<y>");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      clickOnThePage(impl);
      page.await(() -> String.valueOf(page.shown).matches(".*map\\?x=\\d+&y=\\d+.*"),
          "the host was asked to show " + page.shown);
    }
  }

  /** A click as AWT hands it to the page view, on the page where no annotation is. */
  private static void clickOnThePage(ViewONE_AppletImpl impl) throws Exception
  {
    EventQueue.invokeAndWait(() -> impl.document.view.dispatchEvent(new MouseEvent(impl.document.view,
        MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 40, 60, 1, false,
        MouseEvent.BUTTON1)));
  }
}
