package com.ibm.dv.extension.daejartf;

/**
 * Version class of the RTF converter library, which lorvarix.filter.email.RtfConverterLoader
 * looks for with ji.res.LibraryLoader.fetch before it loads the converter. In this build the
 * converter is the stand-in RTFtoHTMLConverter beside it, on the class path, so the class only
 * marks it as present.
 */
public final class jiv2
{
  private jiv2()
  {
  }
}
