package valritor.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valritor.logging.jiLogManager;
import valritor.util.StringUtil;

/**
 * Base class loader that loads classes and resources from cached jars.
 * Platform packages such as java. and javax. are loaded parent-first so
 * that client jars never supply system classes.
 */
public abstract class JarClassLoaderBase 
	extends
		URLClassLoader 
	implements
		ClassLoaderPolicy,
		JarURLStreamHandler.DebugLogger {
	
	/** Registered library definitions */
	static final protected HashMap<String, LibraryDescriptor> classRegistry =
		new HashMap<String, LibraryDescriptor>();
	/**
	 * A name matching one of these prefixes makes isParentFirst return false, and this list is
	 * checked before the parent-first list, so a match here overrides java., javax. and the other
	 * defaults.
	 */
	private List<String> 	parentFirstPackages = new ArrayList<String>();
	private List<String> 	customFirstPackages = new ArrayList<String>();
	private List<String> 	parentOnlyPackages 	= new ArrayList<String>();
	private boolean 		searchParentForResources 	  = false;
	private boolean			parallelFetch				  = false;
	
	/** Registry shared between loader instances */
	public static JarRegistry sharedRegistry = null;
	
	
	/** Debugging flag - logs the protection domain while the classloader is initing */
	static boolean debugInit = false;
	
	/**
	 * Once set, this fetcher handles the debug and trace switches and all log output instead of
	 * the log manager.
	 */
	private ArchiveSource jarFetcher;
	
	private boolean allowUnsigned;
	
	/** Name of the classloader */
	private String loaderName;
	
	/**
	 * Always false for this loader and its subclasses, because the method is final.
	 */
	public final boolean isUnsecured() {
		return false;
	}
	
	public void addCustomFirstPackage(String prefix) {
		this.customFirstPackages.add(prefix);
	}
	
	public void addParentOnlyPackage(String prefix) {
		this.parentOnlyPackages.add(prefix);
	}
	
	public void setSearchParentResources(boolean search) {
		this.searchParentForResources=search;
	}
	
	public void setParallelFetch(boolean flag) {
		this.parallelFetch=flag;
	}
	
	/**
	 * With a fetcher present the fetcher decides. Otherwise log manager trace flag 47 is used.
	 */
	public final boolean isTraceLoad() {
		if (jarFetcher!=null) {
			return jarFetcher.isReady();
		} else {
			return jiLogManager.isTrace(jiLogManager.TRACE_CLASSLOADER);
		}
	}
	
	@Override
	public final boolean isDebugEnabled() {
		if (jarFetcher!=null) {
			return jarFetcher.isValid();
		} else {
			return jiLogManager.isTrace(jiLogManager.TRACE_CLASSLOADER_EX);
		}
	}
	
	private final boolean isTraceRelease() {
		return jiLogManager.isTrace(jiLogManager.TRACE_PRO);
	}
	
	
	@Override
	public void logDebug(String message) {
		if (jarFetcher != null) {
			jarFetcher.logInfo(message);
		} else {
			jiLogManager.logText("CL", message );
		}
	}
	
	/**
	 * Without a fetcher, the message is logged first and the throwable is then passed to the log
	 * manager.
	 */
	public void logError(String message, Throwable t) {
		if (jarFetcher != null) {
			jarFetcher.logError(message, t);
		} else {
			logDebug(message);
			jiLogManager.handleException("CL", t);
		}
	}
	
	/**
	 * Tells cached signed jarfiles that have been idle for more than ten
	 * seconds to release the memory they hold. A jar whose reset fails is
	 * dropped from the cache.
	 * 
	 * @return true if a signed jarfile was accessed recently.
	 */
	public boolean releaseIdleJars() {
		// Only signed jars count. Unsigned jars are never reset here and never set the result.
		boolean recentUse = false;
		Iterator i = jarCache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			URL       url   = (URL)entry.getKey();
			JarSource jar   = (JarSource)entry.getValue();
			if (jar!=null && jar.isSigned()) {
				// Idle time in milliseconds. The limit 10*1000 is ten seconds, so a jar last read
				// 12000 ms ago is reset and one read 4000 ms ago sets recentUse.
				long lastRef = System.currentTimeMillis()-jar.getLastAccessTime();
				if (lastRef>10*1000) {
					try {
						if (isTraceRelease()) {
							logDebug("Releasing memory for " + jar.toString());
						}
						jar.reset();
					} catch (IOException ex) {
						// Removing through the iterator is allowed on a ConcurrentHashMap view. A
						// jar that cannot be reset is dropped, so a later search opens it again.
						i.remove();
					}
				} else {
					recentUse=true;
				}
			}
		}
		return recentUse;
	}

	/**
	 * Static and synchronized, so it is serialized with get/setSharedRegistry. The field is
	 * cleared only after release() returns normally. If release throws, the registry stays set and
	 * the error is only printed.
	 */
	public static synchronized void releaseSharedLoader() {
		try {
			if (sharedRegistry!=null) {
				sharedRegistry.release();
				sharedRegistry = null;
			}
		} catch (Throwable t) {
			System.out.println("Problem removing previous version from memory: "
					+ t.getMessage());
		}
	}
	
	public void shutdown() {
		// release idle jars and all releasables first
		this.releaseIdleJars();
		this.clearReleasables();
		
		// make sure that all jars are closed and removed from the cache
		Iterator i = jarCache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			JarSource jar   = (JarSource)entry.getValue();
			if (jar!=null) {
				if (isTraceRelease()) {
					logDebug("Closing jar: " + jar.toString());
				}
				jar.close();
			}
			// Entries are removed even when the value is null, so nothing survives shutdown.
			i.remove();
		}
		if (isTraceRelease()) {
			logDebug("jcl shutdown");
		}
	}
	
	/**
	 * The ignore list that was passed when lastJarUrl was opened. findUrl reuses it when it
	 * searches that jar again.
	 */
	protected List<String> jarSearchPath = null;
	
	protected URL lastJarUrl;
	
	
	/**
	 * Searches the most recently opened jar first, then all jars
	 * without download and finally all jars with download.
	 * 
	 * @param name  the object name to find
	 * @return the url to the object
	 */
	protected URL findUrl(String name) throws IOException {
		URL objectUrl = null;
		// Searching the most recently opened jar first avoids scanning every URL for classes that
		// come from the same jar. The two full passes try local files before downloading.
		if (this.lastJarUrl!=null) {
			objectUrl = searchJar(name,false,this.lastJarUrl,jarSearchPath);
		}
		if (objectUrl==null) {
			objectUrl = searchAllJars(name,false);
			if (objectUrl==null) {
				objectUrl = searchAllJars(name,true);
			}
		}
		return objectUrl;
	}
	/**  Opened jars linked to the jar URL */
	ConcurrentMap<URL, JarSource> jarCache = new ConcurrentHashMap();
	ConcurrentMap<String, Releasable> releasables = new ConcurrentHashMap();

	public Releasable getReleasable(Object key) {
		return this.releasables.get(key);
	}

	public void putReleasable(String key, Releasable releaser) {
		this.releasables.put(key, releaser);
	}

	public void clearReleasables() {
		// Each releaser runs before its entry is removed. If release() throws, the loop stops and
		// the remaining entries stay registered.
		Iterator i = this.releasables.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			Releasable releaser = (Releasable)entry.getValue();
			releaser.release();
			i.remove();
		}
	}

	public interface Releasable {
		void release();
	}

	JarRegistry ownerRegistry;
	public void setOwnerRegistry(JarRegistry registry) {
		this.ownerRegistry=registry;
	}
	public JarRegistry getOwnerRegistry() {
		return this.ownerRegistry;
	}
	
	
	private boolean skipVerification = false;
	
	ProtectionDomain protectionDomain = null;
	
	protected JarClassLoaderBase(Class initiatingClass,
							  	 URL[] urls,
							  	 ClassLoader parent,
							  	 boolean skipVerification,
							  	 ArchiveSource jarFetcher,
							  	 String loaderName,
							  	 boolean allowUnsigned) {
		super(urls,parent);
		
		// These fields must be assigned before the trace checks below, because isTraceLoad and
		// logDebug read jarFetcher.
		this.jarFetcher=jarFetcher;
		this.allowUnsigned=allowUnsigned;
		this.loaderName=loaderName;
		
		String myLoaderName = this.toString();
		
		if (isTraceLoad()) {
			try {
				if (parent!=null) {
					logDebug("Parent Classloader:      "
								+ parent.getClass().getName());
				}
				logDebug("System classloader:         "
							+ getSystemClassLoader().getClass().getName());
				logDebug("Thread Context classloader: "
							+ Thread.currentThread()
							.getContextClassLoader()
							.getClass().getName());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		 
		// The trailing dots keep the match to whole package names. For example, "java." does not
		// match "javax.swing.X", which is why "javax." is listed separately.
		this.skipVerification=skipVerification;
		this.parentFirstPackages.add("com.sun.");
		this.parentFirstPackages.add("java.");
		this.parentFirstPackages.add("javax.");
		this.parentFirstPackages.add("sun.");
		this.parentFirstPackages.add("netscape.");
		this.parentFirstPackages.add("org.w3c.");
		this.parentFirstPackages.add("org.xml.");
		this.parentFirstPackages.add("org.omg.");

		if (urls!=null) {
			if (isTraceLoad()) {
				if (urls!=null) {
					for (int i=0; i<urls.length; i++) {
						logDebug(myLoaderName + ": ClassLoader URL[" 
									+ i + "] = " + urls[i]);
					}
				}
			}
		}

		// Every class this loader defines gets the protection domain of initiatingClass. A null
		// initiatingClass fails here.
		this.protectionDomain = initiatingClass.getProtectionDomain();
		if (debugInit) {
			logDebug(myLoaderName + ": "
						+ "Init protectionDomain " + protectionDomain);
		}
	}
	
	@Override
	public Class loadClass(String className) throws ClassNotFoundException {
		return (loadClass(className, false));
	}
	
	/**
	 * Synchronized on the loader, so two threads cannot define the same class at once. An already
	 * loaded class is returned before any policy is applied.
	 */
	@Override
	protected synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException {
		
		// we have found a class that is already loaded, return it.
		Class c = findLoadedClass(name);
		if (c != null) {
			return c;
		}

		// determine which loading policy applies and load from the parent or custom
		// space in that order.
		if (isParentFirst(name)) {
			try {
				c = findParentClass(name);
				if (isTraceLoad()) {
					logDebug("Class " + name + " loaded from parent loader (first)");
				}
			} catch (ClassNotFoundException e1) {
				if (isDebugEnabled())
					logDebug("Attempting to load Class " + name + " custom loader (first)");
				try {
					c = findClass(name);
				} catch (ClassNotFoundException ex) {
					if (isTraceLoad()) {
						logDebug("Could not find class " + name + " in parent or custom classloader: " + ex.toString());
					}
					throw ex;
				}
				if (isTraceLoad()) {
					logDebug("Class " + name + " loaded from custom loader (first)");
				}
			}
		} else {
			// Names that are not parent-first are looked up in the loader's own jars first, and
			// the parent is only a fallback.
			try {
				c = findClass(name);
				if (isTraceLoad()) {
					logDebug("Class " + name + " loaded from custom loader");
				}
			} catch (ClassNotFoundException e1) {
				if (this.rethrowCustomErrors) {
					throw e1;
				}
				if (isDebugEnabled()) {
					logDebug("Attempting to load Class " + name + " from parent loader");
				}
				try {
					c = findParentClass(name);
				} catch (ClassNotFoundException ex) {
					if (isTraceLoad()) {
						logDebug("Could not find class " + name + " in custom classloader or parent: " + ex.toString());
					}
					throw ex;
				}
				if (isTraceLoad()) {
					logDebug("Class " + name + " loaded from parent loader");
				}
			}
		}

		if (resolve) {
			resolveClass(c);
		}
		
		return c;
	}
	
	/**
	 * Order matters: parentOnlyPackages returns false first, then parentFirstPackages and
	 * customFirstPackages both return true. A name matching no prefix is not parent-first.
	 */
	private boolean isParentFirst(String className) {
		int j;
		for (j=0; j<parentOnlyPackages.size(); j++) {
			String testPkg = parentOnlyPackages.get(j);
			if (className.startsWith(testPkg)) {
				return false;
			}
		}
		
		for (j=0; j<parentFirstPackages.size(); j++) {
			String testPkg = parentFirstPackages.get(j);
			if (className.startsWith(testPkg)) {
				return true;
			}
		}
		
		for (j=0; j<customFirstPackages.size(); j++) {
			String testPkg = customFirstPackages.get(j);
			if (className.startsWith(testPkg)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads a class through the parent loader, or through the system
	 * loader if there is no parent.
	 * 
	 * @param className  specifies the class to search for
	 * 
	 * @return  a Class object that was found by the parent loader
	 */
	protected Class findParentClass(String className) throws ClassNotFoundException {
		// When there is no parent, the system class loader takes its place.
		return getParent()==null? findSystemClass(className):
				getParent().loadClass(className);
	}
	
	/**
	 * Adds support for finding resources in the classloader jars.
	 * Parent-first names are looked up through the parent before the jars.
	 * 
	 * @param name  specifies the jar object to find
	 * 
	 * @return  the URL of the object, if found
	 */
	@Override
	public URL getResource(String name) {
		URL resource = null;
		// For parent-first names, super.getResource asks the parent before this loader's
		// findResource. For all other names, the own jars come first, then the URLClassLoader
		// search over the constructor URLs.
		if (isParentFirst(name)) {
			resource = super.getResource(name);
			if (resource==null) {
				resource = findResource(name);
			}
		} else {
			resource = findResource(name);
			if (resource==null) {
				resource = super.findResource(name);
			}
		}
		return resource;
	}
	
	/**
	 * findClass() is invoked by parent java.lang.ClassLoader 
	 * (if class is not found in parent)
	 */
	@Override
	public Class findClass(String name) throws ClassNotFoundException {
		Class newClass = null;
		byte[] clasBytes = loadClassBytes(name);
		if (clasBytes!=null) {
			if (isDebugEnabled()) {
				logDebug(this + ": findClass2 " + name);
			}
			try {
				// package must be defined first
				int classPos = name.lastIndexOf('.');
				if (classPos>-1) {
					String packageName = name.substring(0,classPos);
					if (getPackage(packageName)==null) {
						definePackage(packageName, null, null, null, null, null,null,null);
					}
				}
				newClass = defineClass(name, clasBytes,0, clasBytes.length,
							this.protectionDomain);
			} catch (Throwable t) {
				logError("Could not load class " + name, t); 
				throw new ClassNotFoundException("Could not load class " + name, t);
			}
		} else {
			if (isDebugEnabled()) {
				logDebug(name + " not found in custom space");
			}
		}
		return newClass;
	}
	
	private boolean rethrowCustomErrors = false;
	
	/**
	 * Looks up an object in our own jars. Class names get ".class" appended,
	 * resource names are used as given. If nothing is found and searching
	 * the parent is enabled, the parent classloader is asked as well.
	 */
	private URL lookupUrl(String objectName, boolean isResourceBundle)
		throws IOException {
		if (this.isDebugEnabled()) {
			logDebug("Looking for: " + objectName + ", isResource = " 
					+ isResourceBundle);
		}
		URL objectUrl = null;
		String objectNameWithExt = objectName;
		// Class names become jar paths. For example, "a.b.C" becomes "a/b/C.class". Resource names
		// are used as given.
		if (!isResourceBundle) {
			objectNameWithExt =  StringUtil
					.replaceIgnoreCase
					(objectNameWithExt, ".", "/") 
					+ ".class";
		}
		
		// remove any leading slash because we always search from the root
		if (objectNameWithExt.startsWith("/")) {
			// For example, "/conf/x.properties" becomes "conf/x.properties".
			objectNameWithExt = objectNameWithExt.substring(1);
		}
		
		objectUrl = this.findUrl(objectNameWithExt);
		
		if (objectUrl==null && this.searchParentForResources) {
			ClassLoader parent = getParent();
			if (isDebugEnabled()) {
				if (parent==null) {
					logDebug("Parent Class loader is null so cannot get byte data from it");
				} else {
					logDebug("Getting objects " + objectNameWithExt + " bytes from parent classloader");
				}
			}
			if (parent!=null) {
				objectUrl = getParent().getResource(objectNameWithExt);
			}
		}
		
		// Applies to URLs from the own jars and from the parent. Discarding them makes the caller
		// behave as if nothing was found.
		if (objectUrl!=null && "bundleresource".equals(objectUrl.getProtocol())) {
			if (isDebugEnabled()) {
				logDebug("Ignoring bundleresource to allow parent classloader to load the class.");
			}
			objectUrl = null;
		}
		
		if (isDebugEnabled()) {
			if (objectUrl!=null) {
				logDebug("Found object " + objectNameWithExt + " - url: " 
							+ objectUrl.toExternalForm());
			} else {
				logDebug("Can't find object: " + objectNameWithExt);
			}
		}
		return objectUrl;
	}
	
	private URL getResourceUrl(String objectName)
			throws IOException {
		URL objectUrl = lookupUrl(objectName, true);
		// Turns a miss into an IOException, which findResource converts back into null.
		if (objectUrl==null) {
			throw new IOException("Unable to find resource " + objectName);
		} else {
			return objectUrl;
		}
	}
	
	/**
	 * Obtains a jar file through the archive fetcher, downloading it
	 * if necessary.
	 * 
	 * @param jarUrl
	 * @param flushCache
	 */
	private File downloadJar(URL jarUrl, boolean flushCache) throws IOException {
		if (jarFetcher!=null) {
			return jarFetcher.findFile(jarUrl, flushCache);
		}
		throw new IOException("No fetcher available for jar download");
	}
	
	/**
	 * Obtains a jar file through the archive fetcher without downloading it.
	 * 
	 * @param jarUrl
	 */
	protected File getJarFile(URL jarUrl) {
		if (jarFetcher!=null) {
			try {
				return jarFetcher.getFile(jarUrl);
			} catch (IOException ioex) {
				logError("Unable to get JAR", ioex);
			}
		} else {
			if(isTraceLoad()) {
				logDebug("No fetcher available for jar retrieval");
			}
		}
		return null;
	}
	
	protected URL searchAllJars(String objectName, boolean downloadJar) throws IOException {
		return searchJarList(objectName,downloadJar,null);
	}
	
	/**
	 * Searches all known jars paths for an object
	 * 
	 * @param objectName name of object to find
	 * @param exclude    jar to exclude from search (optional)
	 * 
	 * @return the URL to the object, if found
	 */
	protected URL searchJarList(String objectName,
								boolean 
								downloadJar,
								URL exclude) throws IOException {
		URL objectUrl = null;
		
		// Jars are searched in getURLs() order, and the loop stops at the first hit.
		URL[] urls = getURLs();
		if (urls!=null && urls.length>0) {
			if (isDebugEnabled()) {
				StringBuffer urlList = new StringBuffer();
				String sep = "";
				for (int i=0; i<urls.length; i++) {
					urlList.append(sep).append(urls[i].toExternalForm());
					sep = ", ";
				}
				if (isDebugEnabled()) {
					logDebug("Searching jars " + urlList.toString() +
								 " with download: "
								 + downloadJar);
				}
			}
			// for each jar we have classloader access to, try to find the object
			for(int i = 0; i < urls.length && objectUrl == null; i++) {
				if (exclude==null || !urls[i].equals(exclude)) {
					objectUrl = searchJar(objectName,downloadJar,urls[i],null);
				}
			}
		} else {
			if (isDebugEnabled()) {
				logDebug("No downloadable jars to search.");
			}
		}
		if (objectUrl==null && isDebugEnabled()) {
			logDebug("Unable to find (with ignore) " + objectName + " in jars - with download: " + downloadJar);
		}
		return objectUrl;
	}

	/**
	 * Searches for a particular object within the specified jar only
	 * 
	 * @param objectName  name of the object to find
	 * @param downloadJar if true, the jar is downloaded from network
	 * @param jarUrl  the jar to search (only)
	 * @param ignoreJarEntries  entries passed to the opened jar
	 * 
	 * @return the URL of the object
	 */
	protected URL searchJar(String objectName, 
							boolean downloadJar, 
							URL jarUrl,
							List<String> ignoreJarEntries) throws IOException {
		if (jarUrl==null) {
			return null;
		}
		// A cached entry is searched directly, with no fetch or open.
		JarSource entry = this.jarCache.get(jarUrl);
		// see if the jar has been loaded and is cached
		if (entry == null) {
			if(isTraceLoad()) {
				logDebug("Opening JAR: " + jarUrl);
			}
			long loadTime = System.currentTimeMillis();
			File localJarFile = null;
			if (downloadJar) {
				// jar must be present locally to work with it so try to obtain
				try {
					if(isTraceLoad()) {
						logDebug("Fetching jar (download): " + jarUrl);
					}
					localJarFile = downloadJar(jarUrl, false);
					if (localJarFile == null) {
						if(isTraceLoad()) {
							logDebug("Unable to fetch jar: " 
										+ jarUrl);
						}
					}
				} catch (IOException ioex) {
					if(isTraceLoad()) {
						logDebug("Couldn't download jar " + jarUrl);
					}
					throw ioex;
				}
			} else {
				if(isTraceLoad()) {
					logDebug("Getting jar (no download): "  + jarUrl);
				}
				localJarFile = getJarFile(jarUrl);
				if (localJarFile == null) {
					if(isTraceLoad()) {
						logDebug("Unable to get jar (no download): " 
									+ jarUrl);
					}
				}
			}
			long openTime = System.currentTimeMillis() - loadTime;
			if (localJarFile == null) {
				return null;
			}
			if(isTraceLoad()) {
				logDebug("Fetch of " + localJarFile.getName() + " took " 
							 + openTime + " ms");
			}
			String fileName = localJarFile.getName();
			if(isTraceLoad()) {
				logDebug("Searching " + fileName + " for " + objectName);
			}
			// Up to three attempts. After each failure, the partly opened entry is closed and the
			// jar is downloaded again with flushCache set, so the next attempt reads a fresh copy.
			// A failed download ends the search with an IOException.
			for (int i=0; i<3; i++) {
				try {
					if (jarFetcher==null) {
						if(isTraceLoad()) {
							logDebug("No fetcher available to search");
						}
						break;
					}
					// parallelFetch selects the entry type and also enables nested searching on
					// it.
					if(parallelFetch) {
						entry = new JarArchive(jarFetcher.getName(),
								this.skipVerification,this);
					} else {
						entry = new JarResourceSource(this,allowUnsigned,ignoreJarEntries);
					}
					openTime = System.currentTimeMillis();
					entry.setSearchNested(parallelFetch);
					entry.open(localJarFile);
					// The cache, lastJarUrl and jarSearchPath are updated only after open()
					// succeeds.
					this.jarCache.put(jarUrl, entry);
					this.lastJarUrl = jarUrl;
					jarSearchPath = ignoreJarEntries;
					break;
				} catch (Throwable t) {
					if (entry != null) {
						entry.close();
						entry = null;
					}
					try {
						// retry with a freshly downloaded copy of the jar
						localJarFile = downloadJar(jarUrl, true);
					} catch (IOException ioex) {
						if(isTraceLoad()) {
							logDebug("Couldn't download jar " + jarUrl);
						}
						throw ioex;
					}
				}
			}
		}
		if (entry != null) {
			return entry.findResource(objectName);
		} else {
			if(isTraceLoad()) {
				logDebug("Could not locate " + objectName + " in the JAR " + jarUrl.getPath());
			}
		}
		return null;
	}
	
	/** Obtain bytes of a particular object within the jar */
	public byte[] readResourceBytes(String objectName, boolean useIgnore) throws IOException {
		// useIgnore is passed as isResourceBundle. True uses the name as given, and false treats
		// it as a class name.
		URL objectUrl = lookupUrl(objectName, useIgnore);
		if (objectUrl!=null) {
			InputStream is = objectUrl.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The whole object is read into memory in 8192-byte chunks until end of stream.
				byte[] buf = new byte[8192];
				int len;
				while ((len=is.read(buf))>-1) {
					baos.write(buf,0,len);
				}
			} finally {
				baos.close();
				is.close();
			}
			return baos.toByteArray();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Finds a resource in the classloader jars (and in the parent, if
	 * searching the parent is enabled).
	 */
	@Override
	public URL findResource(String name) {
		// Never throws for a missing resource and returns null instead, as ClassLoader callers
		// expect.
		try {
			URL objectUrl = getResourceUrl(name);
			if (isTraceLoad()) {
				if (objectUrl==null) {
					logDebug("Resource " + name + " cannot be found.");
				} else {
					logDebug("Resource " + name + " URL is " + objectUrl);
				}
			}
			return objectUrl;
		} catch (IOException ex) {
			if (isTraceLoad()) {
				logDebug("Failed to find resource " + name + ": " + ex.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Reads the bytes of a class, retrying inside doPrivileged if
	 * access is denied.
	 */
	byte[] loadClassBytes(final String className) throws ClassNotFoundException {
		// On AccessControlException the read is retried inside doPrivileged. If that also fails,
		// the trace is printed and ClassNotFoundException is thrown.
		byte[] classBytes = null;
		try {
			classBytes=fetchClassBytes(className);
		} catch (AccessControlException accessEx) {
			try {
				classBytes = AccessController
						.doPrivileged(new PrivilegedExceptionAction<byte[]>() {
					@Override
					public byte[] run() throws Exception {
						return fetchClassBytes(className);
					}
				});
			} catch (PrivilegedActionException paex) {
				logDebug("LoadClass: failure using doPriviledged");
				paex.printStackTrace();
				throw new ClassNotFoundException("Unable to load class " + className, paex.getException());
			}
		} catch (ClassNotFoundException cex) {
			// ClassNotFoundException and SecurityException pass through unchanged. Any other
			// exception is logged and wrapped. The AccessControlException catch must stay above
			// the SecurityException catch because it is a subclass.
			throw cex;
		} catch (SecurityException cex) {
			throw cex;
		} catch (Exception ex) {
			logError(className,ex);
			throw new ClassNotFoundException("Unable to load class " + className,ex);
		}
		return classBytes;
	}
	
	byte[] fetchClassBytes(String className) throws IOException,ClassNotFoundException {
		byte[] classBytes = readResourceBytes(className, false);
		if (classBytes==null) {
			throw new ClassNotFoundException(className);
		} else {
			return classBytes;
		}
	}
	
	@Override
	public boolean isParallelCapable() {
		return true;
	}

	public static synchronized JarRegistry getSharedRegistry() {
		if (sharedRegistry!=null) {
			return sharedRegistry;
		} else {
			return null;
		}
	}

	public static synchronized void setSharedRegistry(JarRegistry sharedRegistry) {
		JarClassLoaderBase.sharedRegistry = sharedRegistry;
	}
	
	
	protected abstract void registerDefinitions(HashMap<String, LibraryDescriptor> rclasses);
	
	protected List<LibraryDescriptor> findRegisteredLoaders(String objectName) {
		List<LibraryDescriptor> loaders = new ArrayList<LibraryDescriptor>();
		ensureRegistered();
		// The map is static and shared by all loader instances.
		Collection<LibraryDescriptor> rs = (Collection)classRegistry.values();
		Iterator<LibraryDescriptor> iter = rs.iterator();
		while (iter.hasNext()){
			LibraryDescriptor d = iter.next();
			if(d.matches(objectName)){
				loaders.add(d);
			}
		}
		return loaders;
	}
	
	protected void ensureRegistered()
	{
		// Definitions are added only while the shared map is empty, so the first loader to call
		// this fills it for every instance. If registerDefinitions adds nothing, it runs again on
		// each call.
		if(classRegistry.size() == 0){
			registerDefinitions(classRegistry);
		}
	}
}
