package app.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.streamer.client.ClientSession;
import ji.streamer.servlet.ServletRequestContext;
import ji.streamer.servlet.ServletSession;
import ji.streamer.servlet.WorkerServlet;
import jetty.PrintServerExample;
import printer.FilePrintService;

/**
 * J19: the print servlet in embedded Jetty on 127.0.0.1 (as PrintServerExample maps it). The
 * printer list and the refused start go over HTTP; the print run starts behind the licence check,
 * where the servlet's start operation goes on (createJob with the request's options), and its
 * status and result are read as the servlet answers them.
 */
class jiPrintingServletTest
{
  @TempDir
  File dir;

  private Server server;
  private jiPrintingServlet servlet;
  private String base;

  @BeforeEach
  void startJetty() throws Exception
  {
    server = PrintServerExample.start(0, new File("src/main/webapp"));
    base = "http://127.0.0.1:" + PrintServerExample.getPort(server) + PrintServerExample.SERVLET_PATH;
    servlet = (jiPrintingServlet) ((ServletContextHandler) server.getHandler()).getServletHandler()
        .getServlet("jiPrintingServlet").getServlet();
  }

  @AfterEach
  void stopJetty() throws Exception
  {
    server.stop();
  }

  private static String body(HttpURLConnection c) throws IOException
  {
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    try {
      return new String(in.readAllBytes(), "UTF-8");
    } finally {
      in.close();
    }
  }

  private File page() throws IOException
  {
    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 300, 200);
    g.setColor(Color.BLACK);
    g.fillRect(50, 50, 200, 100);
    g.dispose();
    File file = new File(dir, "page.png");
    ImageIO.write(image, "png", file);
    return file;
  }

  /** The request of a start operation, with the given parameters, in one client session. */
  private static HttpServletRequest startRequest(Map<String, String> parameters)
  {
    Map<String, Object> attributes = new HashMap<String, Object>();
    HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
        new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAttribute":
              return attributes.get(args[0]);
            case "setAttribute":
              attributes.put((String) args[0], args[1]);
              return null;
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return null;
          }
        });
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getParameter":
              return parameters.get(args[0]);
            case "getParameterNames":
              return Collections.enumeration(parameters.keySet());
            case "getRequestURL":
              return new StringBuffer("http://127.0.0.1/jiPrintingServlet");
            case "getMethod":
              return "GET";
            case "getSession":
              return session;
            default:
              return null;
          }
        });
  }

  /** The status answer the servlet writes for the job. */
  private String status(WorkerServlet.JobKey job, HttpServletRequest request, ServletSession options,
      Map<String, String> headers) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getOutputStream":
              return new ServletOutputStream()
              {
                @Override
                public void write(int b)
                {
                  out.write(b);
                }

                @Override
                public boolean isReady()
                {
                  return true;
                }

                @Override
                public void setWriteListener(WriteListener listener)
                {
                }
              };
            case "addHeader":
            case "setHeader":
              headers.put((String) args[0], (String) args[1]);
              return null;
            default:
              return null;
          }
        });
    servlet.writeStatusByCode(job, request, response, options);
    return out.toString("UTF-8");
  }

  /** Starts a job as the start operation does after the licence check and waits for its end. */
  private String runJob(Map<String, String> parameters, WorkerServlet.JobKey[] started) throws Exception
  {
    HttpServletRequest request = startRequest(parameters);
    ServletSession options = new ServletSession(request, servlet);
    WorkerServlet.JobKey job = servlet.createJob(parameters.get("X-CId"),
        new ServletRequestContext(servlet, options, ClientSession.get(request)), options, servlet);
    started[0] = job;
    for (int i = 0; i < 300 && PrintJob.findJob(job) != null; i++) {
      Thread.sleep(100);
    }
    return status(job, request, options, new HashMap<String, String>());
  }

  private Map<String, String> job(String name) throws IOException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("sub_op", "start");
    parameters.put("X-CId", name);
    parameters.put("documentId", page().toURI().toString());
    parameters.put("pages", "1");
    return parameters;
  }

  @Test
  void listsPrintersAndPrintsToPdf() throws Exception
  {
    HttpURLConnection list = (HttpURLConnection) new URL(base + "?sub_op=list").openConnection();
    String printers = body(list);
    assertEquals(200, list.getResponseCode());
    assertTrue(printers.contains("<name>pdf</name>"), printers);
    assertTrue(printers.contains("<name>File printer</name>"), printers);

    WorkerServlet.JobKey[] job = new WorkerServlet.JobKey[1];
    String status = runJob(job("pdfjob"), job);

    assertTrue(status.contains("<complete>"), status);
    assertTrue(status.contains("sub_op=result&amp;workerid=" + job[0].getId()), status);
    InputStream in = servlet.openResultStream(job[0]);
    byte[] pdf;
    try {
      pdf = in.readAllBytes();
    } finally {
      in.close();
    }
    assertTrue(pdf.length > 0 && new String(pdf, 0, 5, "US-ASCII").equals("%PDF-"), "no PDF: " + pdf.length + " bytes");
    PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
    try {
      assertEquals(1, document.getNumberOfPages());
      PDRectangle size = ((PDPage) document.getDocumentCatalog().getAllPages().get(0)).findMediaBox();
      assertTrue(size.getWidth() > 0 && size.getHeight() > 0, "empty page " + size);
    } finally {
      document.close();
    }
  }

  /** A job for a printer of the server goes to that print service (the file printer here). */
  @Test
  void printsToNamedPrinter() throws Exception
  {
    File folder = FilePrintService.getFolder();
    int before = folder.isDirectory() ? folder.list().length : 0;
    Map<String, String> parameters = job("printerjob");
    parameters.put("printerName", "File printer");

    String status = runJob(parameters, new WorkerServlet.JobKey[1]);

    assertTrue(status.contains("<complete>"), status);
    assertEquals(before + 1, folder.list().length);
  }

  /** Start stays behind the licence check; status of a job the session does not hold is an error. */
  @Test
  void refusesStartWithoutLicenceAndUnknownJobs() throws Exception
  {
    HttpURLConnection start = (HttpURLConnection) new URL(base + "?sub_op=start&X-CId=c1&documentId="
        + page().toURI()).openConnection();
    start.setDoOutput(true);
    start.setRequestProperty("Content-Type", "text/xml");
    start.getOutputStream().write("<annotations/>".getBytes("UTF-8"));
    String answer = body(start);
    assertNotNull(start.getHeaderField("X-Error"), answer);
    assertTrue(answer.contains("<error>") && answer.contains("Printing Service"), answer);

    HttpURLConnection status = (HttpURLConnection) new URL(base + "?sub_op=status&workerid=4711").openConnection();
    answer = body(status);
    assertTrue(status.getHeaderField("X-Error").contains("4711"), answer);
    assertTrue(answer.contains("<error>"), answer);
  }
}
