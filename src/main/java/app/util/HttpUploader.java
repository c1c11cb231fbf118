package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import app.document.Document2;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;

/**
 * Uploads saved annotations to the server by HTTP POST: either the raw data (to a servlet) or as
 * the "annotations" field of a form, then reads the server's reply and its status.
 */
public class HttpUploader
{
  private final URLConnection connection;
  private BufferedReader reader;
  private OutputStream out;
  private boolean responseRead;

  /** Opens a POST connection to dest for data of the content type (gzipped when gzip is set). */
  public HttpUploader(URL dest, String name, boolean servletSend, String contentType, int length, Document2 document,
      boolean gzip) throws IOException
  {
    connection = dest.openConnection();
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).setRequestMethod("POST");
    }
    if (servletSend) {
      if (contentType != null) {
        connection.setRequestProperty("Content-Type", contentType);
      }
      if (gzip) {
        connection.setRequestProperty("Content-Encoding", "gzip");
      }
    } else {
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }
    ViewerUtil.setClientCodebaseHeader(connection, name);
  }

  private OutputStream output() throws IOException
  {
    if (out == null) {
      out = connection.getOutputStream();
    }
    return out;
  }

  /** Sends the data as the request body. */
  public void send(StatusListener2 listener, byte[] data) throws IOException
  {
    output().write(data);
    output().flush();
    progress(listener);
  }

  /**
   * Sends the data as the "annotations" field of a form, after the extra form text (such as
   * "viewerConfig=..."). Text data is sent in its encoding (UTF-8 for a prebuilt Unicode XML
   * payload); gzipped data is sent in base64.
   */
  public void sendForm(StatusListener2 listener, byte[] data, boolean xml, boolean prebuiltXmlUnicodePayload,
      String xmlEncoding, String extraFormText, boolean gzipped) throws IOException
  {
    String encoding = (xml && xmlEncoding != null && !prebuiltXmlUnicodePayload) ? xmlEncoding : "UTF-8";
    String value = gzipped ? Base64Encoder.encode(data) : new String(data, encoding);
    StringBuilder form = new StringBuilder();
    if (extraFormText != null && extraFormText.length() > 0) {
      form.append(extraFormText);
      if (!extraFormText.endsWith("&")) {
        form.append('&');
      }
    }
    form.append("annotations=").append(URLEncoder.encode(value, encoding));
    send(listener, form.toString().getBytes(StandardCharsets.US_ASCII));
  }

  private void progress(StatusListener2 listener)
  {
    if (listener != null) {
      listener.statusChanged(new StatusEvent(this, 17, ""));
    }
  }

  private BufferedReader reader() throws IOException
  {
    if (reader == null) {
      flush();
      InputStream in = connection.getInputStream();
      String type = connection.getContentType();
      String charset = "UTF-8";
      if (type != null && type.toLowerCase(Locale.ENGLISH).contains("charset=")) {
        charset = type.substring(type.toLowerCase(Locale.ENGLISH).indexOf("charset=") + 8).trim();
      }
      reader = new BufferedReader(new InputStreamReader(in, charset));
    }
    return reader;
  }

  /** The status line of the server's reply ("HTTP/1.1 200 OK"), or null. */
  public String readHeader() throws IOException
  {
    flush();
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).getResponseCode();
      responseRead = true;
    }
    return connection.getHeaderField(0);
  }

  /** Up to max characters of the body of the reply. */
  public String readBody(int max) throws IOException
  {
    char[] buf = new char[max];
    int n = 0;
    int r;
    while (n < max && (r = reader().read(buf, n, max - n)) > 0) {
      n += r;
    }
    return new String(buf, 0, n);
  }

  /** The connection of the upload. */
  public HttpURLConnection getConnection()
  {
    return (connection instanceof HttpURLConnection) ? (HttpURLConnection) connection : null;
  }

  public void flush() throws IOException
  {
    if (out != null) {
      out.flush();
    }
  }

  /** Ends the upload: the request and reply streams are closed. */
  public void close() throws IOException
  {
    try {
      if (out != null) {
        out.close();
      }
    } finally {
      if (reader != null) {
        reader.close();
      } else if (responseRead) {
        closeReply();
      }
    }
  }

  private void closeReply() throws IOException
  {
    HttpURLConnection http = (HttpURLConnection) connection;
    InputStream in = (http.getResponseCode() < 400) ? http.getInputStream() : http.getErrorStream();
    if (in != null) {
      in.close();
    }
  }

  /** Drops the connection. */
  public void abort() throws IOException
  {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * The status text of a reply: of a status line ("HTTP/1.1 200 OK") the code and message; of a
   * body, the value of its "status=" entry; "" when it has none.
   */
  public static String parseStatus(String response, String name, boolean trace)
  {
    if (response == null) {
      return "";
    }
    String status = "";
    String r = response.trim();
    if (r.toUpperCase(Locale.ENGLISH).startsWith("HTTP/")) {
      int space = r.indexOf(' ');
      status = (space < 0) ? "" : r.substring(space + 1).trim();
    } else {
      int idx = r.toLowerCase(Locale.ENGLISH).indexOf("status=");
      if (idx >= 0) {
        String rest = r.substring(idx + "status=".length());
        int end = rest.length();
        for (String stop : new String[] {"<", "&", "\r", "\n"}) {
          int i = rest.indexOf(stop);
          if (i >= 0 && i < end) {
            end = i;
          }
        }
        status = rest.substring(0, end).trim();
      }
    }
    if (trace) {
      jiLogManager.logText(name, "Status: " + status);
    }
    return status;
  }

  /** Whether a status text reports success: "OK" or a 2xx code. */
  public static boolean isOkStatus(String status)
  {
    if (status == null) {
      return false;
    }
    String s = status.trim().toUpperCase(Locale.ENGLISH);
    return s.startsWith("OK") || s.equals("<OK>") || (s.length() >= 3 && s.charAt(0) == '2'
        && Character.isDigit(s.charAt(1)) && Character.isDigit(s.charAt(2)));
  }

  /** Uploads a saved file to the URL by POST; true when the server answers with a 2xx code. */
  public static boolean sendDocument(String url, String file, String name, StatusListener2 listener, Object requester,
      Object document)
  {
    try {
      byte[] data = Files.readAllBytes(Paths.get(file));
      HttpUploader uploader = new HttpUploader(new URL(url), name, true, "application/octet-stream", data.length,
          null, false);
      try {
        uploader.send(listener, data);
        return isOkStatus(parseStatus(uploader.readHeader(), name, false));
      } finally {
        uploader.close();
      }
    } catch (Exception e) {
      jiLogManager.logText(name, "Upload of " + file + " failed: " + e);
      return false;
    }
  }
}
