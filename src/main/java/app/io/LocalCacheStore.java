package app.io;

import java.io.File;

import ji.info.ModuleLicense;

/**
 * The viewer's local store of its build and licence information, kept in a folder on the local
 * disk. The licence data reaches it encoded (the cache seed); this build cannot read that encoding,
 * so the information it gives holds no licence: nothing it returns answers "licensed".
 */
public class LocalCacheStore
{
  private final String location;
  private final boolean create;
  private byte[] seed;
  private String appName;

  public LocalCacheStore(String location, Object owner, boolean create)
  {
    this.location = location;
    this.create = create;
  }

  /** Opens the store of the application: its folder is made when create was set. */
  public void load(String appName, Object source, byte[] seed, boolean readOnly)
  {
    this.appName = appName;
    this.seed = seed;
    if (create && location != null) {
      new File(location).mkdirs();
    }
  }

  /** The folder of the store. */

  /** The build information of the application: without readable licence data, none is licensed. */
  public ProductInfo getBuildInfo(String name)
  {
    return new Unlicensed((name != null) ? name : appName, location);
  }

  /** Build information that holds no licence. */
  private static final class Unlicensed implements ProductInfo
  {
    private final String name;
    private final String path;

    Unlicensed(String name, String path)
    {
      this.name = name;
      this.path = path;
    }

    @Override public boolean isEnabled() { return false; }
    @Override public String getProductName() { return valritor.util.ProductInfo.getOverrideProductName(); }
    @Override public String getVersion() { return null; }
    @Override public String getVendor() { return null; }
    @Override public String getEdition() { return null; }
    @Override public boolean isLicensed() { return false; }
    @Override public boolean isTrial() { return false; }
    @Override public ModuleLicense getLicense(Product module) { return null; }
    @Override public String getPath() { return path; }
    @Override public String getRegion() { return null; }
    @Override public String getLocale() { return null; }
    @Override public String getOwner() { return name; }
    @Override public boolean isBundled() { return false; }
    @Override public String getSerial() { return null; }
    @Override public boolean isSupported(Product mod) { return false; }
    @Override public boolean isExpired() { return false; }
    @Override public boolean isDebug() { return false; }
    @Override public String getKeyFor(Product product) { return null; }
    @Override public String getStatus(Product product) { return null; }
    @Override public void setActive(Product product) { }
    @Override public String formatLabel(String domain) { return domain; }
  }
}
