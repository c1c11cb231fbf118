package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.conversation.Archive;
import app.conversation.Context;
import app.conversation.Conversation;
import app.conversation.ConversationStore;
import app.conversation.Index;
import app.conversation.Matcher2;
import app.conversation.Profile;
import app.conversation.Repository;
import app.util.AppEnvironment;
import app.util.MultiValueMap;
import app.util.NameValuePair;
import ji.conversation.model.ConversationDocument;
import ji.conversation.model.CorrespondenceDocument;
import ji.conversation.model.jiStylesNode;
import ji.document.datasource.FileSource;
import ji.logging.jiLogManagerProxy;
import ji.net.multipart.MultipartCommandRequest;
import ji.net.multipart.MultipartUrlRequest;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlParser;

/**
 * ServerEnvironment's capability queries (getserverfuncs, getdocprops) and the answers of the
 * conversation questionnaire (render: saveType and versionIncrement answered from the document's
 * properties, other questions by getconversationdata), against a platform server on 127.0.0.1;
 * then a server below the minimum version and one that does not echo the operation; the
 * document asking on open, and its burn taking the server's standalone redaction; the conversation
 * model through its calls, offering the server's choices.
 */
class ServerEnvironmentTest
{
  /**
   * The server the current test started; startServer overwrites this field, so a test that starts
   * a second server stops the first one itself, while stopServer stops only the last.
   */
  private HttpServer server;
  /**
   * Operations in the order the handler saw them. For a multipart body this is the op name, plus
   * ":true" or ":false" when a docId part is present, telling whether the body contains doc-1. For
   * a polling start it is the "op=" query parameter. The list is synchronized because the handler
   * runs on server threads while the test reads it.
   */
  private final List<String> operations = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Names listed as serverfuncsavailable parts in the getserverfuncs reply. The handler reads this
   * field on every request, so burnTakesTheStandaloneRedaction can replace it just before starting
   * the server.
   */
  private String[] functions = { "getdocprops", "redaction", "redacttorepository" };
  /** How many requests the server answers 503, without its headers, before it answers. */
  private int unavailable;

  @TempDir
  File dir;

  /**
   * Builds one part for boundary BB. Each header must end in CRLF, since one more CRLF closes the
   * header block. For example part("format", "pdf", "X-Data-Label: PDF document\r\n") yields the
   * disposition line, the label header, an empty line, then "pdf\r\n"; callers append the closing
   * "--BB--\r\n".
   */
  private static String part(String name, String value, String headers)
  {
    return "--BB\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n" + headers + "\r\n" + value + "\r\n";
  }

