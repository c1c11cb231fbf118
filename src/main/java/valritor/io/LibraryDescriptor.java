/*
 * Describes a named library: the jar file names it lives in, path patterns that claim resources
 * for it, optional exclusions, a kind constant and entries exempt from signing. matches decides
 * membership from the patterns, with exclusions taking priority, and state is an int the class
 * only stores and returns. retainPresentJars narrows the jar list to names seen among a set of
 * URLs and is package-private, so only code in valritor.io can change that list.
 */
package valritor.io;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class LibraryDescriptor {

	/**
	 * Only PRIMARY and RESTRICTED have query methods, so NONESSENTIAL or any other value reads as
	 * neither.
	 */
	public static final int NONESSENTIAL = 0;

	public static final int PRIMARY = 1;

	/**
	 * Library kind reported by {@link #isRestricted()}.
	 */
	public static final int RESTRICTED = 2;

	private final String name;

	/**
	 * Jar file names of this library; {@link #retainPresentJars(URL[])} removes
	 * the ones not found among the given URLs.
	 */
	private List<String> jars;

	private final String[] packagePatterns;

	private final String[] excludePatterns;

	private final int kind;

	private List<String> unsignedEntries;

	private int state = 0;

	public LibraryDescriptor(String name, String[] jars, String[] packagePatterns, String[] excludePatterns,
			int kind, String[] unsignedEntries) {
		this.name = name;
		// The array is copied into a mutable list so retainPresentJars can remove items; jars must
		// be non-null.
		this.jars = new ArrayList<String>(Arrays.<String>asList(jars));
		this.packagePatterns = packagePatterns;
		this.excludePatterns = excludePatterns;
		this.kind = kind;
		if (unsignedEntries != null && unsignedEntries.length > 0) {
			this.unsignedEntries = new ArrayList<String>(Arrays.<String>asList(unsignedEntries));
		} else {
			this.unsignedEntries = new ArrayList<String>();
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getJars() {
		return Collections.unmodifiableList(jars);
	}
	public List<String> getUnsignedEntries() {
		return Collections.unmodifiableList(unsignedEntries);
	}

	public boolean matches(String pkg) {
		 if (matchesAny(excludePatterns, pkg)) {
			return false;
		}
		else {
			return matchesAny(packagePatterns, pkg);
		}
	}

	public String[] getPackagePatterns() {
		return packagePatterns;
	}

	private final boolean matchesAny(String[] exclusions, String pkg) {
		boolean matchfound = false;
		if (exclusions != null) {
			for (int e = 0; e < exclusions.length && !matchfound; e++) {
				final String exc = exclusions[e];
				if (exc.endsWith("*")) {
					if (pkg.startsWith(exc.substring(0, exc.length() - 1))) {
						matchfound = true;
					}
				} else if (exc.equals(pkg)) {
					matchfound = true;
				}
			}
		}
		return matchfound;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isPrimary() {
		return kind == PRIMARY;
	}
	
	public boolean isRestricted() {
		return kind == RESTRICTED;
	}

	@SuppressWarnings("unchecked")
	void retainPresentJars(URL[] rawPaths) {
		// A null array leaves the list as it is, while an empty array removes every jar.
		if (rawPaths != null) {
			Vector actuals = new Vector();
			for (int i = 0; i < rawPaths.length; i++) {
				final URL c = rawPaths[i];
				// Keeps only the text after the last slash, so file:/a/b/daeja0.jar gives
				// daeja0.jar, which is then compared exactly and case-sensitively.
				String path = c.getPath();
				int slashPos = path.lastIndexOf("/");
				if (slashPos > -1) {
					path = path.substring(slashPos + 1);
				}
				if (jars.contains(path)) {
					actuals.add(path);
				}
			}
			// Walking backwards keeps remove(i) from shifting the indexes still to be visited.
			for (int i = jars.size() - 1; i > -1; i--) {
				try {
					String jarN = jars.get(i);
					if (!actuals.contains(jarN)) {
						jars.remove(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
