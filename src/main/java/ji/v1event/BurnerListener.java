/*
 * Receives BurnerEvent notifications, plus report calls carrying a string and four integers.
 */
package ji.v1event;

public interface BurnerListener {
    public void onBurnerEvent(BurnerEvent be);

    public void report(String o, int mode, int attrs, int alignment,
            int jitta_tiheys);
}