  /** A platform server answering as the given version; echo false leaves out X-Op-Serviced. */
  private String startServer(String version, boolean echo) throws IOException
  {
    // Port 0 lets the system pick a free port, which is read back when the URL is built below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/platform", ex -> {
      String query = ex.getRequestURI().getQuery();
      // Polling start requests are answered before the body is read and before unavailable is
      // counted, so they never get a 503.
      if (query.contains("sub_op=start")) {
        // a polling worker whose job is done at once
        operations.add(query.substring(query.indexOf("op=")).replaceAll("&.*", ""));
        byte[] done = ("<workstatus id=\"3\"><complete>Done</complete><url>http://127.0.0.1/platform?sub_op=result"
            + "</url></workstatus>").getBytes("UTF-8");
        ex.sendResponseHeaders(200, done.length);
        ex.getResponseBody().write(done);
        ex.close();
        return;
      }
      // The body is read in full even when the reply below is a 503.
      String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
      // Counts down once per multipart request, so with unavailable = 1 only the first request
      // fails and a retry gets a normal answer.
      if (unavailable > 0) {
        unavailable--;
        ex.sendResponseHeaders(503, -1);
        ex.close();
        return;
      }
      // 10 is the length of "serverenv.", so op starts right after that prefix and runs to the
      // next CRLF.
      String op = body.substring(body.indexOf("serverenv.") + 10);
      op = op.substring(0, op.indexOf("\r\n"));
      // A getdocprops request that carries docId doc-1 is recorded as "getdocprops:true"; a
      // request without a docId part is recorded by its bare name.
      operations.add(op + (body.contains("name=\"docId\"") ? ":" + body.contains("doc-1") : ""));
      StringBuilder reply = new StringBuilder();
      if ("getserverfuncs".equals(op)) {
        for (String f : functions) {
          reply.append(part("serverfuncsavailable", f, ""));
        }
      } else if ("getdocprops".equals(op)) {
        // Every property is answered "true" and redactabletype "1", each part carrying
        // X-Trans-Code: 1.
        for (String f : new String[] { "currentversion", "writable", "canmajor", "canminor" }) {
          reply.append(part(f, "true", "X-Trans-Code: 1\r\n"));
        }
        reply.append(part("redactabletype", "1", "X-Trans-Code: 1\r\n"));
      } else {
        // Any other operation, getconversationdata in these tests, gets choices. One format is
        // labelled by X-Data-Label and the other by X-Trans-Key, which render shows as the label
        // and translationKey attributes.
        reply.append(part("format", "pdf", "X-Data-Label: PDF document\r\n"));
        reply.append(part("format", "tiff", "X-Trans-Key: tiffLabel\r\n"));
        reply.append(part("inkColour", "red", "X-Data-Label: Red\r\n"));
      }
      byte[] bytes = reply.append("--BB--\r\n").toString().getBytes("UTF-8");
      ex.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=BB");
      // With echo false the reply lacks X-Op-Serviced; refusesOldServerAndUnservedOperation
      // expects such a reply to bring no functions.
      if (echo) {
        ex.getResponseHeaders().add("X-Op-Serviced", op);
      }
      // The tests accept 4.0.4 and expect 4.0.3 to be refused.
      ex.getResponseHeaders().add("X-Server-Version", version);
      ex.getResponseHeaders().add("X-Daeja-ViewOnePlatform", "true");
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    // This URL, including repo=r1, becomes viewOneServer; the derived settings append
    // "&op=streamer&element=1" and "&op=redaction&burn=true" to it.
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
    // Creates or reuses the environment under this name before the document is built for it.
    AppEnvironment.getOrCreate(name, false, false, false, true, null, null, null);
    Document2 document = new Document2(name, null);
    document.setStringSetting(ViewerSettings.viewOneServer, platform);
    return document;
  }

  /** Waits for the background server check: isActive holds the lock run() holds. */
  private static ServerEnvironment check(Document2 document) throws InterruptedException
  {
    ServerEnvironment environment = new ServerEnvironment(document);
    // Polls up to 50 times 100 ms until the check sets either derived setting. When the server is
    // refused neither is set, so the loop runs its full five seconds and the isActive call does
    // the waiting.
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

    // Sends getdocprops for doc-1, which the server records as "getdocprops:true".
    environment.loadDocProps("doc-1");
    assertTrue(environment.isRedactToRepository());
    // saveType and versionIncrement are answered from the document properties just loaded, and
    // only format goes to the server, as the single getconversationdata in the last assertion
    // shows.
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
    // Stops the first server before startServer replaces the field with the second.
    server.stop(0);

    // a reply that does not echo the operation brings no functions
    Document2 silent = viewer("env-test3", startServer("4.0.4", false));
    environment = check(silent);
    assertFalse(environment.hasDocProps());
    assertFalse(environment.isRedacting());
  }

  /** A first capability query that fails leaves the server to the retry that gets its answer. */
  @Test
  void retryAfterAFailedFirstQueryTakesTheServer() throws Exception
  {
    // Set before the server starts, so the first getserverfuncs gets a 503 with no version or echo
    // headers.
    unavailable = 1;
    Document2 document = viewer("env-test7", startServer("4.0.4", true));
    // Allows the check a second attempt after the failed first query.
    document.setIntSetting(ViewerSettings.viewOneServerCheckRetry, 2);
    // Unlike check(), this does not poll; isActive alone waits for the check to finish.
    ServerEnvironment environment = new ServerEnvironment(document);
    assertTrue(environment.isActive());
    assertTrue(environment.isServerUsable());
    // The 503 request is never recorded because the handler returns before adding to operations,
    // so the one entry is the retry's request.
    assertEquals("[getserverfuncs]", operations.toString());
  }

