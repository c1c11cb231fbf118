/*
 * Runs a Runnable on a thread named from a shared sequence number, the runnable's class and a
 * given name, and exposes start and interrupt through Worker. Anything the runnable throws is
 * logged under the given name rather than propagated.
 */
package ui.awt;

import valritor.logging.jiLogManager;

/** Delegates  Thread with name */
public class NamedThread extends Thread implements Worker {

	private final int id;
	private final String name;
	private static int threadCount=0;
	
	public NamedThread( String name, Runnable r  ) {
		this(name, r, nextThreadCount());
	}

	private NamedThread( String name, Runnable r, int count ) {
		// For example, the third thread built for a runnable of class a.B named x gets the Thread
		// name "3 a.B x", while getName3 returns just "x".
		super(r, count+" "+r.getClass().getName()+" "+name); 
		this.name=name;
		this.id  = count;
	}

	private static synchronized int nextThreadCount() {
		return ++threadCount;
	}

	public void run() {
		try {
			java.lang.Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		}
		catch(Exception jg) {
			jiLogManager.logText( this.name, "Could not set context classloader due to the following: "+jg.toString());
		}
		try {
			super.run(); 
		}	catch( Throwable m_error ) {
				jiLogManager.logText( this.name, "Thread failed: "+this.getName());
				jiLogManager.handleException( this.name, m_error );
		}
	}
	
	/** Name given at construction */
	public String getName3() {
		return name;
	}
	
	/** Interrupts the thread. */
	public void shutdown() {
		interrupt();
	}

	public void startWorker() {
		this.start();
	}
	
	
}
