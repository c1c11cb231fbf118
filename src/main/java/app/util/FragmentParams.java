package app.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import ji.document.datasource.DocumentSource;

import valritor.util.TextUtil;

/**
 * Used to extract params from a url's fragment (text after a #)
 * Note synatx is pretty much ?a=b&c=d
 * so only the fragment after the # is different (parsed into a:b and c:d name values)
 *
 * A fragment value without a name is taken as the "pageNumber" param.
 * e.g.  base=/mini/index.jsp
 * url=base+"#2"  == +"#pageNumber=2"
 */
public class FragmentParams{

  //=====================================================================

  /**
   * used to eliminate the fragment (#xxx) from a url.
   */
  public static final String stripFragment(final String url){
    // Null passes through as null, and a url without '#' comes back unchanged. For example,
    // "/mini/index.jsp#2" gives "/mini/index.jsp".
    String result = url;
    if(url != null){
      int hashPos = url.indexOf("#");
      if(hashPos != -1){
        result = url.substring(0, hashPos);
      }
    }
    return result;
  }

  //=====================================================================

  /** fragment may include text before and after the hash; names are lower-cased */
  public static final Hashtable parseFragmentParams(final Object fragment){

    // Never returns null. With no fragment, or nothing after the '#', the table is empty.
    Hashtable result = new Hashtable();

    if(fragment != null){
      // strip anything before the fragment and keep its name/value pairs.
      // e.g.  localhost/mini?user=1#pageNumber=1&mode=high  ==> pageNumber=1&mode=high
      // may be called with pageNumber: localhost/mini#3
      String url = fragment.toString();
      int hash = url.indexOf("#");
      if(hash != -1 && url.length() > hash+1){
        url = url.substring(hash+1);
        // StringTokenizer skips empty tokens, so "#a=1&&b=2" yields only a and b.
        StringTokenizer st = new StringTokenizer(url, "&");
        while(st.hasMoreTokens()){
          String eachParam = st.nextToken();
          String name = null;
          String value = null;
          int equals = eachParam.indexOf('=');
          if(equals == -1){
            value = eachParam;
            // A bare value such as "#3" is stored under this name, but the name is lower-cased
            // below, so the key becomes "pagenumber".
            name = "pageNumber";
          }else{
            name = eachParam.substring(0, equals);
            if(eachParam.length() > equals+1){
              value = eachParam.substring(equals+1);
            }else{
              value = "";
            }
          }
          // A repeated name keeps its last value: "#A=1&a=2" gives {a=2}.
          result.put(name.toLowerCase(), value);
        }
      }
    }

    return result;
  }

  //=====================================================================

  /** splits a url into its base, the other fragment params and the value of param
   * arrElements[0]=base
   * arrElements[1]=other fragment params
   * arrElements[2]=value of param
   */
  public static final String[] splitFragmentParam(final String url, final String param){
    // For example, "p#a=1&b=2" with "a" gives {"p", "b=2", "1"}. url must not be null.
    String[] arrElements = {url, null, null};

    int index = url.indexOf('#');
    if(index != -1){
      arrElements[0] = url.substring(0, index);
      if(url.length() > index+1){
        // Keys come back lower-cased, so param matches only when it is given in lower case.
        Hashtable params = parseFragmentParams(url);
        if(params.isEmpty() == false){
          StringBuffer remaining = new StringBuffer();
          if(params.containsKey(param) == true){
            String key = null;
            int count = 0;
            // Hashtable order is unspecified, so the other params may be rebuilt in a different
            // order. An empty value is written back as "name=".
            for(Enumeration en = params.keys(); en.hasMoreElements(); ){
              key = (String)en.nextElement();
              if(param.equals(key) == true){
                arrElements[2] = (String)params.get(key);
              }else{
                if(count > 0){ remaining.append("&"); }
                remaining.append(key).append("=").append(params.get(key));
                count++;
              }
            }
            if(count > 0){
              arrElements[1] = remaining.toString();
            }
          }else{
            // When param is absent the fragment is kept verbatim, including its leading '#'. The
            // rebuilt string above has no '#'.
            arrElements[1] = url.substring(index);
          }
        }
      }
    }
    return arrElements;
  }

  //=====================================================================

