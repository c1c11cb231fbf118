package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.util.AppEnvironment;
import app.util.MultiValueMap;
import app.util.NameValuePair;

/**
 * J18: ServerEnvironment's capability queries (getserverfuncs, getdocprops) and the answers of the
 * conversation questionnaire (render: saveType and versionIncrement answered from the document's
 * properties, other questions by getconversationdata), against a platform server on 127.0.0.1;
 * then a server below the minimum version and one that does not echo the operation.
 */
class ServerEnvironmentTest
{
  private HttpServer server;
  private final List<String> operations = Collections.synchronizedList(new ArrayList<String>());

  private static String part(String name, String value, String headers)
  {
    return "--BB\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n" + headers + "\r\n" + value + "\r\n";
  }

  /** A platform server answering as the given version; echo false leaves out X-Op-Serviced. */
  private String startServer(String version, boolean echo) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/platform", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
      String op = body.substring(body.indexOf("serverenv.") + 10);
      op = op.substring(0, op.indexOf("\r\n"));
      operations.add(op + (body.contains("name=\"docId\"") ? ":" + body.contains("doc-1") : ""));
      StringBuilder reply = new StringBuilder();
      if ("getserverfuncs".equals(op)) {
        for (String f : new String[] { "getdocprops", "redaction", "redacttorepository" }) {
          reply.append(part("serverfuncsavailable", f, ""));
        }
      } else if ("getdocprops".equals(op)) {
        for (String f : new String[] { "currentversion", "writable", "canmajor", "canminor" }) {
          reply.append(part(f, "true", "X-Trans-Code: 1\r\n"));
        }
        reply.append(part("redactabletype", "1", "X-Trans-Code: 1\r\n"));
      } else {
        reply.append(part("format", "pdf", "X-Data-Label: PDF document\r\n"));
        reply.append(part("format", "tiff", "X-Trans-Key: tiffLabel\r\n"));
      }
      byte[] bytes = reply.append("--BB--\r\n").toString().getBytes("UTF-8");
      ex.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=BB");
      if (echo) {
        ex.getResponseHeaders().add("X-Op-Serviced", op);
      }
      ex.getResponseHeaders().add("X-Server-Version", version);
      ex.getResponseHeaders().add("X-Daeja-ViewOnePlatform", "true");
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/platform?repo=r1";
  }

  @AfterEach
  void stopServer()
  {
    if (server != null) {
      server.stop(0);
    }
  }

  private static Document2 viewer(String name, String platform)
  {
    AppEnvironment.getOrCreate(name, false, false, false, true, null, null, null);
    Document2 document = new Document2(name, null);
    document.setStringSetting(ViewerSettings.viewOneServer, platform);
    return document;
  }

  /** Waits for the background server check: isActive holds the lock run() holds. */
  private static ServerEnvironment check(Document2 document) throws InterruptedException
  {
    ServerEnvironment environment = new ServerEnvironment(document);
    for (int i = 0; i < 50 && document.getStringSetting(ViewerSettings.burnLookupList) == null
        && document.getStringSetting(ViewerSettings.streamerURL) == null; i++) {
      Thread.sleep(100);
    }
    assertTrue(environment.isActive());
    return environment;
  }

  @Test
  void queriesCapabilitiesAndAnswersQuestions() throws Exception
  {
    String platform = startServer("4.0.4", true);
    Document2 document = viewer("env-test1", platform);

    ServerEnvironment environment = check(document);

    assertTrue(environment.isServerUsable());
    assertTrue(environment.isRedactToFile());
    assertEquals(platform + "&op=streamer&element=1", document.getStringSetting(ViewerSettings.streamerURL));
    assertEquals(platform + "&op=redaction&burn=true", document.getStringSetting(ViewerSettings.burnLookupList));

    environment.loadDocProps("doc-1");
    assertTrue(environment.isRedactToRepository());
    MultiValueMap answers = environment.render(new NameValuePair[] { new NameValuePair("saveType", null),
        new NameValuePair("versionIncrement", null), new NameValuePair("format", "") }, "save");

    assertEquals("[<value default=\"true\" i18n=\"1742\">versionDoc]", answers.getList("saveType").toString());
    assertEquals("[<value default=\"true\" i18n=\"1732\">major, <value i18n=\"1733\">minor]",
        answers.getList("versionIncrement").toString());
    assertEquals("[<value label=\"PDF document\">pdf, <value translationKey=\"tiffLabel\">tiff]",
        answers.getList("format").toString());
    assertEquals("[getserverfuncs, getdocprops:true, getconversationdata]", operations.toString());
  }

  @Test
  void refusesOldServerAndUnservedOperation() throws Exception
  {
    Document2 old = viewer("env-test2", startServer("4.0.3", true));
    ServerEnvironment environment = check(old);
    assertFalse(environment.isServerUsable());
    assertFalse(environment.isRedacting());
    assertNull(old.getStringSetting(ViewerSettings.streamerURL));
    server.stop(0);

    // a reply that does not echo the operation brings no functions
    Document2 silent = viewer("env-test3", startServer("4.0.4", false));
    environment = check(silent);
    assertFalse(environment.hasDocProps());
    assertFalse(environment.isRedacting());
  }
}