  /** A served reply whose body is no multipart message is reported by the request, not taken as success. */
  @Test
  void requestReportsAReplyItCannotParse() throws Exception
  {
    // A handler of its own: it echoes getserverfuncs but sends an HTML page with no multipart
    // Content-Type.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/platform", ex -> {
      ex.getRequestBody().readAllBytes();
      byte[] page = "<html>\r\nSign in\r\n</html>\r\n".getBytes("UTF-8");
      ex.getResponseHeaders().add("X-Op-Serviced", "getserverfuncs");
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
    });
    server.start();
    jiLogManagerProxy logger = new jiLogManagerProxy("env-test8");
    MultipartUrlRequest request = new MultipartUrlRequest("env-test8",
        new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/platform"), dir, logger,
        new MultipartCommandRequest("env-test8", dir, logger));
    request.writeOperation("serverenv", "getserverfuncs");
    try {
      // The test expects a non-null result for this body; dispose runs in finally even when the
      // assertion fails.
      assertNotNull(request.execute());
    } finally {
      request.dispose();
    }
  }

  /** Opens a 20x20 PNG named doc-1 (so the server's recorder knows its id). */
  private void open(Document2 document) throws Exception
  {
    // The file name doc-1 is what makes the server's recorder log ":true" for the document's
    // requests.
    File png = new File(dir, "doc-1.png");
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    assertTrue(document.open(new FileSource(png.getPath()), null, 1), document.getLastError());
  }

  /** Server capabilities through the document: an open with viewOneServer set asks the server, and its answer is set. */
  @Test
  void documentAsksTheServerOnOpen() throws Exception
  {
    String platform = startServer("4.0.4", true);
    Document2 document = viewer("env-test4", platform);
    open(document);
    // Opening asks for capabilities first and then for the properties of doc-1.
    assertEquals("[getserverfuncs, getdocprops:true]", operations.toString());
    assertEquals(platform + "&op=streamer&element=1", document.getStringSetting(ViewerSettings.streamerURL));
  }

  /** A server offering standalone redaction converts the document by its worker, then burns it. */
  @Test
  void burnTakesTheStandaloneRedaction() throws Exception
  {
    // Set before startServer; without getdocprops listed, no getdocprops request follows the open.
    functions = new String[] { "redacttofilepolling" };
    Document2 document = viewer("env-test5", startServer("4.0.4", true));
    open(document);
    assertTrue(document.addAnnotation("[REDACT]\r\nPAGE = 1\r\nX = 5\r\nY = 5\r\nWIDTH = 10\r\nHEIGHT = 10"));
    assertTrue(document.burnAnnotations(true), document.getAnnotationError());
    // Polls up to ten seconds until the burn has cleared the annotations and the changed flag.
    for (int i = 0; i < 100 && (document.getAnnotations().size() > 0 || document.isAnnotationsUpdated()); i++) {
      Thread.sleep(100);
    }
    assertEquals(0, document.getAnnotations().size(), "burnt annotations are cleared");
    assertFalse(document.isAnnotationsUpdated(), "a burn leaves no change to save");
    // The two polling starts come after getserverfuncs: conversion first, then redaction.
    assertEquals("[getserverfuncs, op=standalone_conversion, op=standalone_redaction]", operations.toString());
  }

  /** Reads the test's copy of a conversation file into root with the parser PersistentDocument uses. */
  private static void read(XmlNode root, String name) throws Exception
  {
    // The resource name is resolved relative to this class's package, and the reader is closed
    // when the block ends.
    try (Reader in = new InputStreamReader(ServerEnvironmentTest.class.getResourceAsStream(name), "UTF-8")) {
      XmlParser.parse(root, in);
    }
  }

  /**
   * The conversation model through its calls: the server's choices offered (the local ones
   * first), page 1 built from them, a choice answer valid, a short comment failing its minLength,
   * the answers written and read back.
   */
  @Test
  void conversationOffersTheServersChoices() throws Exception
  {
    // The same server answers here, but the questions are rendered for the redact operation.
    ServerEnvironment environment = check(viewer("env-test6", startServer("4.0.4", true)));
    environment.loadDocProps("doc-1");
    MultiValueMap offered = environment.render(new NameValuePair[] { new NameValuePair("redactionDest", null),
        new NameValuePair("saveType", null), new NameValuePair("inkColour", "") }, "redact");
    assertEquals("[<value default=\"true\" i18n=\"1745\">file, <value i18n=\"1481\">repository]",
        offered.getList("redactionDest").toString());
    assertEquals("[<value default=\"true\" i18n=\"1742\">versionDoc]", offered.getList("saveType").toString());
    assertEquals("[<value label=\"Red\">red]", offered.getList("inkColour").toString());

    // The instance initializer fills root from redact1.xml before process applies the offered
    // choices.
    ConversationDocument conversation = new ConversationDocument("redact1") {
      {
        read(root, "redact1.xml");
      }
    };
    conversation.process(offered);
    jiStylesNode styles = new jiStylesNode();
    read(styles, "redactStyles.xml");
    // Only findNode and openArchive answer, both from the styles just read; the session and entry
    // lookups return nothing.
    Repository styleSheets = new Repository() {
      public ConversationStore openSession(String key, String password) { return null; }
      public boolean hasEntry(String id) { return false; }
      public Index findNode(String style, String sheet) { return styles.open(style); }
      public Archive openArchive(String id) { return styles; }
    };
    File saved = new File(dir, "c1.xml");
    CorrespondenceDocument correspondence = new CorrespondenceDocument(saved.getPath());
    correspondence.bindStore(conversation);
    Conversation answers = correspondence.getConversation();
    Context page1 = conversation.getContext(0);
    // Filters entry 1 of the info for page 1 and takes the first node produced as the panel.
    XmlNode panel = (XmlNode) conversation.getInfo().getEntry(1).filter(styleSheets, page1, conversation, answers).iterator().next();
    List<String> shown = new ArrayList<String>();
    for (Iterator i = panel.childIterator(); i.hasNext();) {
      XmlNode c = (XmlNode) i.next();
      // A child names its question by response, falling back to questionId. Typed children are
      // listed as "type question", and the rest by tag name.
      String question = c.hasAttribute("response") ? c.getAttribute("response") : c.getAttribute("questionId");
      shown.add(c.hasAttribute("type") ? c.getAttribute("type") + " " + question : c.getTagName());
    }
    assertEquals("[layoutConstraints, label redactionDest, radio redactionDest, radio redactionDest, label inkColour, "
        + "radio inkColour, label saveType, radio saveType]", shown.toString());

    // file is an offered destination, blue is not an offered ink colour, and "ab" is two letters
    // long.
    answers.getParticipant("redactionDest").setNames(new String[] { "file" });
    answers.getParticipant("inkColour").setNames(new String[] { "blue" });
    answers.getParticipant("comment").setNames(new String[] { "ab" });
    answers.setLabel(page1, null);
    Profile destination = answers.getParticipant("redactionDest");
    assertEquals("[file]", Arrays.toString(destination.getNameList()));
    assertTrue(destination.isEmpty(), "an offered answer is valid");
    assertFalse(answers.contains(page1), "blue is not offered");
    assertFalse(((Matcher2) conversation.listChildren("comment").get(0)).accepts(answers), "a comment under 3 letters");

    // Writes page 1's answers to c1.xml; a new CorrespondenceDocument on the same path then reads
    // them back.
    try (OutputStream out = new FileOutputStream(saved)) {
      correspondence.writeContext(page1, out);
    }
    Profile read = new CorrespondenceDocument(saved.getPath()).getConversation().getParticipant("redactionDest");
    assertEquals("[file]", Arrays.toString(read.getNameList()));
    assertTrue(read.isEmpty());
  }
}
