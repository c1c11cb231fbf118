/*
 * Returns the branded form of a fixed product-name placeholder through ProductInfo.
 */
package ji.res;

import valritor.util.ProductInfo;

public class ProductNames {

  public static final String resolveProductName(String productName) {
    return ProductInfo.applyBranding("<productname>");
  }


}
