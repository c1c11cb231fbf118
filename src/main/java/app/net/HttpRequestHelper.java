/*
 * Builds and sends HTTP requests. setXmlHeaders and setRequestHeaders stack the common headers
 * onto a connection: the client version, optional gzip encoding, content type, cookies, session
 * headers and the codebase header. postMap flattens a multi-value map into name/value rows, and
 * postForm URL-encodes those rows and writes them as a form POST body. Every header must be set
 * before postForm calls connect(). isNoCache reads the caching headers of a response.
 */
package app.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import ji.net.cookie.CookieHeaders;
import ji.res.ResourceAccess;
import app.util.MultiValueMap2;
import app.util.ViewerUtil;
import valritor.logging.jiLogManager;

/**
 * Utility functions for HTTP protocol
 */
public class HttpRequestHelper {

  /** Sets the X-Client-Version HTTP request property. */
  public static final void setClientVersionHeader(URLConnection urlConnection, String logTag) {
    // The version text comes from logTag and the server-mode flag, and it is logged only while net
    // tracing is on.
    String clientVer1587 = ResourceAccess.describe(logTag, ViewerUtil.isServerMode());
    if (jiLogManager.isTraceNet()) {
      jiLogManager.logText(logTag, System.currentTimeMillis()
          + "> Net: Setting "
          + "X-Client-Version" + ": "
          + clientVer1587);
    }
    urlConnection.setRequestProperty("X-Client-Version",
        clientVer1587);
  }

  /**
   * Gzip is fixed off, so no Content-Encoding header is sent, and the content type is text/xml.
   */
  public static final void setXmlHeaders(URLConnection urlConnection, String logTag) {
    boolean isGzipEnabled = false;
    String contentType = "text/xml";
    setRequestHeaders(urlConnection, isGzipEnabled , contentType, logTag);
  }

  /**
   * Sets the common request headers.
   */
  public static final void setRequestHeaders(URLConnection urlConnection, boolean isGzipEnabled,
      String contentType, String logTag) {
    // Headers are added in this order: client version, Content-Encoding only when gzip is enabled,
    // Content-Type only when it is not empty, then cookies, session headers and the codebase
    // header.
    setClientVersionHeader(urlConnection, logTag);
    if (isGzipEnabled) {
      urlConnection.setRequestProperty("Content-Encoding", "gzip");
    }
    if (!ViewerUtil.isEmpty(contentType)) {
      urlConnection.setRequestProperty("Content-Type", contentType);
    }
    CookieHeaders.addCookies(urlConnection, logTag);
    CookieHeaders.addSessionHeaders(urlConnection, logTag);
    ViewerUtil.setClientCodebaseHeader(urlConnection, logTag);
  }
  

  /**
   * Converts the given <code>map</code> to name/value pairs and posts them to the given <code>connection</code>.
   */
  public static final void postMap(HttpURLConnection connection,
      MultiValueMap2 map, String logTag)
      throws IOException {
    int nrops;
    
    // Each value becomes one row, so the array is sized by the total value count. For example
    // {a:[1,2], b:[3]} gives three rows: a=1, a=2, b=3.
    nrops = map.countValues();
    String tagValues[][] = new String[map.countValues()][2];
    int j = 0;
    for (Iterator i = map.keySet().iterator(); i.hasNext() && j < nrops;) {
      String key = (String) i.next();
      String names[] = map.getStrings(key);
      for (int k = 0; k < names.length; k++) {
        // A null value becomes an empty string, so it is posted as "name=" with nothing after the
        // equals sign.
        if (names[k] == null) {
          names[k] = "";
        }
        tagValues[j][0] = key;
        tagValues[j][1] = names[k];
        j++;
      }
    }
    postForm(connection, tagValues, logTag);
  }


  /**
   * Sends <code>opt2Array</code> to the given <code>connection</code>
   */
  public static final void postForm(HttpURLConnection connection,
      String opt2Array[][], String logTag)  throws IOException {
    StringBuffer formData;
    BufferedOutputStream outputStream;
    outputStream = null;
    try {
      formData = new StringBuffer();
      byte[] content = null;
      if (opt2Array != null) {
        for (int i = 0; i < opt2Array.length; i++) {
          // Only values are UTF-8 URL-encoded, and names are appended as they are. Pairs are
          // joined by '&' with none after the last. For example [["q","a b"],["n","1"]] gives
          // "q=a+b&n=1".
          formData.append(opt2Array[i][0]).append("=").append(URLEncoder.encode(opt2Array[i][1], "UTF-8"));
          if (i + 1 != opt2Array.length) {
            formData.append("&");
          }
        }
        // Content-Length is taken from this same byte array, so the header matches the bytes
        // written below.
        content = formData.toString().getBytes();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length",
            "" + content.length);
      } else {
        // With no rows, the request method and output flags are left unchanged, and only a zero
        // Content-Length is set before connecting.
        connection.setRequestProperty("Content-Length",  "0");
      }
      connection.connect();
      if (content != null) {
        outputStream = new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(content);
      }
    } finally {
      // Flushing in finally pushes buffered bytes even when the write threw. A flush failure is
      // only logged, so it cannot replace an earlier exception.
      if (outputStream != null) {
        try {
          outputStream.flush();
        } catch (Exception e2) {
          jiLogManager.handleException(logTag, e2);
        }
      }
    }
  }

  public static final boolean isNoCache(HttpURLConnection connection) {
    boolean isNoCache = false;
    String coh = connection.getHeaderField("Cache-Control");
    if (coh != null && coh.toLowerCase(Locale.ENGLISH).indexOf("no-cache") > -1) {
      isNoCache = true;
    } else {
      coh = connection.getHeaderField("Pragma");
      if (coh != null && coh.toLowerCase(Locale.ENGLISH).indexOf("no-cache") > -1) {
        isNoCache = true;
      }
    }
    return isNoCache;
  }
}
