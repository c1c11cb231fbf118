package ji.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.document.PollingWorkerClient;
import jetty.PrintServerExample;

/**
 * The polling protocol of the burn, redaction and conversion requests (PollingWorkerClient,
 * with JobParser reading the workstatus replies) against a worker on 127.0.0.1, then its error
 * paths: an X-Error header (from the print servlet in Jetty, whose start is refused without a
 * licence), an error with a conversation id, and a reply that is not XML.
 */
class PollingProtocolTest
{
  private static final String REQUEST = "<annotations><annotation id=\"1\"/></annotations>";

  private HttpServer worker;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final List<Job> responses = Collections.synchronizedList(new ArrayList<Job>());
  private final List<Object> outcome = Collections.synchronizedList(new ArrayList<Object>());
  private int polls;

  @BeforeEach
  void startWorker() throws IOException
  {
    worker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    worker.createContext("/worker", this::work);
    worker.createContext("/conversation", ex -> reply(ex, "application/xml",
        "<workstatus id=\"7\">\n<error conversationid=\"q-format\">\nNeeds answers\n</error>\n</workstatus>"));
    worker.createContext("/html", ex -> reply(ex, "text/html", "<html>login</html>"));
    worker.start();
  }

  @AfterEach
  void stopWorker()
  {
    worker.stop(0);
  }

  private static void reply(HttpExchange ex, String type, String body) throws IOException
  {
    byte[] bytes = ("<?xml version=\"1.0\" ?>\n" + body + "\n").getBytes("UTF-8");
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(200, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  /** Start queues the job and sets a session cookie; the second status poll finds it complete. */
  private void work(HttpExchange ex) throws IOException
  {
    String query = ex.getRequestURI().getQuery();
    InputStream in = ex.getRequestBody();
    if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    requests.add(query + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|" + new String(in.readAllBytes(), "UTF-8"));
    String state;
    if (query.contains("sub_op=start")) {
      ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=w42; Path=/");
      state = "<working>\nQueued\n</working>\n<percentage>0.0</percentage>";
    } else if (++polls < 2) {
      state = "<working>\nPage 2 of 2\n</working>\n<percentage>62.5</percentage>\n"
          + "<numPagesPrinted>1</numPagesPrinted>\n<totalPagesToPrint>2</totalPagesToPrint>";
    } else {
      state = "<complete>\nDone\n</complete>\n<url>\nhttp://127.0.0.1/worker?sub_op=result&amp;workerid=42\n</url>\n"
          + "<numPagesPrinted>2</numPagesPrinted>\n<totalPagesToPrint>2</totalPagesToPrint>";
    }
    reply(ex, "application/xml", "<workstatus id=\"42\">\n" + state + "\n</workstatus>");
  }

  private URL url(String path) throws IOException
  {
    return new URL("http://127.0.0.1:" + worker.getAddress().getPort() + path);
  }

  /** A client of the protocol: sends REQUEST (gzip) once and records what it is told. */
  private PollingWorkerClient client(URL url, String clientId)
  {
    return new PollingWorkerClient(url, clientId)
    {
      @Override
      protected boolean shouldContinuePolling()
      {
        return false;
      }

      @Override
      protected void onStart()
      {
      }

      @Override
      protected void onFinish()
      {
      }

      @Override
      protected void onConnecting()
      {
      }

      @Override
      protected void onError(FailedJob failedJob)
      {
        outcome.add(failedJob);
      }

      @Override
      protected void prepareRequest(URLConnection uc)
      {
      }

      @Override
      protected boolean shouldCompress()
      {
        return true;
      }

      @Override
      protected void onResult(CompletedJob job)
      {
        outcome.add(job);
      }

      @Override
      protected InputStream openStream()
      {
        return new ByteArrayInputStream(REQUEST.getBytes());
      }

      @Override
      protected int getTimeout()
      {
        return 5000;
      }

      @Override
      protected void onResponse(Job job)
      {
        responses.add(job);
      }
    };
  }

  @Test
  void pollsWorkerUntilJobCompletes() throws Exception
  {
    client(url("/worker"), "burn1").run();

    assertEquals(3, requests.size(), requests.toString());
    assertEquals("sub_op=start&X-CId=burn1&cl=a|null|" + REQUEST, requests.get(0));
    for (String poll : requests.subList(1, 3)) {
      assertTrue(poll.startsWith("sub_op=status&X-CId=burn1&cl=a&workerid=42|JSESSIONID=w42|"), poll);
    }
    assertEquals(3, responses.size());
    assertEquals(0.0, ((PercentageJob) responses.get(0)).getPercentage());
    assertEquals(62.5, ((PercentageJob) responses.get(1)).getPercentage());
    assertEquals(1, outcome.size());
    CompletedJob done = (CompletedJob) outcome.get(0);
    assertEquals(42, done.getId());
    assertEquals(new URL("http://127.0.0.1/worker?sub_op=result&workerid=42"), done.getResultUrl());
    assertTrue(done.describe().contains("Number pages completed: 2, Total pages required: 2"), done.describe());
  }

  @Test
  void reportsErrorHeaderConversationAndWrongReply() throws Exception
  {
    Server jetty = PrintServerExample.start(0, new File("src/main/webapp"));
    try {
      client(new URL("http://127.0.0.1:" + PrintServerExample.getPort(jetty) + PrintServerExample.SERVLET_PATH),
          "print1").run();
    } finally {
      jetty.stop();
    }
    client(url("/conversation"), "convert1").run();
    client(url("/html"), "burn2").run();

    assertEquals(3, outcome.size(), outcome.toString());
    FailedJob refused = (FailedJob) outcome.get(0);
    assertNotNull(refused);
    assertEquals("Printing Service: no licence", refused.getName());
    assertTrue(outcome.get(1) instanceof ConversationFailedJob, String.valueOf(outcome.get(1)));
    assertEquals("q-format", ((FailedJob) outcome.get(1)).getName());
    assertEquals(7, ((FailedJob) outcome.get(1)).getId());
    assertEquals("Invalid return data", ((FailedJob) outcome.get(2)).getName());
  }

  /** A reply whose XML content type carries a charset, as many servers send it, is read as the job. */
  @Test
  void readsAReplyWhoseContentTypeHasACharset() throws Exception
  {
    worker.createContext("/charset", ex -> reply(ex, "text/xml; charset=UTF-8", "<workstatus id=\"5\">\n<complete>\nDone\n"
        + "</complete>\n<url>\nhttp://127.0.0.1/worker?sub_op=result\n</url>\n</workstatus>"));
    client(url("/charset"), "burn3").run();
    assertEquals(1, outcome.size(), outcome.toString());
    assertTrue(outcome.get(0) instanceof CompletedJob, String.valueOf(outcome.get(0)));
  }
}
