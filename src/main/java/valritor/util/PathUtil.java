package valritor.util;

import valritor.logging.jiLogManager;

public class PathUtil {
	
	public static String separator = null;
	
	protected PathUtil() {
	}
	
	/**
	 * Caches "file.separator" on first call and falls back to "/" if reading it throws.
	 * Backslashes are always turned into "/", so on Windows this returns "/" rather than "\".
	 */
	public final static String getSeparator(){
		try{
			if(separator==null){
				separator=System.getProperty("file.separator");	
			}
		}catch(Exception ex){
			separator="/";
		}
		return StringUtil.replaceIgnoreCase(separator,"\\","/");
	}
	
	/**
	 * Converts file URLs (starting with file:/) to local path names (such as C:\My Documents\mine.pdf)
	 * @param aUrl the URL to translate. If this does not seem to be a local file path, this will return null
	 * @param fileUrlsOnly true to also strip a leading "localhost" from the path
	 * @return new path
	 */
	public final static String toLocalPath(String aUrl, boolean fileUrlsOnly){
		/*
		 * Handles forms such as
		 * file:///your/file/path
		 * file://localhost/home/
		 * file://localhost/w|/www/file.pdf  (a pipe standing for the drive colon)
		 */
		boolean translated=false;
		String returnUrl=aUrl;
		/* Strip the default "file:" */
		int startPos=aUrl.indexOf("file:");

		String _separator=getSeparator();
		if(startPos>=0){
			try{
				char[] chars=aUrl.toCharArray();
				// 5 is the length of "file:", so startPos now points just past it.
				startPos+=5;

				/* On Windows, strip any further leading slashes */
				while(startPos<chars.length&&chars[startPos]=='/'&&PlatformUtil.isWindows()){
					startPos++;
				}

				returnUrl=returnUrl.substring(startPos,returnUrl.length());
				translated=true;
			}catch(Exception ex){
				jiLogManager.handleException("",ex);
			}
		}	
		if(fileUrlsOnly){
			/* strip "localhost" from beginning */
			startPos=returnUrl.indexOf("localhost/");
			if(startPos>=0){
				try{
					// 10 is the length of "localhost/", so the slash after the host is dropped as
					// well.
					returnUrl=returnUrl.substring(startPos+10,returnUrl.length());
					translated=true;
				}catch(Exception ex){
					jiLogManager.handleException("",ex);
				}
			}
			/* strip "localhost" followed by the platform separator */
			startPos=returnUrl.indexOf("localhost"+_separator);
			if(startPos>=0){
				try{
					// 10 again assumes a one-character separator after "localhost".
					returnUrl=returnUrl.substring(startPos+10,returnUrl.length());
					translated=true;
				}catch(Exception ex){
					jiLogManager.handleException("",ex);
				}
			}			
		}
		// Only input that contained "file:" or "localhost" gets here. Anything else returns null.
		if(translated){
			/* Change the "|" to a colon ("w|/" is the W drive on Windows) */
			
			if(returnUrl.indexOf("|")>=0){
				try{
					char[] chars=returnUrl.toCharArray();
					/* Windows change pipe to colon */
					String tmp2="";
					for(int jj=0;jj<returnUrl.length();jj++){
						if(chars[jj]=='|')
							tmp2=tmp2+":";
						else
							tmp2=tmp2+chars[jj];
					}
					returnUrl=tmp2;
				}catch(Exception ex){
					jiLogManager.handleException("",ex);
				}
			}
			
			/* Strip leading slash unless it's a network directory (\\) */
			
			if(!returnUrl.startsWith("\\\\")){
				if 	(	
					returnUrl.startsWith("/")||
					returnUrl.startsWith("\\")||
					(returnUrl.startsWith(_separator)&&PlatformUtil.isWindows())
				)
					returnUrl=returnUrl.substring(1,returnUrl.length());
			}
		}

		/* Return the new string or return null if translation failed */
		if(translated)
			return returnUrl;
		else 
			return null;
	}

