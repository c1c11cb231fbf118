package valritor.io;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import valritor.util.StringUtil;

/**
 * Classloader that decides per registered library whether its classes
 * are loaded from the parent classloader or from the library jars.
 */
public class OverridingJarClassLoader 
	extends
		JarClassLoaderBase {
	
	private String[] parentLibraries = null;
	private String[] localLibraries = null;
	private boolean securityFlag;
	private URL baseUrl;

	protected OverridingJarClassLoader(final Class initiatingClass,
							  		   URL[] urls,
							  		   ClassLoader parent, 
							  		   URL baseUrl,
							  		   boolean skipVerification, 
							  		   ArchiveSource fetcher,
							  		   String loaderName,
							  		   boolean securityFlag
	) {
		// Here allowUnsigned is the negation of LicenseCheck.isUnlicensed().
		super(initiatingClass,urls,parent,skipVerification,fetcher,
				loaderName,!LicenseCheck.isUnlicensed());
		
		// isParentFirst treats custom-first prefixes as parent-first, so "valritor." classes are
		// tried through the parent before the jars.
		this.addCustomFirstPackage("valritor.");
		this.securityFlag = securityFlag;

		initUrls(urls);

		// get the packages for *all* registered libraries and use
		// them as explicit parent-only packages.
		ensureRegistered();
		// Every registered library's package patterns become parent-only prefixes, so
		// isParentFirst returns false for them and the jars are searched first.
		Collection rs = (Collection)classRegistry.values();
		Iterator i = rs.iterator();
		while (i.hasNext()){
			LibraryDescriptor d = (LibraryDescriptor) i.next();
			
			String[] packages = d.getPackagePatterns();
			if (packages != null && packages.length>0){
				for(int j = 0; j < packages.length; j++) {
					String pkg = packages[j];
					pkg = StringUtil
							.replaceIgnoreCase(pkg, "/", ".");
					if (pkg.endsWith("*")) {
						pkg = pkg.substring(0,pkg.length()-1);
					}
					this.addParentOnlyPackage(pkg);
				}
			}
		} 
		// Library jar names in searchAllJars are resolved relative to this URL.
		this.baseUrl = baseUrl;
		
	}
	
	
	/**
	 * Passes the classloader URLs on to the standard libraries.
	 */
	private void initUrls(URL[] urls) {
		StandardLibraries.FILENET_ANNOTATION_SECURITY.retainPresentJars(urls);
	}
	
	/**
	 * Primary libraries with one of these names are loaded through
	 * the parent classloader.
	 */
	public final void setParentLibraries(String[] libraries) {
		this.parentLibraries=libraries;
	}
	
	/**
	 * Restricted libraries with one of these names are not forced
	 * onto the parent classloader.
	 */
	public final void setLocalLibraries(String[] libraries) {
		this.localLibraries=libraries;
	}
	
	@Override
	protected Class findParentClass(String className) throws ClassNotFoundException {
		try {
			return super.findParentClass(className);
		} catch (Exception ex) {
			// The lookup below only adds log output. The original exception is rethrown when it is
			// a ClassNotFoundException or a RuntimeException, and any other type becomes a
			// ClassNotFoundException.
			boolean foundClasses = false;
			String library = null;
			
			String objectName = 
					StringUtil.replaceIgnoreCase
						(className, ".", "/") 
						+ ".class";
			
			// find any library that should have provided the class
			// to help see where a possible problem may be located.
			List<LibraryDescriptor> overrides = findRegisteredLoaders(objectName);
			for (Iterator i = overrides.iterator(); i.hasNext(); ) {
				LibraryDescriptor d = (LibraryDescriptor) i.next();
				// Only libraries in state 3 are reported, and the first one found is named in the
				// message.
				if (d.getState()==3) {
					foundClasses = true;
					if (library==null) {
						library = d.getName();
					}
				}
			}
			if (foundClasses) {
				logDebug("*** Cannot find class " + objectName + " - " + ex.toString());
				logDebug("    Possible reasons: ");
				logDebug("    1) The jar that overrides " + library + " must be added to the 'archive' tag");
				logDebug("    2) Security; One of the following must be true:");
				logDebug("       a) The overriding jar must be signed AND the jar manifest file must contain the line 'Trusted-Library: true'");
				logDebug("       b) Mixed code security verification must be disabled in the Java Plugin - WARNING: THIS COULD BE A SECURITY HOLE.");
			}
			if (ex instanceof ClassNotFoundException) {
				throw (ClassNotFoundException)ex;
			} else if (ex instanceof RuntimeException) {
				throw (RuntimeException)ex;
			} else {
				throw new ClassNotFoundException(className);
			}
		}
	}
	
	@Override
	protected URL searchAllJars(String objectName, boolean downloadJar) throws IOException {
		URL objectUrl = null;
		List<LibraryDescriptor> libs = findRegisteredLoaders(objectName);
		LibraryDescriptor library = null;
		if (libs!=null && !libs.isEmpty()) {
			// Only the first matching library is used, and which one comes first follows the
			// iteration order of the shared HashMap.
			library = libs.get(0);
		}
		
		if (library!=null) {
			// state 3: the library is loaded from the parent classloader
			if (library.getState()==3) {
				if(isTraceLoad()) {
					logDebug(objectName + "is part of " 
							+ library.getName() 
							+ " and so is being loaded from parent classloader");
				}
				// load from parent instead
				return null;
			}
			
			String libName = library.getName();
			// state 0: the library has not been checked yet
			if(library.isRestricted()
					&& library.getState()==0 ) {
				// restricted libraries go to the parent unless listed as local
				boolean found =false;
				if (localLibraries!=null) {
					for (int i=0; i<localLibraries.length; i++) {
						if (libName.equals(localLibraries[i])) {
							if(isTraceLoad()) {
								logDebug(objectName + " is located in the " 
											+ localLibraries[i] 
											+ " so using parent classloader");
							}
							// Finding the name in localLibraries only skips the switch to state 3,
							// and the search goes on in the library jars.
							found=true;
						} 
					}
				}
				if (!found) {
					if(isTraceLoad()) {
						logDebug(objectName + " is loaded from the parent classloader "
								 + "and is located in " + library.getName());
					}
					// State 3 stays set, so every later lookup in this library goes straight to
					// the parent.
					library.setState(3);
					return null;						
				}
			}

			// always try to get the parent liraries first
			if(library.isPrimary() 
					&& library.getState()==0 ) {
				if (parentLibraries!=null) {
					for (int i=0; i<parentLibraries.length; i++) {
						if (libName.equals(parentLibraries[i])) {
							if(isTraceLoad()) {
								logDebug(objectName + " is located in the " 
										+ parentLibraries[i] 
										+ " so using parent classloader");
							}
							// A primary library named in parentLibraries is switched to the parent
							// in the same way.
							library.setState(3);
							return null;						
						} 
					}
				}
			}

			// Jars are tried in the order the library lists them, and the first hit wins. A jar
			// name that forms a malformed URL throws MalformedURLException, which is an
			// IOException.
			for (String jar : library.getJars()) {
				objectUrl = searchJar(objectName, 
						downloadJar, 
						new URL(baseUrl, jar),
						library.getUnsignedEntries());
				if (objectUrl!=null) {
					break;
				}
			}
			if (objectUrl!=null) {
				if(isTraceLoad()) {
					logDebug(objectName + " has been located - " 
							 + library.getName());
				}
			}
		} else {
			if (isTraceLoad()) {
				logDebug("Could not locate classloader definition for " + objectName);
			}
		}
		if (objectUrl==null && isTraceLoad()) {
			logDebug("Unable to find " + objectName + " in jars - with download: " + downloadJar);
		}
		return objectUrl;
	}



	@Override
	protected void registerDefinitions(HashMap<String, LibraryDescriptor> rclasses) {
		StandardLibraries.registerAll(rclasses,this.securityFlag);
	}
}
