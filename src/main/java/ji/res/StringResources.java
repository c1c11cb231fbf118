/*
 * Contract for strings looked up by numeric id or key, with loading.
 */
package ji.res;

public interface StringResources {
    public String getString(int pId);
    public void reset();
    public void load();
    public String lookup(String pKeyString);
    public String getLocale();
    public String getPath();
}