  public static final String findFragmentParam(final String base, final String param){
    // Returns base without its fragment, plus "#name=value" for the first token whose name equals
    // param exactly (case-sensitive). Tokens without '=' are skipped. For example, "p#x=1&y=2"
    // with "y" gives "p#y=2".
    String result = base;
    if(TextUtil.isEmpty(base) == false){
      int index = base.indexOf('#');
      if(index > -1){
        result = base.substring(0, index);
        if(TextUtil.isEmpty(param) == false ){
          // eliminate all other params in this fragment:
          String allFragments = base.substring(index+1);
          StringTokenizer st = new StringTokenizer(allFragments, "&");
          while(st.hasMoreTokens() == true){
            String token = st.nextToken();
            int equals = token.indexOf("=");
            if(equals > -1){
              String name = token.substring(0, equals);
              String value = token.substring(equals+1);
              if(name.equals(param) == true){
                result = result + "#" + token;
                break;
              }
            }
          }
        }
      }
    }
    return result;
  }

  //=====================================================================

  public static final String removeFragmentParam(final String url, final String param){
    String result = url;
    if(url != null){
      // This is a plain text search over the whole url. When param occurs nowhere, the url is
      // returned as is.
      int index = url.indexOf(param);
      if(index != -1){
        String[] arrParts = splitFragmentParam(url, param);
        result = arrParts[0];
        if(arrParts[1] != null){
          result += (arrParts[1].startsWith("#") ? "" : "#") + arrParts[1];
        }
      }
    }
    return result;
  }

  //=====================================================================

  /** used to replace or add a fragment parameter (text after a #) like http://www.example.example/about/news#2 */
  public static final String setFragmentParam(final String url, final String param, final String value){
    String newUrl = url;

    int index = url.indexOf('#');
    if(index == -1){
      newUrl = url + "#" + param + "=" + (value != null ? value : "");
    }else{
      // The search starts at the '#', so param text in the path or query does not count.
      if(url.indexOf(param, index) == -1){
        newUrl = url + "&" + param + "=" + (value != null ? value : "");
      }else{
        String[] arrParts = splitFragmentParam(url, param);
        newUrl = arrParts[0] + "#";
        if(arrParts[1] != null){
          newUrl += (arrParts[1].startsWith("#") ? arrParts[1].substring(1) : arrParts[1]) + "&";
        }
        newUrl += param + "=";
        if(value != null){
          newUrl += value;
        }
      }
    }

    return newUrl;
  }

  //=====================================================================

  /** Esp. useful to pull out "pageNumber" from a url fragment from a url that
   * may or may not have a fragment (e.g. #2)
   */
  public static final String getFragmentParamOrDefault(final Object fragment, final String param, final String defaultValue){
    // The default applies only when param is absent. "#mode=" yields "", not the default.
    String result = defaultValue;

    String value = getFragmentParam(fragment, param);
    if(value != null){
      result = value;
    }

    return result;
  }

  //=====================================================================

  /**
   * extracts the (reference) text after a #
   * @return null if no reference param was found;  can be an empty string
   */
  public static final String getFragmentParam(final Object fragment, String param){
    if(fragment == null){
      return null;
    }

    // strip any leading and following (fragment) name/value pairs from the url.
    // e.g.  localhost/mini?user=1#pageNumber=1&mode=high
    if(param == null){
      // A null param reads the bare-value page number. The name is lower-cased to match the stored
      // keys.
      param = "pageNumber";
    }
    return (String)parseFragmentParams(fragment).get(param.toLowerCase());
  }

  //=====================================================================

  /**
   * Extracts the value of fragmentName using String.indexOf instead of tokenizing;
   * the value is read as if fragmentName were the first param after the #
   * and runs up to the next &.
   */
  public static String extractFragmentValue(final Object url, final String fragmentName){
    String result = null;

    if(url != null){
      String sUrl;
      // A DocumentSource is read through its key rather than toString().
      if(url instanceof DocumentSource){
        sUrl = ((DocumentSource)url).getKey();
      }else{
        sUrl = url.toString();
      }
      int position = sUrl.indexOf('#');
      if(position != -1){
        sUrl = position > 0 ? sUrl.substring(position-1) : " " + sUrl;
        position = sUrl.indexOf(fragmentName + "=");
        if(position != -1){
          // Assumes fragmentName follows the '#' directly. sUrl starts one char before the '#', so
          // the value begins after that char, the '#', the name and the '='. For example,
          // "a#page=4&x=1" with "page" gives offset 4+3=7 and the value "4".
          int equals = fragmentName.length()+3;
          if(equals < sUrl.length()){
            result = sUrl.substring(equals);
            int ampersand = result.indexOf("&");
            if(ampersand > 0){
              result = result.substring(0, ampersand);
            }
          }
        }
      }
    }
    return result;
  }

  //=====================================================================

}

//=============================================================================