	/**
	 * Same as toLocalPath, but returns the input unchanged where that would return null.
	 */
	public final static String toLocalPathOrOriginal(String url, boolean fileUrlsOnly){
		String localPath=PathUtil.toLocalPath(url,fileUrlsOnly);
		if(localPath==null)
			return url;
		else
			return localPath;
	}
	
	public final static String getFileName(String source,String returnValueIfNull){
		return extractFileName(source,true,returnValueIfNull);
	}
	
	public final static String getDirectory(String source,String returnValueIfNull){
		return getDirectoryPath(source,true,returnValueIfNull);
	}
	
	/*
	 * Returns everything up to and including the last separator, or an empty
	 * string. The path is URL-decoded first if "process" is set.
	 */
	public final static String getDirectoryPath(String source,boolean process,String returnValueIfNull){
		String path=source;
		if(process)
			path=PathUtil.decodeUrl(source);
		String tmp="";
		String _separator=getSeparator();
		
		int len=path.length();
		int pos=len-1;
		
		
		// Scans backwards for the last '/', '\' or platform separator.
		while(pos>=0){
			if( 
					path.charAt(pos)=='/'
					||path.charAt(pos)=='\\'
					||path.charAt(pos)==_separator.charAt(0)
			)
				break;
			else	
				pos--;
		}
		
		// Do we have a valid directory? 
		if(pos>=0){
			tmp=path.substring(0,pos+1);
		}

		
		return tmp;
	}
	
	/**
	 * Each "%XY" becomes one character. Digits are read from the upper-cased copy, so "%7e" and
	 * "%7E" decode alike. For "7E": high 7, low 'E'-48=21, minus 7 = 14, giving 7*16+14=126, a
	 * tilde. Null gives "". On an exception, whatever was decoded so far is returned.
	 */
	protected final static String decodeUrl(String url){
		/*
		 * Turn any %7E into a tilde, and so on.
		 */
		int i;
		int highDigit;
		int lowDigit;
		String result="";
		try{
			if(url!=null){
				char[] mytoken=url.toCharArray();
				char[] upperToken=url.toUpperCase().toCharArray();
				for(i=0;i<mytoken.length;i++){
					if(mytoken[i]==37){
						i++;
						highDigit=(upperToken[i]&0xFF)-48;
						i++;
						lowDigit=(upperToken[i]&0xFF)-48;
						if(highDigit>9)
							highDigit-=7;
						if(lowDigit>9)
							lowDigit-=7;
						mytoken[i]=(char)(lowDigit+highDigit*16);
						result=result+mytoken[i];
					}else
						result=result+mytoken[i];
				}
			}	
		}catch(Exception e){ jiLogManager.handleException(null,e); }
		return result;
	}

	public static final String extractFileName(String sourceP,boolean preserveServletAttributes,String returnValueIfNull){
		char separatorChar=PathUtil.getSeparator().charAt(0);
		String source=decodeUrl(sourceP);

		String fileName=source;

		// Now trim path to last separator

		String fileTmp=PathUtils.getFileName(source);
		if(!TextUtil.isEmpty(fileTmp)){
			fileName="";
			// Index of the character just before the last fileTmp.length() characters. The loop
			// walks back from there, prepending characters until it reaches a separator.
			int len=source.length()-1-fileTmp.length();
			if(len>=0){
				for(int j=len;j>=0;j--)
				{
					char ch = source.charAt(j);
					if(ch == '/' || ch == '\\' || ch == separatorChar )
						break;
					fileName = ch+fileName;
				}
			}
		}
		if(preserveServletAttributes){
			return fileName;
		}
		// If nothing was collected, the whole decoded source is returned.
		if(!TextUtil.isEmpty(fileName)){
			if(!TextUtil.isEmpty(fileTmp))
				return fileName.substring(0, fileName.length()-1);
			else
				return fileName;
		}else 
			return source;

	}

}
