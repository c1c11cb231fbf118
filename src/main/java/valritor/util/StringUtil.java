package valritor.util;

public final class StringUtil{
	/**
	 * Matches on lower-cased copies but copies text from the original, so unmatched parts keep
	 * their case. ("A\B","\","/") gives "A/B". Returns the same instance when nothing matches or
	 * an argument is null, empty or a no-op.
	 */
	public static String replaceIgnoreCase(String sPtext,String sPfrom,String sPto){
		if(sPfrom==null||sPto==null||sPtext==null||sPfrom.length()<=0||sPfrom.equals(sPto))
			return sPtext;
		StringBuffer ret=null;
		String text=sPtext.toLowerCase();
		String cmp=sPfrom.toLowerCase();
		sPto.toLowerCase();
		int i=0,k=0,len1=cmp.length();
		while((i=text.indexOf(cmp,i))>=0){
			if(ret==null)
				ret=new StringBuffer();
			ret.append(sPtext.substring(k,i));
			ret.append(sPto);
			i+=len1;
			k=i;
		}
		if(ret!=null){
			if(k<sPtext.length())
				ret.append(sPtext.substring(k));
			return ret.toString();
		}
		return sPtext;
	}

	/**
	 * Case-sensitive counterpart. It builds a new string even when nothing matches.
	 */
	public static String replace(String sPtext,String sPfrom,String sPto){
		if(sPfrom==null||sPto==null||sPtext==null||sPfrom.length()<=0||sPfrom.equals(sPto))
			return sPtext;
		StringBuffer ret=new StringBuffer();
		String text=sPtext;
		String cmp=sPfrom;
		sPto.toLowerCase();
		int i=0,k=0,len1=cmp.length();
		while((i=text.indexOf(cmp,i))>=0){
			ret.append(sPtext.substring(k,i));
			ret.append(sPto);
			i+=len1;
			k=i;
		}
		if(k<sPtext.length())
			ret.append(sPtext.substring(k));
		return ret.toString();
	}



	/**
	 * Replaces a range of a StringBuffer without using
	 * java.lang.StringBuffer.replace.
	 * 
	 * It takes the following arguments:
	 * 
	 * StringBuffer containing the text to alter.
	 * 
	 * int start index of what you want removed
	 * 
	 * int end index of what you want removed
	 * 
	 * String of what you want to put in instead
	 */
	final public static StringBuffer replaceRange(StringBuffer string,int i,int j,String str){
		int stringLength=string.length();

		if(i<0)
			throw new StringIndexOutOfBoundsException(i);

		//-- Adjust range
		if(j>stringLength)
			j=stringLength;

		if(i>j)
			throw new StringIndexOutOfBoundsException();

		StringBuffer newString=new StringBuffer();

		if(i>0)
			newString.append(StringUtil.substring(string.toString(),0,i));

		newString.append(str);

		if(j<stringLength)
			newString.append(string.substring(j));

		string.delete(0,string.length());
		string.append(newString);
		return string;
	}

	/**
	 * Same bounds as String.substring, each checked explicitly before copying.
	 */
	final public static String substring(String string,int startIndex,int endIndex){
		/*
		 * Substring built from a copy of the characters.
		 */
		String vTmp=null;

		if(startIndex<0)
			throw new StringIndexOutOfBoundsException(startIndex);

		if(endIndex>string.length())
			throw new StringIndexOutOfBoundsException(endIndex);

		if(startIndex>endIndex)
			throw new StringIndexOutOfBoundsException(endIndex-startIndex);

		vTmp=new String(string.toCharArray(),startIndex,endIndex-startIndex);

		return vTmp;
	}
}
