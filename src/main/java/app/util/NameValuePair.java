/*
 * Holds a name and a value, parsed from "name=value" text or given directly; toString joins them
 * back with "=".
 */
package app.util;

/**
 * NameValuePair.
 */
public class NameValuePair {
	private String name;

	private String value;

	public NameValuePair(String nameValString) {

		if (nameValString == null) {
			this.name = null;
			this.value = null;
		} else {
			// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; both "a" and
			// "a=" give value "".
			int equalsPos = nameValString.indexOf("=");
			if (equalsPos == -1) {
				this.name = nameValString;
				this.value = "";
			} else {
				this.name = nameValString.substring(0, equalsPos);
				equalsPos++;
				if (equalsPos < nameValString.length()) {
					this.value = nameValString.substring(equalsPos);
				} else {
					this.value = "";
				}
			}
		}
	}

	public NameValuePair(String nameVal, String value) {

		this.name = nameVal;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
