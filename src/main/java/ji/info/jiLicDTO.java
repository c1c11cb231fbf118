/*
 * Carries license data for one installation: number, dates, trial flag, contact details, the
 * r-prefixed fields and a list of module entries. Setters other than addModule are package
 * private, so only code in ji.info such as LicenseDtoFactory fills it, while the getters are
 * public. toString hands the object to ReflectiveSerializer to produce JSON.
 */
package ji.info;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.ReflectiveSerializer;

public class jiLicDTO {

    private String num;
    private String start;
    private String end;
    private boolean trial;
    private boolean support;
    private boolean testBuild;
    /**
     * Created empty in the constructor and only ever appended to, so it is never null.
     */
    private ArrayList<LicenseInfoDTO> modInf;

    private String contact;
    private String company;
    private String country;

    private String rProduct;
    private String rCompany;
    private String rEmail;
    private String rSite;
    private boolean rAllowIgnorePro;


    public jiLicDTO(String lineNum) {
        num = lineNum;
        modInf = new ArrayList<LicenseInfoDTO>();
    }

    void setStart(String current) {
        this.start = current;
    }

    public String getStart() {
        return start;
    }

    void setEnd(String now) {
        this.end = now;
    }

    public String getEnd() {
        return end;
    }

    public String getNum() {
        return num;
    }

    /**
     * Returns a new array of the current entries on each call, so changing the array does not
     * change the list.
     */
    public LicenseInfoDTO[] getModInf() {

        return modInf.toArray(new LicenseInfoDTO[modInf.size()]);
    }

    public boolean isTrial() {
        return trial;
    }

    void setCompany(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public boolean isSupport() {
        return support;
    }

    /**
     * Entries keep their insertion order, and duplicates are not rejected.
     */
    public void addModule(LicenseInfoDTO info) {
        modInf.add(info);
    }

    void setTrial(boolean trial) {
        this.trial = trial;
    }

    public String getContact() {
        return contact;
    }

    void setContact(String contact) {
        this.contact = contact;
    }

    public String getRProduct() {
        return rProduct;
    }

    void setRProduct(String rProduct) {
        this.rProduct = rProduct;
    }

    public String getRCompany() {
        return rCompany;
    }

    void setRCompany(String rCompany) {
        this.rCompany = rCompany;
    }

    public String getREmail() {
        return rEmail;
    }

    void setREmail(String rEmail) {
        this.rEmail = rEmail;
    }

    public String getRSite() {
        return rSite;
    }

    void setRSite(String rSite) {
        this.rSite = rSite;
    }

    public boolean isRAllowIgnorePro() {
        return rAllowIgnorePro;
    }

    void setRAllowIgnorePro(boolean rAllowIgnorePro) {
        this.rAllowIgnorePro = rAllowIgnorePro;
    }

    void setTestBuild(boolean testBuild) {
        this.testBuild = testBuild;
    }

    public boolean isTestBuild() {
        return testBuild;
    }

    @Override
    public String toString()
    {
        // A new serializer is created on every call, so the output always reflects the current
        // field values.
        return new ReflectiveSerializer(this, new Class[] { this.getClass(),
                ModuleLicense.class,
                ModuleLicense[].class,
                HashMap.class }, new Class[] { String.class, boolean.class, int.class } ).toJson(false);
    }
}
