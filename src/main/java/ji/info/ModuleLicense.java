/*
 * Read-only view of one module's license state, as used by the license text and DTO builders.
 */
package ji.info;

import app.io.ProductInfo;

public interface ModuleLicense {

    public boolean isEnabled();

    public String getDescription();

    public ProductInfo.Product getModuleType();

    public boolean isInstalled();

    public boolean isTrial();
}
