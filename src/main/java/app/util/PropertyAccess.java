/*
 * Static look-ups of boolean, String and int settings for a tag. Each getter first finds the
 * settings object registered for the tag. If one exists, it reads the value from there. Otherwise
 * it logs a trace and falls back to ViewerConfig's value for a null tag. Setting a boolean with no
 * settings object found only logs, so the value is lost. Double values skip the look-up and always
 * go straight to ViewerConfig.getDoubleFor.
 */
package app.util;

import app.document.ViewerConfig;
import app.document.ViewerSettings;

/**
 * Static access to settings properties by tag.
 *
 */
public class PropertyAccess extends ViewerSettings {

	public PropertyAccess(final String tag_) {
		super(tag_);
	}

	public static final boolean isAvailable() {
		return true;
	}
	
	public static final void setBooleanProperty(
			final ViewerConfig.BooleanOption key, final boolean value, final String tag) {

		// find is inherited from ViewerSettings; a null result means no settings exist for this
		// tag.
		final ViewerSettings props_ = find(tag);
		if (props_ != null) {
			props_.setBooleanValue(key, value);
		} else {
			logTrace(tag, "Unable to set boolean for " + key.getId());
		}
	}
	
	public static final boolean getBooleanProperty(final ViewerConfig.BooleanOption key, final String tag) {
		final ViewerSettings props_ = find(tag);
		if (props_ != null) {
			return props_.isSet(key);
		}
		logTrace(tag, "Unable to get boolean for " + key.getId() + ", using default");
		// The fallback passes a null tag, so it yields the value not tied to any tag.
		return ViewerConfig.isBooleanSet(null, key);
	}
	
	public static final String getStringProperty(final ViewerConfig.StringOption key, final String tag) {
		final ViewerSettings props_ = find(tag);
		if (props_ != null) {
			return props_.getStringOption(key);
		}
		logTrace(tag, "Unable to get str for " + key.getId() + ", using default");
		return ViewerConfig.getString(null, key);
	}
	
	public static final int getIntProperty(final ViewerConfig.IntOption key, final String tag) {
		final ViewerSettings props_ = find(tag);
		if (props_ != null) {
			return props_.getIntOption(key);
		}
		logTrace(tag, "Unable to get int for " + key.getId() + ", using default");
		return ViewerConfig.getInt(null, key);
	}

	/**
	 * Other names and argument orders the callers use for getBooleanProperty and for the double
	 * look-up of ViewerConfig.
	 */
	public static final boolean isEnabled(final ViewerConfig.BooleanOption key, final String tag) {
		return getBooleanProperty(key, tag);
	}

	public static final boolean isEnabledFor(final ViewerConfig.BooleanOption key, final String tag) {
		return getBooleanProperty(key, tag);
	}

	public static final boolean isSettingEnabled(final String tag, final ViewerConfig.BooleanOption key) {
		return getBooleanProperty(key, tag);
	}

	public static final boolean isOptionEnabled(final String tag, final ViewerConfig.BooleanOption key) {
		return getBooleanProperty(key, tag);
	}

	public static final double getDoubleProperty(final String tag, final ViewerConfig.DoubleOption key) {
		return ViewerConfig.getDoubleFor(tag, key);
	}

	public static void initHook() {
		ViewerSettings.initHook();
	}
}
