/*
 * Maps a locale code to the base name of a language message file, using the table in
 * LanguageTable, which is parsed once into parallel arrays. findLanguageFile normalises the code
 * and calls loadTable. It then tries an exact match and, failing that, the part before the first
 * underscore. A match stores the table's code in language, unless forceLanguage has locked it, and
 * stores the display name in currentLanguageName. All state is static and shared by every caller.
 */
package valritor.res;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

public class LanguageManager {
    /**
     * data caches the table's UTF-8 bytes. count holds the number of parsed entries; it stays 0
     * until a parse yields entries, and loadTable uses that as its "not loaded" test.
     */
    private static byte[] data = null;
    private static int count = 0;
    /**
     * the language name for the current language selected
     */
    public static String currentLanguageName = null;

    /**
     * Parallel arrays: index i across all of them describes one table entry, and codes are stored
     * in lower case.
     */
    private static String[] names = null;
    private static String[] codes = null;
    private static String[] files = null;
    private static String[] loadEncodings = null;
    private static String[] readEncodings = null;
    private static String[] writeEncodings = null;
    private static String[] uiEncodings = null;

    /**
     * Set only by forceLanguage and never cleared, so once set, setLanguage does nothing for the
     * rest of the run.
     */
    protected static boolean locked = false;

    public static String language = null;

    public static final void setLanguage(String language) {
    	if (!locked)
    		LanguageManager.language = language;
    }
    /** 
     * Forces the language passed in for the duration of the application; this will 
     * override the next setLanguage call
     * @param language
     */
    public static final void forceLanguage(String language) {
        locked = true;
    	LanguageManager.language = language;
    }
    public static final String getLanguage() {
        return language;
    }

    private static final String findFile(String language, String logChannelInfo) {
        try {
            // Linear, case-sensitive scan; both sides are lower case, since the caller and
            // parseTable lowercase them. If count is 0, the loop does not run and null is
            // returned.
            for(int i = 0; i < count; i++) {
        		if (codes[i].equals(language)) {
        			String s = getBaseName(files[i]);
        			// Stores the matched entry's code in language, unless
        			// forceLanguage has locked it.
        			setLanguage (codes[i]);
        			currentLanguageName = names[i];
        			return s;
        		}
            }

            // none found
            return null;
        } catch (Exception e) {
            jiLogManager.handleException(logChannelInfo, e);
            return null;
        }
    }
    /**
     * Removes everything up to the last '/' and everything from the first '.' of what remains;
     * "pt_br.txt" gives "pt_br", and "dir/a.b.txt" gives "a". A name with no '.' throws, and
     * findFile's handler then logs it and returns null.
     */
    private static final String getBaseName(String s) {
    	String result = "test.v1";
    	String _s = null;
		int x = s.lastIndexOf("/");
		if (x >= 0) {
			_s = s.substring(x+1);
			result = _s.substring(0, _s.indexOf("."));
		} else {
			_s = s;
			result = _s.substring(0, _s.indexOf("."));
		}
		return result;
    }
    /**
     * Looks up the language message file for the given language 
     * code.
     * @param language the JVM language identifier
     * @param logChannelInfo the channel ID for logging errors
     * @return the filename for the specified language or null
     *         if no file exists for that language
     */
    public static final String findLanguageFile(String language, String logChannelInfo) {
    	if (language == null)
    		return null;
        try {
    		if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
    			jiLogManager.logText(logChannelInfo, "LANG: Getting language file for " + language);
        	// Lowercase first, then hyphens to underscores. For example, "zh-HK" becomes "zh_hk"
        	// and then "zh_tw", "zh-SG" becomes "zh_sg" and then "zh_cn", and a bare "zh" becomes
        	// "zh_cn".
        	language = language.toLowerCase();
     		if (language != null) {
    			language = language.replace("-", "_");
    			// Traditional Chinese regions (TW, HK, MO) map to zh_tw,
    			// any other Chinese code maps to zh_cn
           		if (language.equals("zh_tw")) {
           			language = "zh_tw";
           		} else if (language.equals("zh_hk")) {
           			language = "zh_tw";
           		} else if (language.equals("zh_mo")) {
           			language = "zh_tw";
           		} else if (language.startsWith("zh")) {
           			language = "zh_cn";
           		}
       		}
    		
    		// Parses the table on the first call only; later calls return at once.
    		loadTable();
    		if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
    			jiLogManager.logText(logChannelInfo, "LANG: Finding language file for " + language);
            String s = findFile(language, logChannelInfo);
            if (s == null) {
	    		if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
	    			jiLogManager.logText(logChannelInfo, "LANG: Could not find language file, try default logic");
            	if (language.indexOf("-") > -1) {
            		language = language.replace('-', '_');
            		s = findFile(language, logChannelInfo);
            	}
        		// try first segment only
        		if (s == null) {
        			// Fallback on the leading segment, so "en_us" finds "en" and "pt_pt" finds
        			// "pt"; only this one shorter form is tried.
        			int x = language.indexOf('_');
        			if (x > -1) {
        				s = findFile(language.substring(0, x), logChannelInfo);
        			}
        		}
            }
    		if (jiLogManager.isTrace(jiLogManager.TRACE_REP))
    			jiLogManager.logText(logChannelInfo, "LANG: Using language " + (s != null ? s : "No language"));
            return s;
        } catch(Exception e) {
            jiLogManager.handleException(logChannelInfo, e);
            return null;
        }
    }
    
