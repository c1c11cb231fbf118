package ji.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Utility class for purging stale versions of the viewone java
 * plugin jar file.
 */
public class jiUpgrader {
	private PrintStream logStream; // stream to write debug/error messages to
	private URL codebase = null; // codebase for this jar file

	// the java version
	private String javaVersion = null;

	// comma separated archive names
	private String archiveName = "viewone.jar";

	private Properties properties = null; // the upgrade properties

	/**
	 * Initialize the updater with the codebase, the archive names, the log
	 * stream and the upgrade properties.
	 */
	public void init(URL pluginJarCodeBaseUrl, String archiveName,
			PrintStream pw, Properties properties) {
		this.codebase = pluginJarCodeBaseUrl;
		this.logStream = pw;
		this.archiveName = archiveName;
		this.properties = properties;
	}

	/**
	 * Identify and purge stale versions of the viewone java plugin.
	 * 
	 * @return true if the plugin was purged from the java plugin cache, false
	 *         otherwise
	 */
	public boolean go() {
		boolean result = false;

		if (codebase == null) {
			log("ACM unable to purge deployment cache, codebase is null");
			return result;
		}

		if (archiveName == null || archiveName.length() == 0) {
			log("ACM unable to purge deployment cache, archive is null");
			return result;
		}

		log("Attempting to purge plugin cache for codebase " + codebase
				+ ", archive " + archiveName);

		try {
			System.getProperties();

			String deploymentCache = System
					.getProperty("deployment.user.cachedir");
			if (deploymentCache == null) {
				log("ACM unable to purge deployment cache, can't determine deployment location");
				return result;
			}
			log("Deployment cache: " + deploymentCache);

			// java.version=1.4.2_12 or 1.5.0_07
			javaVersion = System.getProperty("java.version");
			if (javaVersion == null) {
				log("ACM unable to purge deployment cache, can't determine JRE version");
				return result;
			}
			log("Plugin version: " + javaVersion);

			// Java 1.4 and 1.5 keep the flat javapi/v1.0/jar layout, where index files are found
			// by a name prefix. Every other version uses numbered subdirectories under "6.0".
			if (isJava14() || isJava15()) {
				return purgeIndexedCache(deploymentCache);
			} else {
				return purgeSubdirCache(deploymentCache);
			}

		} catch (Throwable t) {
			// Any Throwable, including errors, is logged and makes go() return false rather than
			// propagate.
			log("ACM unable to purge Java plugin cache: " + t.getMessage());
		}

		return result;
	}

	/**
	 * Purges the cache and returns true if we actually purged something.
	 * 
	 * @param deploymentCacheDir
	 * @return
	 */
	private boolean purgeIndexedCache(String deploymentCacheDir) {
		boolean result = false;

		// derive cache root
		File cacheRoot = new File(deploymentCacheDir, "javapi/v1.0/jar");
		// new File never returns null, so only the directory test can fail here.
		if (cacheRoot == null || !cacheRoot.isDirectory()) {
			log("Cache directory not valid: " + cacheRoot);
			return result;
		}

		log("Found deployment cache as " + cacheRoot);

		String[] archives = splitArchiveNames();

		for (int j = 0; j < archives.length; j++) {

			URL archiveUrl = null;
			try {
				archiveUrl = new URL(codebase, archives[j]);
				log("Archive URL " + archiveUrl);

				int purged = 0;
				Enumeration enumeration = listCacheFiles(cacheRoot,
						archiveUrl);
				while (enumeration.hasMoreElements()) {
					File f = (File) enumeration.nextElement();
					// Only the .idx files are examined. The cached jar is opened from the path the
					// index reports, with ".zip" appended.
					if (!f.getName().endsWith(".idx")) {
						continue;
					}

					// open up the cache index
					CacheIndexFile cacheIndex = new CacheIndexFile(f, logStream);

					// a status of 0 means the download is complete
					if (cacheIndex.getStatus() != 0) {
						// the index file says the cache download is incomplete,
						// so we will not purge it.
						log("Ignoring " + archives[j] + " - already incomplete");
						continue;
					}

					// check for entry in the cache for this archive
					if (containsViewoneClass(cacheIndex, archiveUrl, true)) {

						log("ACM attempting to force update of jar "
								+ archives[j]);
						// The entry is only flagged as incomplete. Neither the index nor the jar
						// is deleted.
						cacheIndex.markIncomplete(); // set idx file incomplete
						purged++;

					} else {
						log("ACM plugin cache entry for " + archiveUrl
								+ " not found in " + cacheIndex.getCachedFilePath());
					}
				}

				// The result becomes true if any index for any archive was marked. A failure on
				// one archive is logged, and the loop moves on to the next.
				if (purged > 0) {
					log(purged + " files purged");
					result = true;
				}

			} catch (MalformedURLException e) {
				log("ACM unable to purge Java plugin cache - for jar "
						+ archives[j] + ": " + e.getMessage());
			} catch (Exception e) {
				log("ACM unable to purge Java plugin cache - for jar "
						+ archives[j] + ": " + e.getMessage());
				e.printStackTrace();
			}
		}

		return result;
	}

