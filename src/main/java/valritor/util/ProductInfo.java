package valritor.util;

//
// Utility class to hold common product identity and branding
//
public class ProductInfo extends ProductBase {

	// Allows custom branding to be applied.
	public static boolean customized = true;

	// Company name and support/contact info if customized.
	public static String companyName = null;
	public static String productName = null;
	public static String supportUrl = null;
	public static String supportEmail = null;
	/**
	 * Only setProductName with override set ever makes this true, and nothing shown resets it.
	 * Once true, buildProductName no longer appends the Professional suffix.
	 */
	public static boolean productNameSet = false;

	// Override to use to fully override product name.
	public static String overrideProductName = null;

	// Branding allowed flag.
	public static boolean brandingAllowed = true;

	// Performance monitoring flag.
	private static boolean monitorFlag = false;
	private static boolean showBranding = true;
	private static boolean trialMode = false;

	private static boolean professional = false;
	/**
	 * JAVASCRIPT outranks professional in buildProductName: the Virtual tag replaces the
	 * Professional one.
	 */
	private static Platform mode = Platform.JAVA;

	/*
	 * Set product mode
	 */
	public static final void setMode(Platform pmode) {
		mode = pmode;
	}

	/*
	 * Set professional mode
	 */
	public static final void setProfessional(boolean mode) {
		professional = mode;
	}

	/*
	 * Set override product name
	 */
	public static final void setOverrideProductName(String oname) {
		overrideProductName = oname;
	}

	/*
	 * Utility to get and ensure non-empty company name.
	 */
	public static final String companyNameOrDefault(String text, boolean branding) {
		// With branding off, the default is returned even when a company name has been set.
		// Otherwise a null or empty stored name also falls back to the default.
		if (branding == false) {
			return "Velmora Inc.";
		}

		String name = getCompanyName();
		if (TextUtil.isEmpty(name)) {
			name = "Velmora Inc.";
		}
		return name;
	}

	/*
	 * Utility to get and ensure non-empty support URL.
	 */
	public static final String supportUrlOrDefault(String text, boolean branding) {
		// Same rule as companyNameOrDefault: branding off, or a null or empty stored URL, gives
		// the default.
		if (branding == false) {
			return "http://www.velmora.example/support";
		}

		String name = getSupportUrl();
		if (TextUtil.isEmpty(name)) {
			name = "http://www.velmora.example/support";
		}
		return name;
	}

	/*
	 * Set explicit product name.
	 */
	public static final void setProductName(String value, boolean override) {
		// Null, blank or "-" input leaves the stored name untouched, so this setter cannot clear a
		// name back to null. Passing override false never resets productNameSet.
		String trim = TextUtil.trimText(value);
		if (!TextUtil.isEmpty(trim) && trim.equals("-") == false) {
			productName = trim;
			if (override) {
				productNameSet = true;
			}
		}
	}

	/*
	 * Set explicit company name.
	 */
	public static final void setCompanyName(String value) {
		String trim = TextUtil.trimText(value);
		// As with the product name, null, blank or "-" keeps the current value.
		if (!TextUtil.isEmpty(trim) && trim.equals("-") == false) {
			companyName = trim;
		}
	}

	/*
	 * Get company name
	 */
	public static final String getCompanyName() {
		return companyName;
	}

	/*
	 * Set explicit support URL.
	 */
	public static final void setSupportUrl(String value) {
		String trim = TextUtil.trimText(value);
		if (!TextUtil.isEmpty(trim) && trim.equals("-") == false) {
			supportUrl = trim;
		}
	}

	/*
	 * Get support url
	 */
	public static final String getSupportUrl() {
		return supportUrl;
	}

	/*
	 * Set explicit support email
	 */
	public static final void setSupportEmail(String value) {
		String trim = TextUtil.trimText(value);
		if (!TextUtil.isEmpty(trim) && trim.equals("-") == false) {
			supportEmail = trim;
		}
	}

	/*
	 * Get support email
	 */
	public static final String getSupportEmail() {
		return supportEmail;
	}

	/*
	 * Build final product name put together from different parts.
	 */
	private static final String buildProductName(String text, boolean hasLiteral) {
		String BASE = hasLiteral ? "Velmora\u00AE Quillon\u00AE ViewONE\u00AE" : "Velmora Quillon ViewONE";
		String use = BASE;
		// The custom name replaces the base only when customized, trial mode and branding allowed
		// all hold and a name is stored.
		if (customized && isTrialMode() && brandingAllowed && !TextUtil.isEmpty(productName)) {
			use = productName;
		}

		String tag = "<productname>";
		if (professional && productNameSet == false) {
			tag = "<productname> Professional";
		}

		if (mode == Platform.JAVASCRIPT) {
			tag = "<productname> Virtual";
		}

		// The order matters. The suffixed tag still contains the placeholder, so the second
		// replace fills in the name. For example, professional mode gives "<productname>
		// Professional" and then "Name Professional". Only the second step is case-insensitive.
		String tmpText = StringUtil.replace(text, "<productname>", tag);
		tmpText = StringUtil.replaceIgnoreCase(tmpText, "<productname>", use);
		return tmpText;
	}

