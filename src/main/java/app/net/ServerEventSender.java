package app.net;

import java.util.Vector;

import viewer.applet.ViewONE_AppletImpl;
import app.util.ViewerUtil;
import ji.v1event.EventMessage;
import valritor.logging.jiLogManager;

/**
 * Sends queued events to the server handler one at a time, oldest first. The head event leaves the
 * queue only after a send succeeds or after RETRY_LIMIT failed attempts, so order is kept.
 */
public class ServerEventSender implements Runnable
{
	private ViewONE_AppletImpl applet = null;
	private String serverHandler;

	//The event queue. Accessing this needs to be thread safe (synchronized)
	private Vector eventQueue = null;//<EventMessage>

	/**
	 * Initialize a server side Event sender
	 */
	public ServerEventSender(Vector eventQ, ViewONE_AppletImpl newApplet, String serverSideHandler)
		{
		this.applet = newApplet;
		this.serverHandler = serverSideHandler;
		//keep a copy of the event queue reference
		setQueue(eventQ);
		}
	/**
	 * Set the EventQueue to store events to be transmitted
	 */
	private void setQueue(Vector queue)
		{
		eventQueue = queue;
		}
	/**
	 * take the next event that will be processed
	 * @return the first queued event, or null if the queue is empty
	 */
	private EventMessage peekEvent()
		{
		EventMessage eMessage = null;
		//If the queue holds an event
		if(isQueueEmpty() == false)
			{
			//peek the message on the top of the queue
			synchronized(eventQueue)
				{
				// Peek rather than remove, so an event whose send fails stays at the head for the
				// next attempt.
				eMessage = (EventMessage)eventQueue.firstElement();
				}
			}
		return eMessage;
		}
	/**
	 * Is the queue empty?
	 * @return true if the queue holds no events
	 */
	private boolean isQueueEmpty()
		{
		boolean isEmpty = true;
		synchronized(eventQueue)
			{
			isEmpty = eventQueue.isEmpty();
			}
		return isEmpty;
		}
	
	public void run()
		{
		//A reference to the server object.
			Object serverObj = null;
			EventMessage eMessage;
			int timesRetried = 0;
			// Four attempts in all with a two second pause between them. A failing event is
			// dropped after three pauses, about six seconds plus request time.
			final int RETRY_LIMIT = 4;
			final long SLEEP_TIME = 1*2000L;
			
			//Get the server resource.
			String serverLocator = new String(this.serverHandler);
			// Resolved once, before the loop; every request is built from this same object.
			serverObj = ViewerUtil.resolveUrl(applet.getCodeBase(), serverLocator, applet.getInstanceId());

		//Process until the viewer instance is terminated or the queue is shut down.
		while(!ViewerUtil.isTerminated(applet.getInstanceId()) && eventQueue != null)
			{
			//Get the next message. Threadsafe access.
			eMessage = peekEvent();
			//If the event was not empty/null then
			if(eMessage != null)
				{
				//construct a server compatible event
				
				if(jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS) == true)
				jiLogManager.logText(applet.getInstanceId(), 
					 "Current event: " + eMessage.getId() + ", attempt "+ (timesRetried+1));
				
				String argList = serverObj.toString();
				
				//add event ID
				argList += "id=" + eMessage.getId();
				//add event description
				argList += "&description=" + ViewerUtil.encodeSpaces(eMessage.getDescription(), applet.getInstanceId());
				
				if(jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS) == true)
				jiLogManager.logText(applet.getInstanceId(), "Server object = "+argList);
				//launch the command
				try
					{
				  //Send the event.
					if(trySendEvent(argList, eMessage) == true)
						{
						//Remove the sent event from the event queue.
						removeFirstEvent();
						//reset the event retry count
						timesRetried = 0;
						}
					else
						{
						//If we have retried the limit
						if(++timesRetried >= RETRY_LIMIT)
							{
							//Error - Logging that we have failed to send this command to the server
							jiLogManager.logText(applet.getInstanceId(), "Event ID " + eMessage.getId() + " has failed to send to serverEventHandler "+timesRetried+" times, and WILL NOT be retried.");
							//we have failed to send this event, remove this failed command
							removeFirstEvent();
							timesRetried = 0;
							}
						else
							{
							//sleep for a bit before trying again.
							try
							  {
							  // An interrupt only cuts the pause short; the retry still happens.
							  Thread.sleep(SLEEP_TIME);
							  }
							catch(InterruptedException e)
							  {
							  //Don't really care about this
							  e.printStackTrace();
							  }
							}
						}
					//If the eventQueue is empty then
					if(isQueueEmpty() == true)
						{
						//wait for another event notification to proceed.
						//still synchronized, use inside the synchronized object
						synchronized(eventQueue)
							{
							// wait() releases the queue lock. Only a notify on this same queue
							// object wakes the thread, so producers must notify after adding.
							if(eventQueue.isEmpty() == true)
								eventQueue.wait();
							}
						}
					}
				catch(Throwable t)
					{
					int xxxxxxxxxx=0;
					if(jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS) == true)
						jiLogManager.logText(applet.getInstanceId(), "Command ID " + eMessage.getId() + " failed to send");
					}
				//null the event
				eMessage = null;
				}
			}
		}
	
	/**
	 * Actually send a String formatted event to the user defined serverHandler.
	 */
	private boolean sendEvent(String argList, EventMessage event)
		throws Throwable
		{
		String solution = null;
		solution = ViewerUtil.fetchHttpText(argList, applet, null, 
				true, applet.getInstanceId(), true);
		// Any non-null response counts as delivered; its content is not inspected.
		//return whether a response was received
		return (solution != null);
		}
	/**
	 * Send an event, treating a thrown error as a failed attempt.
	 */
	private boolean trySendEvent(String argList, EventMessage event)
		{
		try
			{
			return sendEvent(argList, event);
			}
		catch(Throwable t)
			{
			if(jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS) == true)
				jiLogManager.logText(applet.getInstanceId(), "Command ID " + event.getId() + " failed to send");
			return false;
			}
		}
	/**
	 * Remove the first Event, thread safe.
	 */
	private void removeFirstEvent()
		{
		synchronized(eventQueue)
			{
			// remove(Object) drops the first equal element, which is the head itself.
			eventQueue.remove(eventQueue.firstElement());
			}
		}
	
	public void shutdown()
		{
		// Dropping the reference ends the run loop at its next check. Events still queued are
		// discarded unsent.
		synchronized(eventQueue)
			{
			eventQueue.clear();
			// Wakes the run loop if it waits for an event, so it sees the dropped queue.
			eventQueue.notifyAll();
			eventQueue = null;
			}
		}
	
	}
