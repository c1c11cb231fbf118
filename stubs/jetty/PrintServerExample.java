// Stand-in for the servlet container the print servlet is deployed in: embedded Jetty 9.4 on
// 127.0.0.1, with app.printer.jiPrintingServlet mapped as a web.xml would map it.
package jetty;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import app.printer.jiPrintingServlet;

/**
 * Starts the print servlet in embedded Jetty: context path "/", sessions on, the resource base a
 * webapp folder (default src/main/webapp, which holds WEB-INF/xsl/Annot.xsl), the servlet at
 * /jiPrintingServlet, loaded on start-up, with the virtual PDF printer and the server's printers
 * listed. Arguments: [port [webapp folder]]; port 0 picks a free one.
 */
public class PrintServerExample
{
  /** The path the servlet is mapped to. */
  public static final String SERVLET_PATH = "/jiPrintingServlet";

  /**
   * Starts a server on 127.0.0.1 and the given port (0: any free port).
   */
  public static Server start(int port, File webapp) throws Exception
  {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.setResourceBase(webapp.getAbsolutePath());
    ServletHolder holder = new ServletHolder("jiPrintingServlet", jiPrintingServlet.class);
    holder.setInitParameter("printToPdfVirtual", "true");
    holder.setInitParameter("printToServerVirtual", "true");
    holder.setInitOrder(1);
    context.addServlet(holder, SERVLET_PATH);
    server.setHandler(context);
    server.start();
    return server;
  }

  /**
   * The port a started server listens on.
   */
  public static int getPort(Server server)
  {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File webapp = new File(args.length > 1 ? args[1] : "src/main/webapp");
    Server server = start(port, webapp);
    System.out.println("Print servlet at http://127.0.0.1:" + getPort(server) + SERVLET_PATH);
    server.join();
  }
}