	private boolean purgeSubdirCache(String cacheRoot) {
		boolean result = false;

		// derive cache root
		File deploymentCache = new File(cacheRoot, "6.0");
		log("Found deployment cache root as " + deploymentCache);
		if (deploymentCache == null || !deploymentCache.isDirectory()) {
			log("Cache directory not valid" + deploymentCache);
			return result;
		}

		// get a list of all numbered sub-directories of the deployment cache
		// directory (e.g. 0,1,2,3 etc.)
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {

				try {
					Integer.parseInt(name);
					log("Accepting dir as deployment cache dir: "
							+ new File(dir, name).getAbsolutePath());
				} catch (NumberFormatException nfe) {
					log("Not accepting dir as deployment cache dir: "
							+ new File(dir, name).getAbsolutePath());
					return false;
				}
				return true;
			}
		};
		// File.list returns null when the path cannot be listed. Only the count of numeric
		// subdirectories is passed to find, not their names.
		String[] subdirs = deploymentCache.list(filter);
		if (subdirs == null) {
			log("ACM unable to purge Java plugin cache - can't determine subdir count");
			return result;
		}

		String[] archives = splitArchiveNames();

		for (int j = 0; j < archives.length; j++) {

			URL archiveUrl = null;
			try {
				archiveUrl = new URL(codebase, archives[j]);
				log("Archive URL " + archiveUrl);

				// check for entry in the cache for this archive
				CacheIndexFile cacheMetadata = CacheIndexFile.find(
						archiveUrl, null, deploymentCache, subdirs.length, logStream);
				if (cacheMetadata != null) {
					log("Found idx file: " + cacheMetadata.getIndexFile());
					if (containsViewoneClass(cacheMetadata, archiveUrl, false)) {

						log("ACM attempting to force update of jar "
								+ archives[j]);
						cacheMetadata.markIncomplete(); // set idx file incomplete
						result = true;
						// Processing stops after the first archive marked, so later archives in
						// the list are not checked.
						break;
					} else {
						log("ACM plugin cache entry for " + archiveUrl
								+ " not found in " + cacheMetadata.getCachedFilePath());
					}
				} else {
					log("ACM plugin cache entry for " + archiveUrl
							+ " not found");
				}
			} catch (MalformedURLException e) {
				log("ACM unable to purge Java plugin cache - for jar "
						+ archives[j] + ": " + e.getMessage());
			} catch (Exception e) {
				log("ACM unable to purge Java plugin cache - for jar "
						+ archives[j] + ": " + e.getMessage());
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns true only when the cached jar holds start/jiViewONE.class. Any IOException gives
	 * false, so that entry is left alone. The jar is always closed.
	 */
	private boolean containsViewoneClass(CacheIndexFile cacheMetadata, URL archiveUrl, boolean appendExtension) {
		boolean ret = false;
		JarFile jar = null;
		try {
			String cachedFile = cacheMetadata.getCachedFilePath();
			if (appendExtension) {
				cachedFile+=".zip";
			}
			jar = new JarFile(cachedFile);

			// look for required entry:
			if (jar.getEntry("start/jiViewONE.class") != null) {
				log("ACM plugin cache entry for " + archiveUrl + " found in "
						+ cacheMetadata.getCachedFilePath());
				ret = true;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// problem opening the file - don't bother purging, move on to the
			// next archive.
		} finally {
			// make sure we release any system resources associated with this
			// jarfile:
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Java 1.4 uses urlHash. Every other version uses urlHashLegacy, and only 1.5 reaches this
	 * method through the indexed path.
	 */
	private String cacheKey(URL archiveUrl) {

		String key = null;
		if (isJava14()) {
			key = cacheKeyJava14(archiveUrl);
		} else {
			key = cacheKeyLegacy(archiveUrl);
		}
		log("Key generated: " + key);
		return key;
	}

	private String cacheKeyJava14(URL archiveUrl) {
		// In 1.4 the cache key is the filename of the jar followed by a hash
		// of the URL
		String path = archiveUrl.getPath();
		// Keeps the last path segment, e.g. "/app/viewone.jar" becomes "viewone.jar".
		int slash = path.lastIndexOf("/");
		if (slash != -1) {
			path = path.substring(slash + 1);
		}

		int hash = urlHash(archiveUrl);
		if (hash < 0) {
			// Subtracting MIN_VALUE clears the sign bit, e.g. -1 becomes 2147483647, written as
			// "7fffffff". The trailing "-" stops a shorter hash from prefix-matching a longer one.
			hash -= Integer.MIN_VALUE;
		}
		// This is the subfile part of the name
		return path + "-" + Integer.toString(hash, 16) + "-";
	}

	private String cacheKeyLegacy(URL archiveUrl) {
		// 1.5 uses the alternative URL hash
		String path = archiveUrl.getPath();
		int slash = path.lastIndexOf("/");
		if (slash != -1) {
			path = path.substring(slash + 1);
		}

		// Same negative-hash handling as cacheKeyJava14, e.g. -1 becomes "7fffffff".
		int hash = urlHashLegacy(archiveUrl);
		if (hash < 0) {
			hash -= Integer.MIN_VALUE;
		}
		// This is the subfile part of the name
		return path + "-" + Integer.toString(hash, 16) + "-";
	}

	/**
	 * Lists the files in the cache directory whose names start with the archive's key.
	 */
	private Enumeration listCacheFiles(File cacheIndex, final URL archiveUrl) {
		// get the cache key for the given archiveUrl
		final String prefix = cacheKey(archiveUrl);

		// use this key as a filter to get a list of archives that match
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().startsWith(prefix);
			}
		};
		final File[] files = cacheIndex.listFiles(filter);

		// return an enumeration of cache files
		return new Enumeration() {
			private int index = 0;

			public boolean hasMoreElements() {
				return index < files.length;
			}

			public Object nextElement() {
				return files[index++];
			}
		};
	}

	/**
	 * Hashcodes URL by adding up the hashes of its parts.
	 */
	private int urlHash(URL url) {

		int h = 0;
		// See if the protocol is known.
		String protocol = url.getProtocol();
		if (protocol != null) {
			h += protocol.hashCode();
		}

		// Generate the host part of the hashCode
		String host = url.getHost();
		if (host != null) {
			h += host.toLowerCase().hashCode();
		}

		// Generate the file part of the hashCode
		String file = url.getFile();
		if (file != null) {
			h += file.hashCode();
		}

		if (url.getPort() == -1)
			h += url.getDefaultPort();
		else
			h += url.getPort();

		String ref = url.getRef();
		if (ref != null) {
			h += ref.hashCode();
		}

		return h;
	}

	/**
	 * Hashcodes URL. Unlike urlHash, the protocol and host hashes replace the
	 * running value instead of being added to it.
	 */
	private int urlHashLegacy(URL url) {

		// Because the host assignment overwrites the protocol hash, the protocol counts only when
		// the host is null.
		int h = 0;
		// See if the protocol is known.
		String protocol = url.getProtocol();
		if (protocol != null) {
			h = protocol.hashCode();
		}

		// Generate the host part of the hashCode
		String host = url.getHost();
		if (host != null) {
			h = host.toLowerCase().hashCode();
		}

		// Generate the file part of the hashCode
		String file = url.getFile();
		if (file != null) {
			h += file.hashCode();
		}

		if (url.getPort() == -1)
			h += url.getDefaultPort();
		else
			h += url.getPort();

		String ref = url.getRef();
		if (ref != null) {
			h += ref.hashCode();
		}

		return h;
	}

	private boolean isJava14() {
		if (javaVersion != null && javaVersion.startsWith("1.4")) {
			return true;
		}
		return false;
	}

	private boolean isJava15() {
		if (javaVersion != null && javaVersion.startsWith("1.5")) {
			return true;
		}
		return false;
	}

	private void log(String msg) {
		if (logStream != null) {
			logStream.println(msg);
		}
	}

	/**
	 * Splits on commas, trims each name and keeps the first occurrence in input order. Trailing
	 * empty pieces are dropped by split, but an inner empty piece is kept as "".
	 */
	private String[] splitArchiveNames() {

		// Handles viewone.jar or viewone.jar, gadget.jar etc.
		String[] bits = archiveName.split(",");

		// make sure we don't have duplicates:

		ArrayList al = new ArrayList();
		for (int i = 0; i < bits.length; i++) {
			String t = bits[i].trim();
			boolean found = false;
			for (Iterator j = al.iterator(); j.hasNext();) {
				String s = (String) j.next();
				if (s.equals(t)) {
					found = true;
					break;
				}
			}
			if (found) {
				log("Duplicate archive entry: " + t);
			} else {
				al.add(t);
			}
		}

		return (String[]) al.toArray(new String[al.size()]);
	}

}
