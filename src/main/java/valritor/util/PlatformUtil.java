/*
 * Answers questions about the host platform from system properties and caches each answer in a
 * static field. The lowercased OS name is read once and reused by every OS check. The Windows flag
 * is computed when the class loads, while the Mac flags and the Java vendor are computed on first
 * call. A property lookup that throws yields null, and any OS check against a missing name returns
 * false.
 */
package valritor.util;

import java.util.Locale;

import valritor.logging.jiLogManager;

public class PlatformUtil {
	private static String osName;
	
	private static String javaVendor=null ;
	private static Boolean macOsX;
	private static Boolean macOs;
	/**
	 * Evaluated during class initialisation. This works because osName has no initializer and is
	 * still null here, so getOsName loads it on demand.
	 */
	private static boolean windows =isOsNameContaining("windows");	
	public final static String getSystemProperty(String name){
		try{
			return System.getProperty(name);
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * The name is lowercased with a fixed English locale, so the checks below must use lowercase
	 * literals such as "mac os x".
	 */
	public final static String getOsName(){
		if (osName == null){
			osName =getSystemProperty("os.name");
			if (osName != null)
				osName =osName.toLowerCase(Locale.ENGLISH);
		}
		return osName;
	}
	protected final static boolean isOsNameContaining (String name){
		String s;
		boolean ret = false;
		try{
		s = getOsName();
		if (s == null || s.indexOf(name) < 0)
			ret = false;
		else 
			ret = true;
		}catch(Exception e){ jiLogManager.handleException( null, e ); };
		return ret;
	}

	
	public static final boolean isWindows(){
		return windows;
	}

	/**
	 * Each Windows release check first returns false when the cached flag is off, then does a
	 * lowercase substring match such as "windows 98".
	 */
	public final static boolean isWindows95 (){
		if(!windows)
			return false;
		return isOsNameContaining("windows 95");
	}
	public final static boolean isWindows98 (){
		if(!windows)
			return false;
		return isOsNameContaining("windows 98");
	}
	public final static boolean isWindowsNt (){
		if(!windows)
			return false;
		return isOsNameContaining("windows nt");
	}
	public final static String getJavaVendor (){
		if (javaVendor == null)
			javaVendor=getSystemProperty("java.vendor");	
		return javaVendor;
	}
	public final static String getBrowser(){
		String ret;
		try{
			ret=getSystemProperty("browser");
		}catch(Exception ex){
			ret="";
		}	
		return ret;
	}
	public final static boolean isMacOsX (String appletPathP){
		if (macOsX == null){
			try{
				String s;
				s = getOsName();
				if(s != null)
					macOsX = new Boolean( s.indexOf("os.name") >= 0 || s.indexOf("mac os x") >= 0);
			}catch(Exception e){ jiLogManager.handleException(appletPathP,e); };
		}
		// If the OS name was null the cache stays null, so the lookup is retried on every later
		// call and false is returned meanwhile.
		if (macOsX == null)
			return false;
		else
			return macOsX.booleanValue();
	}
	public final static boolean isMacOs (String appletPathP){
		if (macOs == null){
			try{
				String s;
				s = getOsName();
				if(s != null)
					macOs = new Boolean( s.indexOf("macos") >= 0 || s.indexOf("mac os") >= 0);
			}catch(Exception e){ jiLogManager.handleException(appletPathP, e); };
		}
		if (macOs == null)
			return false;
		else
			return macOs.booleanValue();
	}
}
