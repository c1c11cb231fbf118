/*
 * Runs Command objects on a background daemon worker. Callers hand commands in through enqueue or
 * submit, and run() pulls them off a shared queue and passes each to the subclass's execute; the
 * loop exits only once a stop has been requested and the queue is empty. Immediate commands skip
 * the queue and run on the caller's thread. The queue's monitor guards the queue and carries
 * wake-ups to the worker, while this object's monitor guards stopped and finished and carries the
 * end-of-run signal that awaitCompletion waits for. Subclasses supply execute and shutdown, and
 * create builds one from a class token.
 */
package viewer.applet;

import ui.awt.AnnotationGroup;
import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.document.Command;
import app.document.ViewerSettings;
import app.util.PropertyAccess;

import valritor.logging.jiLogManager;

public abstract class CommandProcessor implements Runnable
{
   // this lock is held by run() while the command processor is running
   private Object lock = new Object();
   /**
    * Shared by all instances; it serialises calls to create.
    */
   private static Object classLock = new Object();

   protected String logName;
   /**
    * Pending commands in arrival order; the worker removes from index 0, so the list is first in,
    * first out. Every access goes through a synchronized block on this object.
    */
   private AnnotationGroup queue = new AnnotationGroup("jiDocument10", 1);
   private boolean stopped = false;
   /**
    * Starts true, so awaitCompletion returns at once if run() has never begun; run() clears it on
    * entry and sets it again on exit.
    */
   private boolean finished = true;
   protected boolean verbose = false;
   protected boolean processing = false;
   private Worker worker = null;
   /**
    * Set only while a command runs in javascriptTestAPI mode, so an immediate command can
    * interrupt a running one only in that mode.
    */
   private Command currentCommand = null;

   /**
    * Returns an HttpCommandProcessor, with args cast to ViewONE_AppletImpl, when given that class,
    * and null for any other class.
    */
   public static CommandProcessor create(Class processorClass, Object args, String logName)
   {
      CommandProcessor result = null;

      synchronized (classLock)
      {
         if (processorClass.equals(HttpCommandProcessor.class))
         {
            result = new HttpCommandProcessor((ViewONE_AppletImpl) args, logName);
         }
      }

      return result;
   }

   public CommandProcessor(String log)
   {
      logName = log;

      if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
      {
         jiLogManager.logText(logName, verbose + ": " + "Creating command processor");
      }

      // The worker is started here, in the superclass constructor, so run() can begin before a
      // subclass constructor has assigned its own fields.
      startWorker();
   }

   private void startWorker()
   {
      // Keeps the returned Worker so that enqueue can test isAlive and replace a dead worker.
      worker = ThreadUtil.createDaemonThread(logName, this, true);
   }

   /**
    * Clears the stop request and cancels every queued command, which readies the object for a
    * fresh worker; enqueue calls this just before starting one.
    */
   public void restart()
   {
      stopped = false;
      finished = true;

      cancelPending();
   }

