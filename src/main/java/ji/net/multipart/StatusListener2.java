/*
 * Callback that receives status labels during processing and a completion notice.
 */
package ji.net.multipart;

public interface StatusListener2 {

  public void onStatus(String label);

  public void onComplete();
}
