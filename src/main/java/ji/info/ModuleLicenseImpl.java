/*
 * Mutable ModuleLicense whose installed and trial answers both derive from one status code, while
 * enabled is a plain flag that starts false.
 */
package ji.info;

import app.io.ProductInfo.Product;

public class ModuleLicenseImpl implements ModuleLicense {

    private Product moduleType;
    private boolean supported;

    /**
     * Null or any code other than n means installed, and only t means trial. So t counts as both
     * installed and trial, and n as neither.
     */
    private String status;
    private boolean enabled;
    private String label;
    private String description;


    public ModuleLicenseImpl(final Product type) {
        moduleType = type;
        status = null;
        enabled = false;
        supported = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Product getModuleType() {
        return moduleType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean isInstalled() {
        return status == null || !"n".equals(status);
    }

    @Override
    public boolean isTrial() {
        return status != null && "t".equals(status);
    }
}
