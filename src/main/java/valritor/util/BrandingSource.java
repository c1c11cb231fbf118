package valritor.util;

//
// Interface to mark class as providing product branding info.
//
public interface BrandingSource {

}