    /**
     * Fills the static arrays from the raw table bytes.
     */
    private static final void parseTable(byte[] data) {
    	try {
        List<String> _names = new ArrayList<String>();
        List<String> _codes = new ArrayList<String>();
        List<String> _loadEncodings = new ArrayList<String>();
        List<String> _files = new ArrayList<String>();
        List<String> _readEncodings = new ArrayList<String>();
        List<String> _writeEncodings = new ArrayList<String>();
        List<String> _uiEncodings = new ArrayList<String>();
		String input = new String(data, "UTF8");
        int line = 0;
        
        // now remove all whitespace
        input = input.replaceAll("\\s", "");

		// Consecutive delimiters yield no empty tokens, so each token is the body of one braced
		// entry.
		StringTokenizer tokens = new StringTokenizer(input, "{}");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// remove comma and quotes
    		StringTokenizer subTokens = new StringTokenizer(token, ",");
    		// grab 7 strings
			subTokens.countTokens();
			String _name = null;
			String _code = null;
			String _loadEncoding = null;
			String _file = null;
			String _readEncoding = null;
			String _writeEncoding = null;
			String _uiEncoding = null;
			// may be tokenizing a blank line
			try {
			// Seven comma-separated quoted fields are taken in a fixed order. Running out of
			// fields throws, which is logged and leaves the remaining fields null.
			_name = extractQuoted(subTokens.nextToken());
			_code = extractQuoted(subTokens.nextToken());
			_loadEncoding = extractQuoted(subTokens.nextToken());
			_file = extractQuoted(subTokens.nextToken());
			_readEncoding = extractQuoted(subTokens.nextToken());
			_writeEncoding = extractQuoted(subTokens.nextToken());
			_uiEncoding = extractQuoted(subTokens.nextToken());
			} catch (Exception excp) {
			    jiLogManager.handleException(null,excp);
			}
			if (_name == null || _code == null || _loadEncoding == null ||
				    	_file == null || _readEncoding == null || _writeEncoding == null ||
				    	_uiEncoding == null) {
				System.out.println("Incorrect file format: line " + (line+1));
				System.out.println(_name + ", " + _code + ", " + _loadEncoding + ", " +
								_file + ", " + _readEncoding + ", " + _writeEncoding + ", " + _uiEncoding);
				// Parsing stops at the first incomplete entry; entries before it are kept. The
				// printed number is the 1-based position of the bad entry.
				break;
			}
			_names.add(_name);
			_codes.add(_code);
			_loadEncodings.add(_loadEncoding);
			_files.add(_file);
			_readEncodings.add(_readEncoding);
			_writeEncodings.add(_writeEncoding);
			_uiEncodings.add(_uiEncoding);
			++line;
		}
		count = _names.size();
		// The arrays are replaced only when at least one entry was parsed; with none, count stays
		// 0 and the next loadTable call parses again.
		if (count > 0) {
			names = new String[count];
			codes = new String[count];
			files = new String[count];
			loadEncodings = new String[count];
			readEncodings = new String[count];
			writeEncodings = new String[count];
			uiEncodings = new String[count];
			for (int i=0; i<count; ++i) {
				names[i] = _names.get(i);
				codes[i] = _codes.get(i);
				if (codes[i] != null)
					codes[i] = codes[i].toLowerCase();
				loadEncodings[i] = _loadEncodings.get(i);
				files[i] = _files.get(i);
				readEncodings[i] = _readEncodings.get(i);
				writeEncodings[i] = _writeEncodings.get(i);
				uiEncodings[i] = _uiEncodings.get(i);
			}
		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	/**
	 * Returns the text between the first two double quotes, or null if there are fewer than two;
	 * "\"en\"" gives "en".
	 */
	private static final String extractQuoted(String s) {
		String result = null;
		if (s != null) {
			int x = s.indexOf("\"");
			if (x >= 0) {
				s = s.substring(x+1);
				x = s.indexOf("\"");
				if (x >= 0)
					result = s.substring(0, x);
			}
		}
		return result;
    }
    /**
     * Parses the built-in language table once.
     * @return null on success, or the error text if parsing failed
     */
    public static final String loadTable() {

        try {
        	// The parse runs only while count is 0, and the byte copy of the table is made just
        	// once. parseTable reports its own errors, so only an encoding failure can reach the
        	// catch below.
        	if (count == 0) {
        		if (data == null)
        			data = LanguageTable.LANGUAGES.getBytes("UTF8");
        		parseTable(data);
            }
        	return null;

        } catch (Exception ex) {
        	ex.printStackTrace();
            return ex.toString();
        }
    } 
}
