package viewer.applet;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netscape.javascript.JSObject;

/** J15: the event handler the page sets with setEventHandler is called in the page's window. */
class PageEventsTest
{
  @TempDir
  File dir;

  @Test
  void viewerEventReachesThePageEventHandler() throws Exception
  {
    final List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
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
      page.params.put("eventInterest", "16");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "one.tif"),
          BehindLicenceCheck.page(Color.white, 1)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 1, "the document did not open");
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
    final List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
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
      // interest in event 68 is what turns the document's zoom events on
      page.params.put("eventInterest", "68");
      page.params.put("filename", BehindLicenceCheck.tiff(new File(dir, "one.tif"),
          BehindLicenceCheck.page(Color.white, 1)));
      ViewONE_AppletImpl impl = page.start(dir);
      page.await(() -> impl.getNumPages() == 1, "the document did not open");
      impl.setEventHandler("handler");
      impl.setZoom(150);
      page.await(() -> String.valueOf(calls).contains("handler[68, zoom: 150"),
          "the page's handler got " + calls);
    }
  }
}
