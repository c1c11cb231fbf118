package app.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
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
 * The print servlet in embedded Jetty on 127.0.0.1 (as PrintServerExample maps it). The
 * printer list and the refused start go over HTTP; the print run starts behind the licence check,
 * where the servlet's start operation goes on (createJob with the request's options), and its
 * status and result are read as the servlet answers them.
 */
public class jiPrintingServletTest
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

  /**
   * A 300 x 200 page with a 200 x 100 black box at 50,50: a PNG without a resolution (dpi 0), else
   * a TIFF of dpi dots an inch (the viewer reads a resolution from TIFF files).
   */
  private File page(int dpi) throws IOException
  {
    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 300, 200);
    g.setColor(Color.BLACK);
    g.fillRect(50, 50, 200, 100);
    g.dispose();
    String format = dpi > 0 ? "tif" : "png";
    File file = new File(dir, "page." + format);
    ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
    if (dpi > 0) {
      IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
      for (String axis : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
        IIOMetadataNode size = new IIOMetadataNode(axis);
        size.setAttribute("value", Double.toString(25.4 / dpi));
        dimension.appendChild(size);
      }
      IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
      root.appendChild(dimension);
      metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
    }
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, metadata), param);
    } finally {
      writer.dispose();
    }
    return file;
  }

  /** Writes a PDF of pages of the given size, page i (from 0) with a black box 200 - 50 i points wide at 50,50. */
  public static File pdf(File file, PDRectangle size, int pages) throws Exception
  {
    PDDocument source = new PDDocument();
    try {
      for (int i = 0; i < pages; i++) {
        PDPage page = new PDPage(size);
        source.addPage(page);
        PDPageContentStream content = new PDPageContentStream(source, page);
        content.fillRect(50, 50, 200 - 50 * i, 100);
        content.close();
      }
      source.save(file);
    } finally {
      source.close();
    }
    return file;
  }

  /** The bounds of the dark pixels (dark in every colour) of a printed sheet (width -1 when it is blank). */
  private static Rectangle darkBox(BufferedImage sheet)
  {
    int left = sheet.getWidth(), top = sheet.getHeight(), right = -1, bottom = -1;
    for (int y = 0; y < sheet.getHeight(); y++) {
      for (int x = 0; x < sheet.getWidth(); x++) {
        if ((sheet.getRGB(x, y) & 0x808080) == 0) {
          left = Math.min(left, x);
          top = Math.min(top, y);
          right = Math.max(right, x);
          bottom = Math.max(bottom, y);
        }
      }
    }
    return right < 0 ? new Rectangle(0, 0, -1, -1) : new Rectangle(left, top, right - left + 1, bottom - top + 1);
  }

  /** The request of a start operation, with the given parameters (and XML body, if any), in one client session. */
  private static HttpServletRequest startRequest(Map<String, String> parameters, String body)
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
              return body == null ? "GET" : "POST";
            case "getContentType":
              return body == null ? null : "text/xml";
            case "getInputStream":
              ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("UTF-8"));
              return new ServletInputStream()
              {
                @Override
                public int read()
                {
                  return in.read();
                }

                @Override
                public boolean isFinished()
                {
                  return in.available() == 0;
                }

                @Override
                public boolean isReady()
                {
                  return true;
                }

                @Override
                public void setReadListener(ReadListener listener)
                {
                }
              };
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

  private String runJob(Map<String, String> parameters, WorkerServlet.JobKey[] started) throws Exception
  {
    return runJob(parameters, null, started);
  }

  /** Starts a job as the start operation does after the licence check and waits for its end. */
  private String runJob(Map<String, String> parameters, String body, WorkerServlet.JobKey[] started) throws Exception
  {
    HttpServletRequest request = startRequest(parameters, body);
    ServletSession options = new ServletSession(request, servlet);
    WorkerServlet.JobKey job = servlet.createJob(parameters.get("X-CId"),
        new ServletRequestContext(servlet, options, ClientSession.get(request)), options, servlet);
    started[0] = job;
    // a job that renders its pages itself (PrintTask) stays listed after its end (status 3, or below 0)
    PrintJob running;
    for (int i = 0; i < 300 && (running = PrintJob.findJob(job)) != null && running.getStatus() >= 0 && running.getStatus() < 3; i++) {
      Thread.sleep(100);
    }
    return status(job, request, options, new HashMap<String, String>());
  }

  private Map<String, String> job(String name, int dpi) throws IOException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("sub_op", "start");
    parameters.put("X-CId", name);
    parameters.put("documentId", page(dpi).toURI().toString());
    parameters.put("pages", "1");
    return parameters;
  }

  /** The PDF a completed job returns. */
  private PDDocument result(String status, WorkerServlet.JobKey job) throws IOException
  {
    assertTrue(status.contains("<complete>"), status);
    InputStream in = servlet.openResultStream(job);
    byte[] pdf;
    try {
      pdf = in.readAllBytes();
    } finally {
      in.close();
    }
    assertTrue(pdf.length > 0 && new String(pdf, 0, 5, "US-ASCII").equals("%PDF-"), "no PDF: " + pdf.length + " bytes");
    return PDDocument.load(new ByteArrayInputStream(pdf));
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
    String status = runJob(job("pdfjob", 144), job);

    assertTrue(status.contains("sub_op=result&amp;workerid=" + job[0].getId()), status);
    PDDocument document = result(status, job[0]);
    try {
      assertEquals(1, document.getNumberOfPages());
      // the page has the image's size: 300 x 200 pixels at 144 dots an inch are 150 x 100 points
      PDPage pdfPage = (PDPage) document.getDocumentCatalog().getAllPages().get(0);
      PDRectangle size = pdfPage.findMediaBox();
      assertEquals(150, size.getWidth(), 1, "page width " + size);
      assertEquals(100, size.getHeight(), 1, "page height " + size);
      Rectangle box = darkBox(pdfPage.convertToImage(BufferedImage.TYPE_INT_RGB, 144));
      assertEquals(200, box.width, 2, "printed box " + box);
      assertEquals(100, box.height, 2, "printed box " + box);
    } finally {
      document.close();
    }
  }

  /**
   * Each page of a PDF document prints its own content, boxes 200, 150 and 100 points wide, on a page
   * of the source's size.
   */
  @Test
  void printsEachPageOfPdfDocument() throws Exception
  {
    PDDocument document = printPdfPages("pdfpages", "1,2,3");
    try {
      assertEquals(3, document.getNumberOfPages());
      for (int i = 0; i < 3; i++) {
        PDPage page = (PDPage) document.getDocumentCatalog().getAllPages().get(i);
        assertEquals(300, page.findMediaBox().getWidth(), 1, "page width " + page.findMediaBox());
        assertEquals(200, page.findMediaBox().getHeight(), 1, "page height " + page.findMediaBox());
        Rectangle box = darkBox(page.convertToImage(BufferedImage.TYPE_INT_RGB, 72));
        assertEquals(200 - 50 * i, box.width, 3, "box printed on page " + (i + 1));
      }
    } finally {
      document.close();
    }
  }

  /** Pages listed with a space after the comma ("1, 3") print just those: boxes 200 and 100 points wide. */
  @Test
  void printsThePagesListedWithSpaces() throws Exception
  {
    PDDocument document = printPdfPages("spacedpages", "1, 3");
    try {
      assertEquals(2, document.getNumberOfPages());
      for (int i = 0; i < 2; i++) {
        Rectangle box = darkBox(((PDPage) document.getDocumentCatalog().getAllPages().get(i)).convertToImage(BufferedImage.TYPE_INT_RGB, 72));
        assertEquals(200 - 100 * i, box.width, 3, "box printed on sheet " + (i + 1));
      }
    } finally {
      document.close();
    }
  }

  /** Prints the given pages of a 3-page PDF (300 by 200 points, boxes 200, 150 and 100 wide) and gives the result. */
  private PDDocument printPdfPages(String name, String pages) throws Exception
  {
    Map<String, String> parameters = job(name, 0);
    parameters.put("documentId", pdf(new File(dir, name + ".pdf"), new PDRectangle(300, 200), 3).toURI().toString());
    parameters.put("pages", pages);
    WorkerServlet.JobKey[] job = new WorkerServlet.JobKey[1];
    return result(runJob(parameters, job), job[0]);
  }

  /** A job that selects no pages prints every page of the document. */
  @Test
  void printsEveryPageWhenNoneSelected() throws Exception
  {
    Map<String, String> parameters = job("allpages", 0);
    parameters.put("documentId", pdf(new File(dir, "all.pdf"), new PDRectangle(300, 200), 3).toURI().toString());
    parameters.remove("pages");
    WorkerServlet.JobKey[] job = new WorkerServlet.JobKey[1];
    PDDocument document = result(runJob(parameters, job), job[0]);
    try {
      assertEquals(3, document.getNumberOfPages());
    } finally {
      document.close();
    }
  }

  /** A job for a printer of the server goes to that print service (the file printer here). */
  @Test
  void printsToNamedPrinter() throws Exception
  {
    File folder = FilePrintService.getFolder();
    List<String> before = folder.isDirectory() ? Arrays.asList(folder.list()) : Collections.<String>emptyList();
    Map<String, String> parameters = job("printerjob", 0);
    parameters.put("printerName", "File printer");

    String status = runJob(parameters, new WorkerServlet.JobKey[1]);

    assertTrue(status.contains("<complete>"), status);
    List<String> after = new ArrayList<String>(Arrays.asList(folder.list()));
    after.removeAll(before);
    assertEquals(1, after.size(), "pages printed: " + after);
    // a page without a resolution is fitted to the sheet (here without margins): its box is two
    // thirds of the sheet's width, half as high
    BufferedImage sheet = ImageIO.read(new File(folder, after.get(0)));
    Rectangle box = darkBox(sheet);
    assertEquals(sheet.getWidth() * 2 / 3, box.width, 2, "printed box " + box);
    assertEquals(box.width / 2, box.height, 2, "printed box " + box);
  }

  /** A job for a printer that asks for two copies asks the print service for two. */
  @Test
  void asksThePrinterForTheCopies() throws Exception
  {
    Map<String, String> parameters = job("copiesjob", 0);
    parameters.put("printerName", "File printer");
    parameters.put("copies", "2");
    PrintRequestAttributeSet[] asked = new PrintRequestAttributeSet[1];
    DocPrintJob printJob = (DocPrintJob) Proxy.newProxyInstance(DocPrintJob.class.getClassLoader(),
        new Class<?>[] { DocPrintJob.class }, (proxy, method, args) -> {
          asked[0] = method.getName().equals("print") ? (PrintRequestAttributeSet) args[1] : asked[0];
          return null;
        });
    PrintService service = (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(),
        new Class<?>[] { PrintService.class }, (proxy, method, args) -> method.getName().equals("createPrintJob") ? printJob : null);

    new ServicePrintJob(service, new PrintSettings(startRequest(parameters, null))).printBook(new Book());

    assertEquals(new Copies(2), asked[0].get(Copies.class));
  }

  /** Jobs render their pages themselves (PrintTask), as the servlet's init parameter usePrintTask asks. */
  private void usePrintTask()
  {
    ((ServletContextHandler) server.getHandler()).getServletHandler().getServlet("jiPrintingServlet")
        .setInitParameter("usePrintTask", "true");
  }

  /** The first page of a job's PDF at 72 dots an inch. */
  private BufferedImage firstSheet(Map<String, String> parameters, String body) throws Exception
  {
    WorkerServlet.JobKey[] job = new WorkerServlet.JobKey[1];
    PDDocument document = result(runJob(parameters, body, job), job[0]);
    try {
      return ((PDPage) document.getDocumentCatalog().getAllPages().get(0)).convertToImage(BufferedImage.TYPE_INT_RGB, 72);
    } finally {
      document.close();
    }
  }

  /** A job that renders its pages itself prints the page's box, not a sheet all black. */
  @Test
  void printTaskPrintsThePage() throws Exception
  {
    usePrintTask();
    Rectangle box = darkBox(firstSheet(job("taskjob", 0), null));
    assertEquals(200, box.width, 2, "printed box " + box);
    assertEquals(100, box.height, 2, "printed box " + box);
  }

  /** The annotations sent with a job that renders its pages itself print, but not one whose Print right is off. */
  @Test
  void printTaskPrintsTheAnnotationsThatMayPrint() throws Exception
  {
    usePrintTask();
    BufferedImage sheet = firstSheet(job("taskannotations", 0), "[RECTANGLE]\r\nPAGE = 1\r\nX = 20\r\nY = 20\r\n"
        + "WIDTH = 80\r\nHEIGHT = 20\r\nCOLOR = 255,0,0\r\nLINEWIDTH = 6\r\nSECURITYMODEL = 2\r\nPRINT = 0\r\n"
        + "[RECTANGLE]\r\nPAGE = 1\r\nX = 150\r\nY = 160\r\nWIDTH = 80\r\nHEIGHT = 20\r\nCOLOR = 0,0,255\r\nLINEWIDTH = 6");
    assertEquals(0x0000FF, sheet.getRGB(190, 160) & 0xFFFFFF, "annotation not printed");
    assertEquals(0xFFFFFF, sheet.getRGB(60, 20) & 0xFFFFFF, "annotation with Print off printed");
  }

  /** The annotations sent with a job on the servlet's default path print on its page. */
  @Test
  void printsTheAnnotationsSentWithTheJob() throws Exception
  {
    BufferedImage sheet = firstSheet(job("annotations", 0), "[RECTANGLE]\r\nPAGE = 1\r\nX = 150\r\nY = 160\r\n"
        + "WIDTH = 80\r\nHEIGHT = 20\r\nCOLOR = 0,0,255\r\nLINEWIDTH = 6");
    assertEquals(0x0000FF, sheet.getRGB(190, 160) & 0xFFFFFF, "annotation not printed");
  }

  /** Start stays behind the licence check; status of a job the session does not hold is an error. */
  @Test
  void refusesStartWithoutLicenceAndUnknownJobs() throws Exception
  {
    HttpURLConnection start = (HttpURLConnection) new URL(base + "?sub_op=start&X-CId=c1&documentId="
        + page(0).toURI()).openConnection();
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
