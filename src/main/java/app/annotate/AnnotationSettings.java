/*
 * Parses "key=value" text entries into a table whose keys are normalised with
 * ViewerUtil.toLowerForFlags under the package name. It answers typed lookups that normalise the
 * requested key the same way. Integer and scaled-double reads are multiplied by a multiplier that
 * starts at 1. Plain doubles and strings are returned unscaled.
 */
package app.annotate;

import java.util.Hashtable;

import app.util.ViewerUtil;

public class AnnotationSettings
{

  /**
   * Maps each normalised key to its trimmed value, and a later entry with the same normalised key
   * replaces an earlier one.
   */
  private Hashtable<String,String> values;
  /**
   * Only getInt and getScaledDouble apply this; with multiplier 2, a stored "5" makes getInt
   * return 10.
   */
  private int multiplier;
  private boolean frozen;
  private String namespace;

  public AnnotationSettings(AnnotationDefaults.Entries settings,String pkgName)
  {
    namespace=pkgName;
    values=new Hashtable<String,String>();
    frozen=false;
    multiplier=1;
    Object entry;
    String key;
    String value;
    int n=settings.size();
    for (int i=0;i<n;i++)
    {
      entry=settings.elementAt(i);
      key="";
      value="";
      // Each entry is cast to String, so a non-string entry throws ClassCastException.
      String text=(String)entry;
      int equalsPos=text.indexOf("=");
      // Text without '=' is skipped. Splitting happens at the first '=', so " Width = a=b" stores
      // the normalised "Width" with the value "a=b".
      if (equalsPos >= 0)
      {
        key=ViewerUtil.toLowerForFlags(ViewerUtil.trimText(text.substring(0,equalsPos)),4,pkgName);
        value=ViewerUtil.trimText(text.substring(equalsPos+1));
        values.put(key,value);
      }

    }
  }

  public void freeze()
  {
    frozen=true;
  }

  public boolean isFrozen()
  {
    return frozen;
  }

  public void setMultiplier(int mult)
  {multiplier=mult;
  }

  public boolean hasValue(String key)
  {
    String value=values.get(ViewerUtil.toLowerForFlags(key,4,namespace));
    // True only when the normalised key maps to a value that ViewerUtil.isEmpty does not treat as
    // empty.
    return !ViewerUtil.isEmpty(value);
  }

  public int getInt(String key,int defaultVal) throws Exception
  {
    String value=values.get(ViewerUtil.toLowerForFlags(key,4,namespace));
    // The multiplier applies to whatever parseIntOrDefault returns, so a default it returns is
    // scaled as well.
    return  ViewerUtil.parseIntOrDefault(value,defaultVal) * multiplier;
  }

  public double getScaledDouble(String key,double defaultVal) throws Exception
  {
    String value=values.get(ViewerUtil.toLowerForFlags(key,4,namespace));
    return ViewerUtil.parseNumber(value,defaultVal) * multiplier;
  }

  public double getDouble(String key,double defaultVal) throws Exception
  {
    String value=values.get(ViewerUtil.toLowerForFlags(key,4,namespace));
    // Unlike getScaledDouble, no multiplier is applied here.
    return ViewerUtil.parseNumber(value,defaultVal);
  }

  /* Get string value for setting, or empty if not found */
  public String getString(String key)
  {
    return getStringOrDefault(key,"");
  }

  public String getStringOrDefault(String key,String defaultVal)
  {
    // The key is normalised as stored before lookup; an empty stored value also yields the default.
    key=ViewerUtil.toLowerForFlags(key,4,namespace);
    if (ViewerUtil.isEmpty(values.get(key))) return defaultVal;
    else return values.get(key);
  }

}
