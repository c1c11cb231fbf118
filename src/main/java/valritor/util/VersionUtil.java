package valritor.util;

import java.lang.reflect.Field;

/**
 * Reads version numbers from the public fields v1, v2, ... v6 (and the
 * build tag "bt") of a class via reflection.
 */
public class VersionUtil {
	private static String zeroVersionString=null; 
	
	private static String versionStringCache=null;
	
	private static int[] versionArrayCache=null;
	
	/** Version resource name */
	public static final String getVersionResourceName(){
		return getVersionPrefix()+"."+"v1";
	}
	
	/** Get version resource name */
	protected static final String getVersionTxtName(){
		return getVersionPrefix()+".txt";
	}
	
	/** Version resource name */
	public static final String getVersionPrefix(){
		return "ver";
	}
	
	/** return false if any parts value version is non-zero */
	public static final boolean isVersionEmpty(Class aWhichClass){
		try{
			return isAllZero(readVersion(aWhichClass, 6));
		}catch(VersionUtil.VersionException vex){
			return true;
		}
	}
	
	/** true if the version only contains zeros */
	public static final boolean isAllZero(int[] versionP){
		// A zero sum means all zeros only while no part is negative.
		int sum=0;
			for(int k=0;k<versionP.length;k++)
				sum+=versionP[k];
		return ((sum==0)?true:false);
	}
	
	/** pad with zeros to at least the desired length */
	public static final int[] resizeVersion(int[] startVersion, int desiredLength){
		int realLength=(startVersion.length>=desiredLength)?startVersion.length:desiredLength;
		int startLength=(startVersion.length<realLength)?startVersion.length:realLength;
		int[] result=new int[realLength];
		System.arraycopy(startVersion, 0, result, 0, startLength); // Copy the old values into the new array
		return result;
	}
	
	/**
	 * Parse the version from a class. Results are returned in a
	 * 6-member array. This one returns the raw data from the class
	 * 
	 * @param aWhichClass the class to read the version fields from
	 * @return Integer array containing values of v1, v2, ...v6
	 * @throws VersionUtil.VersionException if one of the first three parts can't be read
	 */
	public static final int[] getVersionArray(Class aWhichClass)
	throws VersionUtil.VersionException
	{
		return readVersion(aWhichClass, 6);
	}

	public static final String getBuildTag(Class aWhichClass) throws VersionUtil.VersionException {
		/*
		 * Try to get the build tag. 
		 */
		String bt="";
		try {
			bt="bt";
			Field pf2=aWhichClass.getField(bt);
			// Field.get ignores its argument for a static field. A non-static or non-String "bt"
			// ends up as a VersionException.
			bt=(String)pf2.get(bt);
		} catch (NoSuchFieldException e){
			// A class without "bt" has no build tag; this is not an error.
			return null;
		} catch (Exception e){
			String errMsg="Problem checking version: ";
			if(e.getMessage()!=null)
				errMsg+=e.getMessage();
			else
				errMsg+=e.getClass().getName();
			throw new VersionUtil.VersionException(errMsg);
		}	 
		return bt;
	}  

	/**
	 * Parse the version from a class. Results are returned in an
	 * array of the given length.
	 */
	private static final int[] readVersion(Class aWhichClass, int versionLength) 
	throws VersionUtil.VersionException
	{
		// Parts 0 to 2 (v1 to v3) are required, and any failure there propagates. Later parts
		// become 0.
		int[] version=new int[versionLength];
		for(int k=0;k<versionLength;k++){
			try{
				version[k]=readVersionPart(aWhichClass, k);
			}catch(VersionUtil.VersionException vex){
				if(k<3){
					/*
					 * The first three parts are required.
					 */
					throw vex;
				}
				/*
				 * Later parts default to zero.
				 * */
				version[k]=0;
			}
		}		
		return version;
	}
	
	/** Set all elements in version to zero */
	public static final int[] zeroVersion(){
		return zeroArray(6);
	}
	
	/** Create an empty array */
	private static final int[] zeroArray(int numParts){
		int[] version=new int[numParts];
		for(int k=0;k<numParts;k++)
			version[k]=0;
		return version;
	}
	
	/**
	 * Returns the version formatted as "00.00.00.00.00.0"; unreadable parts are zero.
	 * @param aWhichClass the class to read the version fields from
	 */
	public static final String getVersionString(Class aWhichClass){
		// Five two-digit parts, then one unpadded part: 3,5,1,0,12,7 gives "03.05.01.00.12.7".
		// Missing fields read as 0, so this never throws.
		StringBuffer valueFormatBuffer=new StringBuffer();
		String separator="";		
		
		/* Array to contain values of v1, v2, ...v6 */
		Object[] versionBuffer=new Object[6];

		/* Array contains string format. Last is an int */
		for(int k=0;k<5;k++){
			valueFormatBuffer.append(separator);
			valueFormatBuffer.append("%02d");
			// Set before the read so that a failed read leaves an Integer 0 for String.format.
			versionBuffer[k]=0;
			try{
				versionBuffer[k]=readVersionPart(aWhichClass, k);
			}catch(VersionUtil.VersionException vex){
				/* stays zero */
			}
			separator=".";
		}
		valueFormatBuffer.append("."+"%d");
		versionBuffer[5]=0;
		try{
			versionBuffer[5]=readVersionPart(aWhichClass, 5);
		}catch(VersionUtil.VersionException vex){
			/* stays zero */			
		}		
		
		/* returned formatted string */
		return String.format(valueFormatBuffer.toString(), versionBuffer);
	}
	
