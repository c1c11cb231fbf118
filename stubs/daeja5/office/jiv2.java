package daeja5.office;

/**
 * Version class of the Office engine library, which doc.filter.office.OfficeFilter looks for with
 * ji.res.LibraryLoader.fetch before it uses the engines. In this build the library is the
 * stand-in engines under stubs/ (com.renririx.ooxml.api, com.daeja.asposecells.api), on the
 * class path, so the class only marks them as present.
 */
public final class jiv2
{
  private jiv2()
  {
  }
}
