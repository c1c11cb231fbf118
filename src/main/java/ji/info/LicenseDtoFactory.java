/*
 * Builds a jiLicDTO snapshot from a ProductInfo. The general fields are copied across, with start
 * and end dates taken for the VIEWER product. Then every Product value is checked, and each
 * enabled license whose module type is set becomes a LicenseInfoDTO entry.
 */
package ji.info;

import static app.io.ProductInfo.Product.VIEWER;

import app.io.ProductInfo;
import app.io.ProductInfo.Product;

public class LicenseDtoFactory {

    public static jiLicDTO create(final String productCode, final ProductInfo productInfo)
    {
        jiLicDTO jiLicDTO = null;
        jiLicDTO = new jiLicDTO(productInfo.getNum());
        jiLicDTO.setTrial(productInfo.isTrial());
        jiLicDTO.setStart(productInfo.getStart(VIEWER));
        jiLicDTO.setEnd(productInfo.getEnd(VIEWER));
        jiLicDTO.setCountry(productInfo.getCountry());
        jiLicDTO.setCompany(productInfo.getCompany());
        jiLicDTO.setContact(productInfo.getContact());
        jiLicDTO.setRCompany(productInfo.getRCompany());
        jiLicDTO.setRProduct(productInfo.getRProduct());
        jiLicDTO.setREmail(productInfo.getREmail());
        jiLicDTO.setRSite(productInfo.getRSite());
        jiLicDTO.setRAllowIgnorePro(productInfo.isRAllowIgnorePro());
        jiLicDTO.setTestBuild(productInfo.isTestBuild());

        LicenseInfoDTO info = null;
        ModuleLicense license = null;
        Product[] products = Product.values();
        Product modType = null;
        for (int i = 0; i < products.length; i++)
        {
            // Entries are added in the declaration order of the Product values.
            license = productInfo.getLicense(products[i]);
            if (license != null && license.isEnabled())
            {
                modType = license.getModuleType();
                if (modType != null)
                {
                    // The license description is passed as the entry's second argument and is
                    // stored in its end field.
                    info = new LicenseInfoDTO(modType.getCode(), license.getDescription());
                    if (!license.isInstalled())
                        info.setNotInstalled();
                    // Entries whose module type code is null are dropped.
                    if (info.getType() != null)
                        jiLicDTO.addModule(info);
                }
            }

        }
        return jiLicDTO;
    }

}