	/** Format the version as a short string, such as "3.5" or "3.5.1", with no zero-padding.
	 */
	public static final String getShortVersion(Class aWhichClass){
		int[] versionArray=null;
		try{
			versionArray=getVersionArray(aWhichClass);
		}catch(VersionUtil.VersionException vex){
			versionArray=zeroVersion();
		}

		StringBuffer valueFormatBuffer=new StringBuffer();

		valueFormatBuffer.append(versionArray[0]);
		valueFormatBuffer.append(".");
		valueFormatBuffer.append(versionArray[1]);
		// The third part shows only when positive: 3,5,0 gives "3.5" and 3,5,1 gives "3.5.1".
		if(versionArray[2]>0){
			valueFormatBuffer.append(".");
			valueFormatBuffer.append(versionArray[2]);
		}
		return valueFormatBuffer.toString();
	}	
	
	/**
	 * Format the full version: joins the first four parts and the build tag into
	 * a short readable string.
	 */
	public static final String getFullVersion(Class aWhichClass){
		int[] versionArray=null;
		String bt=null;
		int origSize=0;
		
		try{
			versionArray=getVersionArray(aWhichClass);
			origSize=(versionArray!=null)?versionArray.length:0;
			bt=getBuildTag(aWhichClass);
		}catch(VersionUtil.VersionException vex){
		}
			
		StringBuffer valueFormatBuffer=new StringBuffer();
		
		String separator="";
		
		/* The first four items */
		
		int minSize=Math.min(origSize,4);
		for(int k=0;k<minSize;k++){
			valueFormatBuffer.append(separator);
			valueFormatBuffer.append(versionArray[k]);
			separator=".";
		}
		
		if(origSize>4){
			/*
			 * Add the build tag and the fifth part
			 */
			if (versionArray[4]>0)
				if(bt!=null)
					valueFormatBuffer.append("_"+bt+String.format("%03d",versionArray[4] ));
		}
		
		return valueFormatBuffer.toString();
	}
	


	/**
	 * Returns the version joined with dots, padded with ".0" parts up to six parts.
	 * @param aWhichClass the class to read the version fields from
	 */
	public static final String getPaddedVersion(Class aWhichClass){
		int[] versionArray=null;
		int origSize=0;
		
		try{
			versionArray=getVersionArray(aWhichClass);
			origSize=(versionArray!=null)?versionArray.length:0;
		}catch(VersionUtil.VersionException vex){
			versionArray=zeroVersion();
			origSize=versionArray.length;
		}

		StringBuffer valueFormatBuffer=new StringBuffer();

		valueFormatBuffer.append(joinVersion(versionArray));
		
		if(origSize<6){			
			/*  Pad with zeros from origsize to 6 */
			for(int k=origSize;k<6;k++)
				valueFormatBuffer.append(".0");
		}
			
		return valueFormatBuffer.toString();
	}

	public static final String joinVersion(int[] versionArray){
		
		StringBuffer valueFormatBuffer=new StringBuffer();
		String separator="";
		for(int k=0;k<versionArray.length;k++){
			valueFormatBuffer.append(separator);
			valueFormatBuffer.append(versionArray[k]);
			separator=".";
		}
		
		/* returned formatted string */
		return valueFormatBuffer.toString();
	}
	
	/** Default version string */
	public static final String getDefaultVersionString(){
		// Built lazily once as "0.0.0.0.0.0".
		if(zeroVersionString==null){
			zeroVersionString=zeroVersionText(6);
		}
		return zeroVersionString;
	}
	
	private static final String zeroVersionText(int length){
		StringBuffer valueFormatBuffer=new StringBuffer();
		String separator="";
		for(int k=0;k<length;k++){
			valueFormatBuffer.append(separator);
			valueFormatBuffer.append(0);
			separator=".";
		}
		return valueFormatBuffer.toString();
	}
	
	/** Read the next value in the version sequence, v1, v2, v3, ... */
	protected static final int readVersionPart(Class aWhichClass, int whichPart) 
	throws VersionUtil.VersionException 
	{
		int rp=whichPart;
		String vBase="v";
		// Part numbers are zero-based, field names one-based: part 0 reads "v1".
		String vPart=vBase+(rp+1);
   
		try{
			Field pf2=aWhichClass.getField(vPart);
			// Reads a static int. An instance field or a non-int field fails and becomes a
			// VersionException.
			return pf2.getInt(null);			
		} catch (Exception e){
			String errMsg="Problem checking version: ";
			if(e.getMessage()!=null)
				errMsg+=e.getMessage();
			else
				errMsg+=e.getClass().getName();
			throw new VersionUtil.VersionException(errMsg);
		}	  
	}
	
	/**
	 * Compares each of the version parts of the two classes.
	 * @param vers1P class 1
	 * @param vers2P class 2
	 * @return true if the version of class 1 is all zero or equals the version of class 2
	 * @throws VersionUtil.VersionException if either version is not found
	 */
	public static final boolean isSameVersion(Class vers1P,Class vers2P) throws VersionUtil.VersionException{
		int version1Part=0;
		int version2Part=0;
		/*
		 * If version 1 is entirely zero, return true.
		 */
		int[] version1=getVersionArray(vers1P);
		// An all-zero first version matches any class without reading the second.
		if(isAllZero(version1))
			return true;
		
		int[] version2=getVersionArray(vers2P);
		
		/*
		 * Bump up the second one if the first is larger.
		 */
		if(version1.length>version2.length){
			version2=resizeVersion(version2,version1.length);
		}
		
		for(int k=0;k<version1.length;k++){
			version1Part=version1[k];
			version2Part=version2[k];
			if(version1Part!=version2Part){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A checked exception thrown when a version field can't be read.
	 */
	public static class VersionException extends Exception
	{
		/**
		 * Constructor
		 */
		public VersionException(String msg)
		{
			super(msg);
		}
	}
}
