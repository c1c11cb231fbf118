package ji.v1event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The timer that reports a status once its deadline has passed. */
class StatusTimerTest
{
  /** A listener that fails on the report is still called only once. */
  @Test
  void reportsOnceWhenTheListenerThrows() throws Exception
  {
    AtomicInteger calls = new AtomicInteger();
    new StatusTimer("statustimer", se -> {
      calls.incrementAndGet();
      throw new IllegalStateException("listener failed");
    }, 7, 0, true);
    Thread.sleep(500);
    assertEquals(1, calls.get());
  }
}
