/*
 * Describes the installed product and its licensing: identity, version and edition, trial, expiry
 * and support state, per-module licences, keys and status, and locale data, plus optional
 * licence-detail getters that default to null or false. Product lists the licensable modules, each
 * carrying a display label, a key, a one-character code and a flag.
 */
package app.io;

import ji.info.ModuleLicense;

/**
 * Product information and licensing.
 */
public interface ProductInfo {

	public boolean isEnabled(); 
	public String getProductName(); 
	public String getVersion(); 
	public String getVendor();   
	public String getEdition(); 
	public boolean isLicensed();  
	public boolean isTrial();
	public ModuleLicense getLicense(final Product module);
	
	public String getPath();
	public String getRegion();
	public String getLocale();
	public String getOwner();
	
	public boolean isBundled();
	public String getSerial(); 
	public boolean isSupported(final Product mod);
	public boolean isExpired();
	public boolean isDebug(); 
	
	/**
	 * Whether the product's server can be reached, and whether it is connected now; an
	 * implementation that does not say is neither.
	 */
	public default boolean isOnline() { return false; }
	public default boolean isConnected() { return false; }
	
	public String getKeyFor(final Product product);
	public String getStatus(final Product product);
	public void setActive(final Product product);
	
	public String formatLabel(final String domain);

	/**
	 * Details of the licence data, for display only: the licence number, the start and end of a
	 * module's licence, the licensee and reseller, and the build and support flags. An
	 * implementation without such data gives null and false.
	 */
	public default String getNum() { return null; }
	public default String getStart(final Product product) { return null; }
	public default String getEnd(final Product product) { return null; }
	public default String getCompany() { return null; }
	public default String getContact() { return null; }
	public default String getCountry() { return null; }
	public default String getRCompany() { return null; }
	public default String getREmail() { return null; }
	public default String getRProduct() { return null; }
	public default String getRSite() { return null; }
	public default boolean isRAllowIgnorePro() { return false; }
	public default boolean isTestBuild() { return false; }
	public default boolean isSupport() { return false; }
	
	/**
	 * code and flag are not final, but nothing here changes them after construction.
	 */
	public enum Product {

		/**
		 * VIEWER has an empty label, so code that displays labels shows nothing for it.
		 */
		VIEWER       (""             , "license"                , "1", false),
		HTMLVIEWER   ("HTML viewer"  , "htmlview"               , "2", false),
		HTML_TOUCHDEVICE("HTML viewer touch", "htmltouch"       , "3", false),
		ANNOTATIONS  ("Annotations"  , "annotate"               , "4", false),
		PDF          ("PDF"          , "pdf"                    , "5", true),
		COLD         ("COLD"         , "cold"                   , "6", false),
		JPEG2000     ("JPEG2000"     , "v3jp2k"                 , "7", true),
		PNG          ("PNG"          , "v3png"                  , "8", false),
		PRO          ("Pro"          , "pro"                    , "9", false),
		EMAIL        ("Email"        , "email"                  , "A", true),
		DOCX         ("Word"         , "msword"                 , "B", true),
		XSLX         ("Excel"        , "msexcel"                , "C", true),
		PPTX         ("PowerPoint"   , "mspowerpoint"           , "D", true),
		UV           ("Univeral Viewing", "stellent"            , "E", true),
		BURN         ("Burn"         , "burn"                   , "F", true),
		STREAM       ("Streamer"     , "streamer"               , "G", true),
		PRINTACC     ("Print Accelerator", "printAccel"         , "I", false),
		ENC          ("EncConfig"    , "encryptedConfigParameter", "L", false);

		/**
		 * Display text, e.g. "PDF" for PDF.
		 */
		private final String label;
		/**
		 * Mixed-case key, e.g. "printAccel"; toString returns it too.
		 */
		private final String key;   
		/**
		 * One character per constant, e.g. "5" for PDF, and distinct across the constants.
		 */
		private String code;
		/**
		 * True for PDF, JPEG2000, EMAIL, DOCX, XSLX, PPTX, UV, BURN and STREAM, and false for the
		 * rest.
		 */
		private boolean flag;
		
		private Product(String label, String key, String code, boolean flag) {
			this.label = label;
			this.key = key;
			this.code = code;
			this.flag = flag;
		}
		
		public boolean isFlagged() {
			return flag;
		}
		
		public String getLabel() { 
			return label; 
		}
		
		public String getKey() { 
			return key; 
		}
		
		public String getCode() { 
			return code; 
		}
		
		/**
		 * Returns the key rather than the constant name, so concatenation and logging show e.g.
		 * "msword" for DOCX, and valueOf cannot parse that text back.
		 */
		@Override
		public String toString() { 
			return key; 
		}
	}
}