	/*
	 * Get product name
	 */
	public static final String getProductName() {
		// This form has the registered marks; applyBranding passes false and gets the plain name.
		return buildProductName("<productname>", true);
	}

	/*
	 * Apply branding to message.
	 */
	public static final String applyBranding(String text) {
		// Build final product name
		String tmpText = buildProductName(text, false);

		// If base version then no other changes
		if (!customized) {
			// When not customized, only the product name substitution applies; URLs, emails and
			// company names are left as given.
			return tmpText;
		}

		// In trial mode with branding allowed apply custom branding.
		if (isTrialMode() && brandingAllowed) {
			// Contact/support url replacements
			if (!TextUtil.isEmpty(supportUrl)) {
				// Replace full and abbreviated URLs with custom
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "http://www.quillon.example", supportUrl);
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "www.quillon.example", supportUrl);
			}

			// Contact email replacements
			if (!TextUtil.isEmpty(supportEmail) || isTrialMode()) {
				// Replace support address with custom
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "support@quillon.example", supportEmail);
			}

			// Upgrade email replacements
			if (!TextUtil.isEmpty(supportEmail)) {
				// Replace upgrade address if support is set.
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "upgrade@quillon.example", supportEmail);
			}

			// Company name replacements.
			if (!TextUtil.isEmpty(companyName)) {
				// The longer phrase goes first. Otherwise the single word would be replaced inside
				// it and leave a stray " works" behind.
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "quillon works", companyName);
				tmpText = StringUtil.replaceIgnoreCase(tmpText, "quillon", companyName);
			}
		}

		return tmpText;
	}

	/*
	 * Set performance monitoring flag.
	 */
	public static final void setMonitorFlag(boolean performMonitor) {
		monitorFlag = performMonitor;
	}

	/**
	 * Set branding flag (rebrand or not)
	 * 
	 * @param showBrand
	 */
	public static final void setShowBranding(boolean showBrand) {
		showBranding = showBrand;
	}

	/**
	 * Return branding flag (rebrand or not)
	 * 
	 * @return True if branding is shown
	 */
	public static final boolean isShowBranding() {
		return showBranding;
	}

	/**
	 * Set trial mode flag
	 * 
	 * @param trialFlag
	 */
	public static final void setTrialMode(boolean trialFlag) {
		trialMode = trialFlag;
	}

	/**
	 * Return trial mode flag
	 * 
	 * @return True if trial mode
	 */
	public static final boolean isTrialMode() {
		return trialMode;
	}

	/**
	 * Get override product name if set.
	 * 
	 */
	public static final String getOverrideProductName() {
		// Check for full override of text
		if (overrideProductName != null) {
			// Returns null when no override has been set.
			return overrideProductName;
		}
		return null;
	}

	/**
	 * Return license text.
	 */
	public static final String getLicenseText() {
		StringBuffer buffer = new StringBuffer();
		// The same three conditions as the custom product name. In this branch the company's
		// license sentence comes before the standard notice, and the generic license paragraph is
		// left out.
		if (customized && isTrialMode() && brandingAllowed) {
			buffer.append(StringUtil.replaceIgnoreCase(
					"This Program is licensed under the terms of the license agreement from <companyname> accompanying the Program.\n\n",
					"<companyname>", getCompanyName()));
			buffer.append(
					"Licensed Materials - Property of Velmora Inc. 5725-Q02, 5725-Q03, 5725-Q04 \u00a9 Copyright 1997, 2015 Velmora Inc. Velmora, the Velmora logo, Quillon and ViewONE are trademarks of Velmora Inc., registered in many jurisdictions worldwide. ");
			buffer.append("Other product and service names might be trademarks of Velmora or other companies.");
		} else {
			buffer.append(
					"Licensed Materials - Property of Velmora Inc. 5725-Q02, 5725-Q03, 5725-Q04 \u00a9 Copyright 1997, 2015 Velmora Inc. Velmora, the Velmora logo, Quillon and ViewONE are trademarks of Velmora Inc., registered in many jurisdictions worldwide. ");
			buffer.append("Other product and service names might be trademarks of Velmora or other companies.");
			buffer.append(" ");
			buffer.append(
					"This Program is licensed under the terms of the license agreement accompanying the Program. This license agreement may be either located in a Program directory folder or library identified as \"License\" or \"Non_Velmora_License\", if applicable, or provided as a printed license agreement. Please read this agreement carefully before using the Program. By using the Program, you agree to these terms.");
		}
		return buffer.toString();
	}

	// Production/Platform mode
	public static enum Platform {
		JAVA, JAVASCRIPT
	}
}