   public void run()
   {
      synchronized (lock)
      {
         synchronized (this)
         {
            finished = false;
         }

         try
         {
            // canContinue is true only when the processor is stopped and the queue is empty, so
            // commands already queued when a stop arrives still run before the loop ends.
            while (!canContinue())
            {
               drainQueue();

               // The check and the wait happen under the same lock, so a notify from enqueue or
               // requestStop cannot slip in between them; the 5000 ms limit makes the loop recheck
               // anyway.
               synchronized (queue)
               {
                  if (queue.size() > 0)
                  {
                     drainQueue();
                  }

                  if (!(canContinue()))
                  {
                     queue.wait(5000);
                  }
               }
            }
         }
         catch (Throwable e)
         {
            // An exception escaping execute lands here and ends the loop; the finally block still
            // shuts down and signals waiters.
            jiLogManager.handleException(logName, e);
         }
         finally
         {
            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
               jiLogManager.logText(logName, "Command processor stopping");
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
            {
               jiLogManager.logText(logName, verbose + ": " + "Command processor stopping");
            }

            // Subclass cleanup runs before finished is set, so a thread released from
            // awaitCompletion sees shutdown already done.
            shutdown();

            synchronized (this)
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
               {
                  jiLogManager.logText(logName, verbose + ": " + "Command processor finished flag set");
               }

               finished = true;

               if (jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG))
               {
                  jiLogManager.logText(logName, verbose + ": " + "Notifying this");
               }
               // Wakes threads blocked in awaitCompletion.
               notifyAll();
            }

            this.stopped = true;
            lock.notifyAll();
         }
      }
   }

   public abstract void shutdown();

   private final boolean canContinue()
   {
      synchronized (queue)
      {
         if (isStopped())
         {
            if (queue.size() > 0)
            {
               return (false);
            }

            return (true);
         }

         return (false);
      }
   }

   /**
    * Removes the head command under the queue lock and then executes it, repeating until a pass
    * finds the queue empty.
    */
   private final void drainQueue()
   {
      Command c = null;

      do
      {
         c = null;

         synchronized (queue)
         {
            if (queue.size() > 0)
            {
               c = (Command)queue.get(0);
               queue.remove(0);
            }
         }

         try
         {
            // The property is read again for every command. On the default path, an exception from
            // execute leaves this method and ends run().
            if (!(PropertyAccess.getBooleanProperty(ViewerSettings.javascriptTestAPI, logName)))
            {
               if (c != null)
               {
                  execute(c);
               }
            }
            else if (c != null)
            {
               // In test-API mode each command runs under its own monitor and is marked complete
               // or failed; notifyAll then wakes any thread waiting on that command.
               synchronized (c)
               {
                  try
                  {
                     processing = true;
                     currentCommand = c;
                     execute(c);
                     currentCommand = null;
                     processing = false;

                     c.complete();
                  }
                  catch (Throwable e)
                  {
                     currentCommand = null;
                     processing = false;
                     c.fail(e);
                  }
                  c.notifyAll();
               }
            }
         }
         catch (Throwable t)
         {
            throw t;
         }

      }
      while (c != null);
   }

   public synchronized boolean isStopped()
   {
      return (stopped);
   }

   public void enqueue(Command command, boolean force)
   {
      int forceSync = 0;

      try
      {
         // A stopped processor cancels the command instead of queuing it. Any Throwable raised
         // later in this method also cancels a non-null command.
         if (isStopped())
         {
            if (command != null)
            {
               command.cancel();
            }
            return;
         }

         // An immediate command interrupts the running one, executes on the caller's thread and is
         // never queued.
         if (command.isImmediate())
         {
            if (currentCommand != null)
            {
               currentCommand.interrupt();
            }

            execute(command);
            forceSync = 1;
         }

         if (this.worker != null)
         {
            // A dead worker is replaced. restart cancels what was still queued, but the incoming
            // command is added after that and so survives.
            if (!(this.worker.isAlive()))
            {
               restart();
               startWorker();
            }
         }

         if (forceSync == 0)
         {
            synchronized (queue)
            {
               queue.add(command);
               // Wakes the worker if it is waiting in run().
               queue.notify();
            }
         }
      }
      catch (Throwable e)
      {
         if (command != null)
         {
            command.cancel();
         }
      }
   }

   public void submit(Command command)
   {
      enqueue(command, false);
   }

   public void requestStop()
   {
      synchronized (this)
      {
         if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
         {
            jiLogManager.logText(logName, "Command queue stop issued");
         }
         stopped = true;
      }

      // Notifying the queue wakes a waiting worker, so it sees the stop now instead of after up to
      // 5000 ms.
      synchronized (queue)
      {
         queue.notify();
      }
   }

   public void awaitCompletion()
   {
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
      {
         jiLogManager.logText(logName, "waiting for completion of command");
      }

      synchronized (this)
      {
         // Waits at most 120000 ms, two minutes, for run()'s final notifyAll, and returns after
         // that even if the worker is still busy.
         if (!finished)
         {
            try
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
               {
                  jiLogManager.logText(logName, "Now waiting on this for finish");
               }
               long maxWait = 120000;
               wait(maxWait);
               if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
               {
                  jiLogManager.logText(logName, "finished waiting");
               }
            }
            catch (InterruptedException e1)
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
               {
                  jiLogManager.logText(logName, "Couldn't wait for completion: interrupted");
               }
               jiLogManager.handleException(logName, e1);
            }
            catch (Throwable e)
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
               {
                  jiLogManager.logText(logName, "Couldn't wait for completion: exception");
               }
               jiLogManager.handleException(logName, e);
            }
         }
         else
         {
            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
               jiLogManager.logText(logName, "Already completed #2");
            }
         }
      }
   }

   /**
    * Cancels each queued command and then disposes the queue; any exception is ignored.
    */
   public final void cancelPending()
   {
      try
      {
         synchronized (queue)
         {
            for (int i = 0; i < queue.size(); ++i)
            {
               ((Command) queue.get(i)).cancel();
            }

            queue.dispose();
            queue.notify();
         }
      }
      catch (Exception e)
      {
      }
   }

   public abstract void execute(Command command);

   /**
    * With finish true the caller blocks as in awaitCompletion; with false it only signals the
    * stop.
    */
   public void stop(boolean finish)
   {
      requestStop();

      if (finish)
      {
         awaitCompletion();
      }
   }

   public void stopAndWait()
   {
      stop(true);
   }
}
