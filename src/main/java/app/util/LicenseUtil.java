package app.util;

import app.io.ProductInfo;
import ji.info.ModuleLicense;

/**
 * Licence questions about the annotation module, answered from the licence information of the
 * viewer's environment (AppEnvironment.getProvider). Without licence information the answer is
 * no.
 */
public final class LicenseUtil
{
  private LicenseUtil()
  {
  }

  /** The licence information of the named viewer's environment, or null when there is none. */
  private static ProductInfo providerOf(String name)
  {
    try {
      return AppEnvironment.getInstance(name).getProvider();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Whether the licence information enables the annotation module and has not expired. */
  public static boolean hasAnnotationLicense(String name)
  {
    ProductInfo info = providerOf(name);
    if (info == null) {
      return false;
    }
    ModuleLicense license = info.getLicense(ProductInfo.Product.ANNOTATIONS);
    return license != null && license.isEnabled() && !info.isExpired();
  }

  /** Whether the product is licensed and its annotation module too. */
  public static boolean canAnnotate(String name)
  {
    ProductInfo info = providerOf(name);
    return info != null && info.isLicensed() && hasAnnotationLicense(name);
  }
}
