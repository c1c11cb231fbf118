/*
 * Keeps up to two version records, primary and secondary, each filled from UTF-8 text of comma- or
 * line-separated key and value tokens, and compares them with each other or with int arrays. parse
 * flattens the text, reads tokens in key/value pairs and fills the record's dotted versions.
 * getRecord creates a record only for the writers parse and setData, so a reader on a record that
 * was never filled gets null or false. A record's effective version is its viewer version when
 * that is non-zero, otherwise its pro or plain app version.
 */
package valritor.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;

public class VersionInfo {
	public static byte[] sharedData=null;
	VersionRecord primary=null;
	VersionRecord secondary=null;
	
	/**
	 * With createIt false the stored field is returned as is, possibly null; with true, a missing
	 * record is created and kept.
	 */
	private VersionRecord getRecord(boolean primary, boolean createIt){
		VersionRecord record=null;
		if(primary){
			if(this.primary==null&&createIt)
				this.primary=new VersionRecord();
			record=this.primary;
		}else{
			if(this.secondary==null&&createIt)
					this.secondary=new VersionRecord();
			record=this.secondary;
		}
		return record;
	}
	
	public final boolean matchesVersion(boolean primary, int[] version){
		VersionRecord version1=getRecord(primary,false);
		if(version1==null)
			return false;
		return version1.matches(version);
	}
	
	public final boolean hasPrimary(){
		if(primary==null)
			return false;
		else
			return primary.hasVersion();
	}
	
	public final boolean hasSecondary(){
		if(secondary==null)
			return false;
		else
			return secondary.hasVersion();
	}
	
	/**
	 * If primary is null, only the existence of a secondary counts as a change. Otherwise
	 * VersionRecord.equals decides, and it returns false when secondary is null.
	 */
	public final boolean hasChanged(){
		if(primary==null){
			return secondary!=null;
		}else{
			return (!primary.equals(secondary));
		}
	}
	
	/**
	 * The effective flag selects the pro app version over the plain one when the viewer version is
	 * zero. A record whose chosen version has no parts formats as an empty string.
	 */
	public final String getVersionString(boolean primary,boolean effective){
		VersionRecord record=getRecord(primary,false);
		if(record==null)
			return null;
		Version ver1=record.getEffectiveVersion(effective);
		return ver1.format();
	}

