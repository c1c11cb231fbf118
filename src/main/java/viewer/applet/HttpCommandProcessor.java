/*
 * Turns commands with code 174 into outgoing server events. Each such command's EventMessage
 * argument is appended to a Vector shared with a ServerEventSender, which runs on its own daemon
 * thread. That thread is created on first use and again whenever the previous one has ended, and
 * it takes command.data as a String. shutdown stops the thread and joins it.
 */
package viewer.applet;

import java.util.Vector;

import ui.awt.ThreadUtil;
import ui.awt.Worker;
import app.document.Command;
import app.net.ServerEventSender;
import ji.v1event.EventMessage;

import valritor.logging.jiLogManager;

public class HttpCommandProcessor extends CommandProcessor
{
   private ViewONE_AppletImpl applet = null;
   private Worker fireThread = null;
   private Vector events = new Vector();
   private ServerEventSender httpEvents;

   public HttpCommandProcessor(ViewONE_AppletImpl jiApplet, String jiLogName)
   {
      super(jiLogName);
      applet = jiApplet;
   }

   public void execute(Command command)
   {
      // Commands with any other code are ignored.
      switch (command.code)
      {
         case (174):
            addEvent(command);

            if (fireThread != null && fireThread.isAlive())
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
               {
                  jiLogManager.logText(logName, "Reusing existing jiFireHttpEventThread");
               }
            }
            else
            {
               if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
               {
                  jiLogManager.logText(logName, "Creating new jiFireHttpEventThread");
               }

               // The new sender is given the same events vector that addEvent fills.
               httpEvents = new ServerEventSender(events, applet, (String) command.data);
               fireThread = ThreadUtil.createDaemonThread(logName, httpEvents, true);
            }
      }
   }

   private void addEvent(Command command)
   {
      synchronized (events)
      {
         events.add((EventMessage) command.argument);
         // notifyAll on the vector wakes any thread waiting on it.
         events.notifyAll();
      }
   }

   public void shutdown()
   {
      if (fireThread != null)
      {
         try
         {
            httpEvents.shutdown();
            // join blocks until the sender thread ends, and the finally block clears fireThread
            // even if the wait is interrupted.
            fireThread.join();
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
         finally
         {
            fireThread = null;
         }
      }

      applet = null;
   }
}
