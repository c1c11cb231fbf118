package app.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import valritor.util.TextUtil;

/**
 * Used to extract params from a url's query string (text between a ? and
 * any #)
 * Note synatx is pretty much foo://www.example.example/en/page?a=b&c=d#frag
 * 
 */
public class QueryParams {

    //=====================================================================

    /**
     * used to eliminate one name=value param from the query string of a url
     */
    public static String removeQueryParam(String url, String param) {
        // Only the first "param=" after the '?' is removed, and the fragment is then dropped. When
        // nothing is removed, the url comes back unchanged, fragment included.
        if (url == null || param == null)
            return url;

        String baseUrl = FragmentParams.stripFragment(url);

        int hasIndex = baseUrl.indexOf('?');
        // "param=" must come after the '?' and start a param, right after a '?' or an
        // '&'.
        int paramIndex = baseUrl.indexOf(param + "=", hasIndex);
        while (paramIndex > 0 && baseUrl.charAt(paramIndex - 1) != '?' && baseUrl.charAt(paramIndex - 1) != '&')
            paramIndex = baseUrl.indexOf(param + "=", paramIndex + 1);
        // find where the param start within the query string
        if (hasIndex != -1 && paramIndex > hasIndex) {
            // first part up to the & before
            String before = baseUrl.substring(0, paramIndex);
            // find where the param ends
            int ampIndex = baseUrl.indexOf('&', paramIndex + 1);
            // For example, with "p?a=1&b=2", removing a skips past the '&' and gives "p?b=2".
            // Removing b leaves "p?a=1&", which is trimmed below to "p?a=1".
            if (ampIndex == -1) {
                ampIndex = baseUrl.length();
            } else {
                ampIndex++;
            }
            String after = null;
            if (ampIndex != -1) {
                after = baseUrl.substring(ampIndex);
                url = before + after;
            } else {
                url = before;
            }
            if (url.endsWith("?") || url.endsWith("&"))
                url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    //=====================================================================

    public static String removeQueryParamPrefix(String url, String param) {
        if (url != null && param != null) {
            String baseUrl = FragmentParams.stripFragment(url);

            int hasIndex = baseUrl.indexOf('?');
            int paramIndex = baseUrl.indexOf(param + "=");
            // find where the param start within the query string
            if (hasIndex != -1 && paramIndex > hasIndex) {
                StringBuffer newUrl = new StringBuffer();
                // Delimiters come back as tokens, so dropping a param token together with the
                // delimiter after it keeps the rest intact. "p?a=1&b=2" without a gives "p?b=2".
                StringTokenizer stringtokenizer = new StringTokenizer(baseUrl, "?&", true);
                String token = null;
                while (stringtokenizer.hasMoreTokens()) {
                    token = stringtokenizer.nextToken();
                    // This is a prefix match: every token starting with param is dropped, so "a"
                    // also removes "ab=1".
                    if (token.startsWith(param)) {
                        // also drop the delimiter that follows
                        if (stringtokenizer.hasMoreTokens()) {
                            token = stringtokenizer.nextToken();
                        }
                    } else {
                        newUrl.append(token);
                    }
                }
                url = newUrl.toString();
            }
        }
        // Trimming applies even when nothing was removed.
        if (url != null && (url.endsWith("?") || url.endsWith("&")))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    //=====================================================================

    public static String replaceQueryParam(String url, String param, String value) {
        // Removing first keeps the param from appearing twice. The param ends up last and the
        // fragment is dropped. An empty value only removes it.
        url = removeQueryParam(url, param);
        return setQueryParam(url, param, value);
    }

    //=====================================================================

    public static String getQueryParam(String url, String param) {
        String result = null;
        if (url != null && param != null) {
            Hashtable params = parseQueryParams(url);
            // Lookup is case-sensitive. Repeated names come back comma-joined, and a bare name
            // comes back as "".
            if (params.containsKey(param)) {
                result = (String) params.get(param);
            }
        }
        return result;
    }

    //=====================================================================

    public static String getQueryParamOrEmpty(String url, String param) {
        String value = getQueryParam(url, param);
        if (value == null) {
            value = "";
        }
        return value;
    }

    //=====================================================================

    /** used to directly append a parameter to a query string
     * Strips the fragment before appending.
     */
    public static String appendQueryParam(String url, String param) {
        // param is appended raw, e.g. "a=1", with no encoding.
        if (url == null || TextUtil.isEmpty(param))
            return url;

        String strippedUrl = FragmentParams.stripFragment(url);
        String newUrl = null;
        // check for any parameters ?name=value
        if (strippedUrl.indexOf('?') > -1) {
            newUrl = strippedUrl + "&" + param;
        } else {
            newUrl = strippedUrl + "?" + param;
        }
        return newUrl;
    }

    //=====================================================================

    /** Parses the query string of a url into name/value pairs.
     *  Params are assumed to be separated with &.
     */
    public static Hashtable<String, String> parseQueryParams(String url) {
        Hashtable params = new Hashtable();
        if (url != null) {
            // strip any following (fragment) name/value pairs from the url.
            // e.g.  localhost/mini?user=1#pageNumber=1&mode=high
            url = FragmentParams.stripFragment(url);

            // now have only name & value pairs for query string ...&...&...
            int paramIndex = url.indexOf('?');
            // The table is empty when there is no '?' or nothing after it, e.g. "p?". It is never
            // null.
            if (paramIndex > -1 && url.length() > paramIndex + 1) {
                String strValuePairs = url.substring(paramIndex + 1);
                StringTokenizer st = new StringTokenizer(strValuePairs, "&");
                while (st.hasMoreElements()) {
                    String eachParamPair = st.nextToken();
                    String name = "";
                    String value = "";
                    int equals = eachParamPair.indexOf('=');
                    if (equals == -1) {
                        name = eachParamPair;
                    } else {
                        name = eachParamPair.substring(0, equals);
                        value = eachParamPair.substring(equals + 1);
                    }
                    // this allows multiple values e.g. pp1=a&pp1=b  :
                    if (params.containsKey(name)) {
                        // "a=1&a=2" gives "1,2".
                        value = params.get(name) + "," + value;
                    }
                    params.put(name, value); // may add more than one value e.g. pp1=a,b
                }
            }
        }
        return params;
    }

    //=====================================================================

    /** used to add a name=value query parameter; the fragment is dropped
     */
    public static String setQueryParam(String url, String param, String value) {
        // An existing param of the same name is not removed, so this can add a duplicate. A null
        // or empty value leaves the url untouched, fragment included.
        if (url != null && TextUtil.isEmpty(param) == false && TextUtil.isEmpty(value) == false) {
            String strippedUrl = FragmentParams.stripFragment(url);
            String newUrl = null;
            // check for any parameters ?name=value
            if (strippedUrl.indexOf('?') > -1) {
                newUrl = strippedUrl + "&" + param + "=" + value;
            } else {
                newUrl = strippedUrl + "?" + param + "=" + value;
            }
            return newUrl;
        } else {
            return url;
        } // no change if missing params
    }

    //=====================================================================

    public static boolean hasQueryParam(URL url, String param) {
        boolean result = false;
        if (url != null && param != null) {
            // This is a substring test on the url after its fragment is dropped, so "a" also
            // matches "xa=1".
            String baseUrl = FragmentParams.stripFragment(url.toExternalForm());

            int paramIndex = baseUrl.indexOf('?');
            int containsParam = baseUrl.indexOf(param + "=");
            // find where the param start within the query string
            if (paramIndex != -1 && containsParam > paramIndex) {
                result = true;
            }

        }
        return result;
    }

    //=====================================================================

    public static String buildUrl(URL url, Hashtable<String, String> parameters, boolean overwrite) {
        String newUrl = url.toExternalForm();
        String param = null;
        for (Enumeration en = parameters.keys(); en.hasMoreElements();) {
            param = (String) en.nextElement();
            if (overwrite) {
                // Hashtable order is unspecified, so the order in which params are appended is
                // unspecified too.
                newUrl = replaceQueryParam(newUrl, param, parameters.get(param));
            } else {
                // This checks the original url, not the one being built. The table's keys are
                // unique, so no earlier addition is missed.
                if (!hasQueryParam(url, param)) {
                    newUrl = appendQueryParam(newUrl, param + "=" + parameters.get(param));
                } else {
                    // bypass this param :
                    continue;
                }
            }
        }
        return newUrl;
    }

    //=====================================================================

    /** Rid the ? and everything after, leaving base.
     */
    public static String stripQuery(String url) {
        // Without a '?', the url comes back unchanged, fragment included. With one, the fragment
        // is dropped too.
        if (url != null) {
            String baseUrl = FragmentParams.stripFragment(url);

            int paramIndex = baseUrl.indexOf('?');
            if (paramIndex > -1) {
                return baseUrl.substring(0, paramIndex);
            }
        }
        return url;
    }

}