	public void parse(byte[] data,boolean primary){
		String xmlversion = null;
		try {
			xmlversion = new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Quotes and braces are dropped and line breaks become commas. For example
		// "appversion","3.5.1" CR LF "oem","x" becomes appversion,3.5.1,oem,x once the doubled
		// comma is collapsed; StringTokenizer also skips any empty tokens left over.
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,"\"","");
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,"{","");
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,"}","");
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,"\r",",");
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,"\n",",");
		xmlversion = StringUtil.replaceIgnoreCase(xmlversion,",,",",");

		StringTokenizer tk = new StringTokenizer(xmlversion,",");
		String viewerString=null;
		String appString=null;
		String appProString=null;
		String oem=null;
		String key = null;
		// Tokens are consumed in pairs: a key always takes the next token as its value, unknown
		// keys included, and a trailing key with no value is dropped.
		while (tk.hasMoreTokens()) {
			key = tk.nextToken();
			// Keys are lowercased and trimmed so matching ignores case; values are only trimmed.
			key = TextUtil.trimText(key.toLowerCase(Locale.ENGLISH));
			String val = null;
			if (tk.hasMoreElements()) {
				val = tk.nextToken();
				String valueStr=TextUtil.trimText(val);
				if("viewerversion".equals(key)){
					viewerString=valueStr;
				}else if("appversion".equals(key)){
					appString=valueStr;
				}else if("appversionpro".equals(key)){
					appProString=valueStr;
				}else if("oem".equals(key)){
					oem=valueStr;
				}
			}
		}
		// The record is created even when no known key was found; only keys present in this text
		// overwrite its versions, and earlier values stay otherwise.
		VersionRecord record=this.getRecord(primary,true);
		if(appString!=null)
			record.appVersion.parse(appString);
		if(appProString!=null)
			record.appVersionPro.parse(appProString);
		if(viewerString!=null)
			record.viewerVersion.parse(viewerString);
	}

	public void setData(boolean primary,byte[] data){
		VersionRecord record=this.getRecord(primary,true);
		record.data=data;
	}

	public byte[] getData(boolean primary){
		VersionRecord record=getRecord(primary,false);
		return ((record!=null)?record.data:null);
	}

	/**
	 * Compares the effective pro version with the array and returns -1, 0 or 1 as defined by
	 * Version.compareTo.
	 */
	public final int compareVersion(boolean primary, int[] version){
		return getRecord(primary,false).compareTo(version);
	}
	
	private class VersionRecord{
		Version appVersion=new Version();
		Version appVersionPro=new Version();
		Version viewerVersion=new Version();
		String label=null;
		byte[] data=null;
		
		public boolean matches(int[] version){
			Version myversion=this.getEffectiveVersion(true);
			Version thisversion=new Version(version);
			return myversion.equals(thisversion);
		}
		
		public int compareTo(int[] version){
			Version myversion=this.getEffectiveVersion(true);
			Version thisversion=new Version(version);
			return myversion.compareTo(thisversion);
		}
		
		/**
		 * Two records are unequal when exactly one of them has a version as defined by hasVersion.
		 */
		@Override
		public boolean equals(Object o){
			if(o==null)
				return false;
			if((!(o instanceof VersionRecord)))
				return false;
			VersionRecord r=(VersionRecord)o;
			
			if(this.hasVersion()!=r.hasVersion())
				return false;

			// A non-zero viewer version on either side decides equality alone. Otherwise each app version is
			// compared only if either side is non-zero.
			if(viewerVersion.isNonZero()||r.viewerVersion.isNonZero()){
				/*
				 * If the viewer version is non-zero, the app versions are not relevant.
				 * */
				if(!viewerVersion.equals(r.viewerVersion))
					return false;				
			}else{
				/*
				 * Else the viewer version is not being used and we need to
				 * compare the app versions.
				 */
				if(appVersion.isNonZero()||r.appVersion.isNonZero()){
					/*
					 * If either version is non-zero, then there's an issue if
					 * the two versions don't match.
					 */
					if(!appVersion.equals(r.appVersion))
						return false;					
				}
				if(appVersionPro.isNonZero()||r.appVersionPro.isNonZero()){
					/*
					 * If either version is non-zero, then there's an issue if
					 * the two versions don't match.
					 */
					if(!appVersionPro.equals(r.appVersionPro))
						return false;					
				}
				/*
				 * Otherwise both versions are zero, zero equals zero
				 */
			} 
			return true;
		}
		
		/**
		 * Only the viewer and pro versions count, so a record holding just a plain app version
		 * reports no version.
		 */
		public boolean hasVersion(){
			if(viewerVersion!=null&&viewerVersion.isNonZero())
				return true;
			if(appVersionPro!=null&&appVersionPro.isNonZero())
				return true;
			return false;
		}
		
		public Version getEffectiveVersion(boolean pro){
			if(viewerVersion!=null&&viewerVersion.isNonZero()){
				return viewerVersion;
			}else if(pro){
				return appVersionPro;
			}else{
				return appVersion;
			}
		}
		
	}

	/**
	 * parts starts as an empty array, so an unparsed Version is zero for isNonZero and formats as
	 * an empty string.
	 */
	private class Version{
		int[] parts=new int[0];
		
		private Version(){
		}
		
		/**
		 * Keeps the caller's array itself rather than a copy.
		 */
		private Version(int[] version){
			this.parts=version;
		}
		
		/**
		 * Splits on dots, and StringTokenizer skips empty pieces, so "3..1" gives {3,1}. Each
		 * piece is parsed with 0 as the default, and the parts array is replaced even when the new
		 * text has fewer parts.
		 */
		void parse(String tmp){
			StringTokenizer tk=new StringTokenizer(tmp,".");
			int size=tk.countTokens();
			parts=new int[size];
			for(int k=0;k<size;k++){
				String ver1=tk.nextToken();
				parts[k]=TextUtil.parseIntOrDefault(ver1,0);
			}
		}
		
		/**
		 * Joins the parts with dots, e.g. {3,5,1} gives "3.5.1".
		 */
		String format(){
			String separator="";
			StringBuffer tmp=new StringBuffer();
			for(int k=0;k<parts.length;k++){
				tmp.append(separator);
				tmp.append(parts[k]);
				separator=".";
			}
			return tmp.toString();
		}
		
		/**
		 * Missing trailing parts act as zero, so {3,5} equals {3,5,0}, but {3,5} does not equal
		 * {3,5,1}.
		 */
		@Override
		public boolean equals(Object o){
			if(o==null)
				return false;
			if(!((o instanceof Version)))
				return false;
			Version t=(Version)o;
			int mysize=this.parts.length;
			int tsize=t.parts.length;
			int maxlength=(t.parts.length>this.parts.length)?t.parts.length:this.parts.length;
			for(int k=0;k<maxlength;k++){
				if(mysize<=k){
					if(t.parts[k]>0)
						return false;
				}else if(tsize<=k){
					if(this.parts[k]>0)
						return false;
				}else if(t.parts[k]!=this.parts[k]){
					return false;
				}
			}
			return true;		
		}

		/**
		 * Returns -1 if this is smaller than t (older). 0 if equal. 1 if this is larger than 
		 * t (newer).
		 * @param t The version to compare with
		 */
		public int compareTo(Version t){
			if(t==null){
				throw new NullPointerException();
			}
			// The first differing part decides, and a missing part acts as zero: {3,5} against
			// {3,5,1} returns -1, and {3,6} against {3,5,9} returns 1.
			int mysize=this.parts.length;
			int tsize=t.parts.length;
			int maxlength=(t.parts.length>this.parts.length)?t.parts.length:this.parts.length;
			for(int k=0;k<maxlength;k++){
				if(mysize<=k){
					if(t.parts[k]>0)
						return -1;
				}else if(tsize<=k){
					if(this.parts[k]>0)
						return 1;
				}else{
					if(t.parts[k]>this.parts[k]){
						return -1;
					}else if(t.parts[k]<this.parts[k]){
						return 1;
					}
				}
			}
			return 0;
		}
		
		/**
		 * True when the sum of the parts is positive, e.g. {0,0,1} is non-zero while {} is not.
		 */
		public boolean isNonZero(){
			int size=this.parts.length;
			int total=0;
			for(int k=0;k<size;k++){
				total+=this.parts[k];
			}
			return total>0;
		}
	}

}
