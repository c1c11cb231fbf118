package app.util;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valritor.logging.jiLogManager;

/**
 * Waits for the event queue to drain: for the event thread to have run everything queued before
 * the call.
 */
public final class QueueUtil
{
  private QueueUtil()
  {
  }

  /**
   * Waits up to the given time for the event thread to reach an empty task queued now; true when
   * it did (at once when called on the event thread, which cannot wait for itself).
   */
  public static boolean waitFor(long millis, String name)
  {
    if (EventQueue.isDispatchThread()) {
      return true;
    }
    final CountDownLatch reached = new CountDownLatch(1);
    EventQueue.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        reached.countDown();
      }
    });
    try {
      return reached.await(millis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      jiLogManager.logText(name, "Interrupted while waiting for the event queue");
      return false;
    }
  }

  public static boolean waitForQueue(long millis, String name)
  {
    return waitFor(millis, name);
  }
}
