package ji.server.util.cl;

import javax.xml.transform.TransformerFactory;

/**
 * Finds the XSLT implementation, looked up through the given class loader (the caller's context
 * class loader when null).
 */
public class XMLTransformerFactory
{
	public static TransformerFactory getTransformerFactory(ClassLoader loader)
	{
		if (loader == null) {
			return TransformerFactory.newInstance();
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(loader);
		try {
			return TransformerFactory.newInstance();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
