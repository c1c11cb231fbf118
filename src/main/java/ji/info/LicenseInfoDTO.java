/*
 * Describes one licensed module for jiLicDTO: its type code, an optional text stored as end with
 * empty text kept as null, and an install marker that is null unless setNotInstalled sets it to
 * "n".
 */
package ji.info;

import app.util.ViewerUtil;

public class LicenseInfoDTO {

    protected String type;
    protected String end;
    protected String installState;


    LicenseInfoDTO(String modType, String modEndDate) {
        this.type = modType;
        if (ViewerUtil.isEmpty(modEndDate))
            this.end = null;
        else
            this.end = modEndDate;
        this.installState = null;
    }

    public String getType() {
        return type;
    }

    public String getEnd() {
        return end;
    }

    public void setNotInstalled() {
        installState = "n";
    }

    public String isInstalled() {
        return installState;
    }
}
