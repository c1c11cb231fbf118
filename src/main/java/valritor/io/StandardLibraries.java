/*
 * Builds nine more descriptors, and registerAll adds them and then the extension descriptors to a
 * caller's map keyed by name. All are nonessential except filenet-annotation-security, which is
 * restricted and has four jars. The descriptors are shared static instances, so setState or
 * retainPresentJars on one is seen through every map that holds it.
 */
package valritor.io;

import java.util.HashMap;

/**
 * Holds the descriptors of the library JARs that come packaged with the
 * viewer and registers them by library name.
 */
public class StandardLibraries extends ExtensionLibraries {

	private static final LibraryDescriptor PNG = new LibraryDescriptor("png", //
			new String[] { "daeja1.jar" }, //
			new String[] { "daeja1/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor NATIVE_PDF = new LibraryDescriptor("native_pdf", //
			new String[] { "daeja2.jar" }, //
			new String[] { "daeja2/*", "com/datalogics/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor NATIVE_JP2K = new LibraryDescriptor("native_jp2k", //
			new String[] { "daeja3.jar" }, //
			new String[] { "daeja3/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor OFFICE = new LibraryDescriptor("office", //
			new String[] { "daeja5.jar" }, //
			new String[] { //
					"com/aspose/*", //
					"com/ctc/*", //
					"com/daeja/asposecells/*", //
					"com/daeja/ooxml/*", //
					"com/lowagie/text/pdf/Z*", //
					"com/renririx/ooxml/*", //
					"com/renririx/wmf/*", //
					"daeja5/*", //
					"javax/xml/*", //
					"org/codehaus/*", //
					"org/dom4j/*", //
					"com/ibm/dv/filter/html/*", //
					"com/renririx/font/*" //
			}, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor JAVA_PDF = new LibraryDescriptor("java_pdf", //
			new String[] { "daeja6.jar" }, //
			new String[] { //
					"com/idrsolutions/*", //
					"daeja6/*", //
					"org/jpedal/*" //
			}, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	/**
	 * META-INF/LICENSE has no asterisk, so only that exact path matches. The last array lists the
	 * entries returned by getUnsignedEntries, which makes ji the only descriptor here with any.
	 */
	private static final LibraryDescriptor JI = new LibraryDescriptor("ji", //
			new String[] { "daeja0.jar" }, //
			new String[] { //
					"com/bridalix/*",
					"com/renririx/io/*",
					"com/renririx/opc/*",
					"com/renririx/structuredstorage/*",
					"com/renririx/util/*",
					"com/renririx/rendering/*",
					"com/renririx/font/*",
					"com/renririx/xml/*",
					"com/ibm/dv/render/*",
					"com/ibm/dv/email/*",
					"com/ibm/dv/util/*",
					"ji/*",
					"daeja/*",
					"lorvarix/*",
					"v1com/*",
					"META-INF/LICENSE"
			}, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			new String[] { //
					"ji/res/jiv2.class", //
					"ji/upgrade/jiUpgrader.class", //
					"ji/upgrade/jiDeploymentCacheEntry.class" //
			});

	/**
	 * Public, unlike the other descriptors, so code outside this class can refer to it directly;
	 * its kind makes isRestricted true.
	 */
	public static final LibraryDescriptor FILENET_ANNOTATION_SECURITY = new LibraryDescriptor(
			"filenet-annotation-security", //
			new String[] { //
					"viewer-security-dialog.jar", //
					"viewer-security-dialog-i18n.jar", //
					"p8SecurityDlg.jar", //
					"p8SecurityDlgResources.jar"}, //
			new String[] { "com/filenet/*" }, //
			null, //
			LibraryDescriptor.RESTRICTED, //
			null);

	private static final LibraryDescriptor HTML_FILTER = new LibraryDescriptor("htmlfilter", //
			new String[] { "daeja7.jar" }, //
			new String[] { "com/ibm/dv/extension/html/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor RTF_FILTER = new LibraryDescriptor("rtffilter", //
			new String[] { "daeja8.jar" }, //
			new String[] { "com/ibm/dv/extension/daejartf/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	/**
	 * ji is added only when includeJi is true. Entries already in the map survive unless they
	 * share a name with one added here, and with the current names nothing collides, so the call
	 * adds 14 entries with ji and 13 without.
	 */
	public static void registerAll(HashMap<String,LibraryDescriptor> libraryMap, boolean includeJi) {
		libraryMap.put(FILENET_ANNOTATION_SECURITY.getName(), FILENET_ANNOTATION_SECURITY);
		if (includeJi) {
			libraryMap.put(JI.getName(), JI);
		}
		libraryMap.put(PNG.getName(), PNG);
		libraryMap.put(NATIVE_PDF.getName(), NATIVE_PDF);
		libraryMap.put(OFFICE.getName(), OFFICE);
		libraryMap.put(JAVA_PDF.getName(), JAVA_PDF);
		libraryMap.put(NATIVE_JP2K.getName(), NATIVE_JP2K);
		libraryMap.put(HTML_FILTER.getName(), HTML_FILTER);
		libraryMap.put(RTF_FILTER.getName(), RTF_FILTER);
		ExtensionLibraries.registerExtensions(libraryMap);
	}
}
