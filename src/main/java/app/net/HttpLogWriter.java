package app.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogWriter;

/**
 * The log writer of the logHandler parameter: each log line of the viewer is posted to the URL
 * (a form with the line as "log"), one request a line from a thread of its own, and is handed on
 * to the writer it replaced (else printed, as the log manager does without a writer). The lines
 * the posting thread logs itself are not posted.
 */
public class HttpLogWriter implements jiLogWriter, Runnable
{
  private final URL url;
  private final jiLogWriter previous;
  private final String logName;
  private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
  private final Thread sender;

  public HttpLogWriter(URL url, jiLogWriter previous, String logName)
  {
    this.url = url;
    this.previous = previous;
    this.logName = logName;
    sender = new Thread(this, "logHandler " + logName);
    sender.setDaemon(true);
    sender.start();
  }

  @Override
  public boolean createFormattedMessage()
  {
    return previous != null && previous.createFormattedMessage();
  }

  @Override
  public void logText(String text)
  {
    if (Thread.currentThread() != sender) {
      lines.offer(text);
    }
    if (previous != null) {
      previous.logText(text);
    } else {
      System.out.println(text);
    }
  }

  @Override
  public void logStackTrace(Throwable t)
  {
    if (Thread.currentThread() != sender) {
      lines.offer(String.valueOf(t));
    }
    if (previous != null) {
      previous.logStackTrace(t);
    } else {
      t.printStackTrace();
    }
  }

  /** Posts the lines as they come. */
  @Override
  public void run()
  {
    while (true) {
      try {
        String line = lines.take();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        HttpRequestHelper.postForm(connection, new String[][] { { "log", line } }, logName);
        connection.getResponseCode();
        connection.disconnect();
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        jiLogManager.handleException(logName, e);
      }
    }
  }
}
