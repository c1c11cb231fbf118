/*
 * Defines five library descriptors, each tying one jar file name to the resource path patterns it
 * serves, and adds them to a caller's map keyed by descriptor name. The freehep and jfreechart
 * entries are primary and the rest nonessential; none has exclude patterns or unsigned entries.
 */
package valritor.io;

import java.util.HashMap;

public class ExtensionLibraries {


	private static final LibraryDescriptor FREEHEP = new LibraryDescriptor("freehep", //
			new String[] { "daeja-ext1.jar" }, //
			new String[] { "org/freehep/*" }, //
			null, //
			LibraryDescriptor.PRIMARY, //
			null);

	private static final LibraryDescriptor JFREECHART = new LibraryDescriptor("jfreechart", //
			new String[] { "daeja-ext2.jar" }, //
			new String[] { //
					"com/keypoint/PngEncoder",
					"org/jfree/*"
			}, //
			null, //
			LibraryDescriptor.PRIMARY, //
			null);

	private static final LibraryDescriptor BOUNCYCASTLE = new LibraryDescriptor("bouncycastle", //
			new String[] { "daeja-ext4.jar" }, //
			new String[] { "org/bouncycastle/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor PDFBOX = new LibraryDescriptor("pdfbox", //
			new String[] { "daeja-ext5.jar" }, //
			new String[] { "pdf/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	private static final LibraryDescriptor ICU = new LibraryDescriptor("icu", //
			new String[] { "daeja-ext6.jar" }, //
			new String[] { "com/renririx/icu/*", "com/ibm/icu/*" }, //
			null, //
			LibraryDescriptor.NONESSENTIAL, //
			null);

	/**
	 * Each descriptor replaces any entry already stored under the same name, and the map holds
	 * these shared static instances themselves.
	 */
	public static void registerExtensions(HashMap<String,LibraryDescriptor> libraryMap) {
		libraryMap.put(FREEHEP.getName(), FREEHEP);
		libraryMap.put(JFREECHART.getName(), JFREECHART);
		libraryMap.put(BOUNCYCASTLE.getName(), BOUNCYCASTLE);
		libraryMap.put(PDFBOX.getName(), PDFBOX);
		libraryMap.put(ICU.getName(), ICU);
	}
}
