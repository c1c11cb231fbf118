/*
 * Callback interface receiving either an integer or a string value.
 */
package app.graphic;

public interface ValueListener
{
	public void onIntValue(int value);
	public void onStringValue(String value);
}
