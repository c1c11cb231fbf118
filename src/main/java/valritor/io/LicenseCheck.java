/*
 * Reports unlicensed unless the static int field T of jid reads as 101; any reflection failure
 * also counts as unlicensed.
 */
package valritor.io;

import java.lang.reflect.Field;

public class LicenseCheck {
	public static final boolean isUnlicensed() {
		try {
			Field tF = jid.class.getDeclaredField("T");
			int tVal = tF.getInt(null);
			return (tVal != 101);
		} catch (Exception e) {
			// Don't care, assume unlicensed
		}
		return true;
	}
}
