/*
 * Declares two per-parameter checks: setting a flag and comparing a new value.
 */
package app.graphic;

public interface ParamCheck {
	boolean applyFlag(String paramName, boolean turnOn);
	boolean sameValue( String paramName, String newValue );
}
