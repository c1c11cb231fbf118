package valritor.util;

//
// Base class for product information.
//
public class ProductBase implements BrandingSource {
}
