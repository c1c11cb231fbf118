package app.document;

import java.awt.Color;
import java.util.Vector;

import app.annotate.AnnotationDefaults;
import app.annotate.AnnotationProperties;
import app.graphic.ToolbarItem;
import font.FontRegistry;
import font.FontSpec;
import font.FontUtils;
import ji.res.Messages;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;
import valritor.util.TextUtil;

/**
 * Holds the ordered stamp list for one menu. The signature stamp is appended to the list once and
 * then updated in place. The help stamp is kept apart and never enters the list. As a MenuSource
 * it gives the entries of the stamp menu (getItems).
 */
public class StampMenu implements MenuSource {

	private String sourceToken;
	private Vector stamps;

	private Stamp signatureStamp;
	private Stamp helpStamp;

	private boolean built; // default=false

	/**
	 * Constructor.
	 */
	public StampMenu(String sourceToken) {
		stamps = new Vector();
		signatureStamp = null;
		helpStamp = null;
		built = false;
		this.sourceToken = sourceToken;
	}

	/**
	 * Method to add a stamp to the menu (no colors, no rotation).
	 * 
	 * @param label
	 * @param text
	 * @param font
	 * @param fontSize
	 */
	public final void addStamp(String label, String text, FontSpec font, int fontSize) {
		// Shorthand for a stamp with no colors, rotation 0, no context, suffix or prefix, and
		// scale 1.
		this.addStampDetailed(label, text, null, null, font, fontSize, 0, null, null, null, null, 1);
	}

	/**
	 * Method to add a stamp to the menu, with additional detail.
	 * 
	 * @param label
	 * @param text
	 * @param annotationColor
	 * @param textColor
	 * @param font
	 * @param fontSize
	 * @param rotation
	 * @param pwModify
	 * @param pwSecurity
	 * @param pwText
	 * @param annProperties
	 * @param scale
	 */
	public final void addStampDetailed(String label, String text, Color annotationColor, Color textColor, FontSpec font, int fontSize,
			int rotation, String pwModify, String pwSecurity, String pwText, AnnotationProperties annProperties, double scale) {

		// The label serves as both the stamp's name and its label.
		addEntry(new Stamp(label, label, text, annotationColor, textColor, font, fontSize, rotation, pwModify, pwSecurity, pwText,
				annProperties, scale));
	}

	/**
	 * Method to insert a stamp to the menu.
	 * 
	 * @param menuText
	 *            text label
	 * @param index
	 *            index in menu
	 * @param annProperties
	 *            dynamic properties to apply
	 * @return true if stamp was inserted,false otherwise
	 */
	public final boolean insertStamp(String menuText, int index, AnnotationProperties annProperties) {
		boolean inserted = false;
		try {
			if (this.stamps != null) {
				// An index past the end is clamped to an append. For example, size 3 and index 10
				// inserts at 3. A negative index makes insertElementAt throw, which the catch
				// below turns into false.
				if (this.stamps.size() < index) {
					index = this.stamps.size();
				}

				Stamp aStamp = null;
				if (annProperties != null) {
					// Stored property fields are read with fixed roles: borderWidth is the font
					// size, opacity is the rotation, and title, contents and author fill the last
					// three text slots. loadStamps reads them the same way.
					String label = (annProperties.creationDate != null) ? annProperties.creationDate : ViewerUtil.toLabel(menuText);
					aStamp = new Stamp(menuText, label, ViewerUtil.toLabel(menuText), annProperties.iconColor, annProperties.color,
							FontUtils.largeSpec(), annProperties.borderWidth, annProperties.opacity, annProperties.title,
							annProperties.contents, annProperties.author, annProperties, annProperties.scale);
				} else {
					// Without properties the stamp is blue, size 12, rotated 45, with scale 1.
					aStamp = new Stamp(menuText, ViewerUtil.toLabel(menuText), ViewerUtil.toLabel(menuText), new Color(0, 0, 255), null,
							FontUtils.largeSpec(), 12, 45, null, null, null, null, 1);
				}

				this.stamps.insertElementAt(aStamp, index);
				inserted = true;
			}
		} catch (Exception e) {
			inserted = false;
			jiLogManager.logText(this.sourceToken, ": Adding of annotation stamp failed (index:" + index + "):" + e.getMessage());
			jiLogManager.logTraceStackTrace(this.sourceToken, e);
		}

		return inserted;
	}

	/**
	 * Method to add a signature to the end of the stamp menu
	 * 
	 * @param signatureUrl
	 * @param menuText
	 * @param annProperties
	 *            dynamic properties to apply
	 * @param masterObject
	 * 
	 * @return number of stamps in the menu
	 */
	public final int setSignatureStamp(String signatureUrl, String menuText, AnnotationProperties annProperties, Object masterObject) {
		try {
			// Either empty check throws into the catch below, so nothing is added and the current
			// count is still returned.
			if (signatureUrl == null || signatureUrl.length() < 1) {
				throw new Exception("Stamp resource must be set to a value, not an empty string");
			}

			if (menuText == null || menuText.length() < 1) {
				throw new Exception("Menu text must be set to a value, not an empty string");
			}

			// The URL is rewritten only when this setting is on and a master object is given.
			if (ViewerSettings.isBooleanSet(this.sourceToken, ViewerSettings.filenetGroup) && masterObject != null) {
				signatureUrl = ViewerUtil.signatureUrl(this.sourceToken, masterObject.toString(), signatureUrl);
			}

			// Only the first call creates the stamp. Later calls change text and label on the same
			// object and append it again only when it is no longer in the list, so the menu never
			// holds two signature entries.
			if (this.signatureStamp == null) {
				FontSpec font = FontUtils.plainSpec();
				this.signatureStamp = new Stamp("lastsignature", ViewerUtil.toLabel(menuText), signatureUrl, new Color(0, 0, 255), null,
						font, 12, 45, null, null, null, annProperties, 1);

				this.addEntry(this.signatureStamp);
			} else {
				this.signatureStamp.text = signatureUrl;
				this.signatureStamp.label = ViewerUtil.toLabel(menuText);
				if (!this.stamps.contains(this.signatureStamp)) {
					this.addEntry(this.signatureStamp);
				}
			}
		} catch (Exception e) {
			jiLogManager.logText(this.sourceToken, ": Adding of signature stamp failed:" + e.getMessage());
			jiLogManager.logTraceStackTrace(this.sourceToken, e);
		}

		// Returned even when the call failed.
		return this.stamps.size();
	}

	/**
	 * Method to modify text of an existing stamp to change text.
	 * 
	 * @param newText
	 * @param index
	 *            of stamp in stamps menu
	 * 
	 * @return true if stamp text was uopdated, false otherwise
	 */
	public final boolean setStampText(String newText, int index) {
		boolean changed = false;
		try {
			// An index at or past the end returns false. A negative index throws in elementAt and
			// also ends as false.
			if (this.stamps != null && (this.stamps.size() > index)) {
				Stamp aStamp = (Stamp) this.stamps.elementAt(index);
				aStamp.text = ViewerUtil.toLabel(newText);
				changed = true;
			}
		} catch (Exception e) {
			jiLogManager.logText(this.sourceToken, ": Changing of annotation stamp text failed (index:" + index + "):" + e.getMessage());
			jiLogManager.logTraceStackTrace(this.sourceToken, e);
		}

		return changed;
	}

	/**
	 * Method to setup the Stamp menu.
	 * 
	 * @param viewerSettings
	 *            encapsulation of viewer settings
	 */
	public final void buildMenu(ViewerSettings viewerSettings) {
		// Any existing entries, such as ones from loadStamps or addEntry, count as built, so the
		// default stamps never overwrite them.
		if (this.stamps.size() > 0) {
			built = true;
		}

		if (built) {
			return;
		}

		FontSpec font = FontUtils.plainSpec();
		int fontSize = font.size;

		if (!viewerSettings.isSet(ViewerSettings.filenetGroup)) {
			// default font
			FontSpec font2 = FontUtils.createDefaultSpec();
			// This branch runs only when the setting is unset, so false is always passed here.
			fontSize = FontUtils.sizeOrDefault(viewerSettings.isSet(ViewerSettings.filenetGroup));

			// create the stamps
			addStamp(Messages.getMessage(467, this.sourceToken), Messages.getMessage(468, this.sourceToken), font2, fontSize);

			addStamp(Messages.getMessage(469, this.sourceToken), Messages.getMessage(470, this.sourceToken), font2, fontSize);

			addStamp(Messages.getMessage(471, this.sourceToken), Messages.getMessage(472, this.sourceToken), font2, fontSize);

			addStamp(Messages.getMessage(473, this.sourceToken), Messages.getMessage(474, this.sourceToken), font2, fontSize);

			addStamp(Messages.getMessage(475, this.sourceToken), Messages.getMessage(476, this.sourceToken), font2, fontSize);

			addStamp(Messages.getMessage(477, this.sourceToken), Messages.getMessage(478, this.sourceToken), font2, fontSize);
		} else {
			// With the group set but standard stamps off, no stamps are added, yet the menu is
			// still marked built.
			if (viewerSettings.isSet(ViewerSettings.useFileNetStandardStamps)) {
				FontSpec font2 = FontUtils.boldSpec();

				// create the stamps
				addStampDetailed(Messages.getMessage(599, this.sourceToken), Messages.getMessage(600, this.sourceToken), new Color(255, 0,
						0), null, font, 12, 0, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(601, this.sourceToken), Messages.getMessage(602, this.sourceToken), new Color(0, 0,
						255), null, font, 12, 45, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(603, this.sourceToken), Messages.getMessage(604, this.sourceToken), new Color(198,
						195, 198), null, font2, 24, 45, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(605, this.sourceToken), Messages.getMessage(606, this.sourceToken), new Color(0, 0,
						255), null, font, 12, 0, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(607, this.sourceToken), Messages.getMessage(608, this.sourceToken), new Color(0, 130,
						0), null, font, 12, 0, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(609, this.sourceToken), Messages.getMessage(610, this.sourceToken), new Color(0, 255,
						255), null, font2, 24, 45, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(611, this.sourceToken), Messages.getMessage(612, this.sourceToken), new Color(255, 0,
						0), null, font, 12, 0, null, null, null, null, 1);

				addStampDetailed(Messages.getMessage(613, this.sourceToken), Messages.getMessage(614, this.sourceToken), new Color(255, 0,
						0), new Color(255, 255, 0), font, 22, 45, null, null, null, null, 1);

				// The help stamp needs both settings. It is stored apart from the list, so it does
				// not change the stamp count.
				if (viewerSettings.isSet(ViewerSettings.filenetExtendedAnnotations)
						&& viewerSettings.isSet(ViewerSettings.signatureSelector)) {
					setHelpStamp();
				}
			}
		}

		// Set even when nothing was added, so later calls return at once.
		built = true;
	}

	/**
	 * Method to return all stamps for the menu
	 * 
	 * @return stamps
	 */
	public Vector getStamps() {
		// The live vector is returned, so changes made by callers change the menu itself.
		return stamps;
	}

	/**
	 * The stamps as the entries of a menu: entry i has the command "annstampmenu" + i, the stamp's
	 * label as its text and the stamp's look in its annotation fields.
	 */
	public ToolbarItem[] getItems(int depth) {
		ToolbarItem[] items = new ToolbarItem[stamps.size()];
		for (int i = 0; i < items.length; i++) {
			Stamp s = (Stamp) stamps.elementAt(i);
			ToolbarItem item = items[i] = new ToolbarItem();
			item.itemId = "annstampmenu" + i;
			item.customId = i;
			item.custom = true;
			item.resourceId = 0;
			item.menuText = s.label;
			item.setVisible(true);
			item.defaultState = true;
			item.customText = s.text;
			item.color = s.color;
			item.fillColor = s.fillColor;
			item.fontType = s.font;
			item.fontSize = s.fontSize;
			item.fontRotation = s.rotation;
			item.pwMod = s.hint;
			item.pwSec = s.suffix;
			item.pwText = s.prefix;
			item.annDefaults = s.properties;
		}
		return items;
	}

	/**
	 * Method to add a stamp entry to the menu
	 * 
	 * @param aStamp
	 */
	public void addEntry(Stamp aStamp) {
		stamps.addElement(aStamp);
	}

	/**
	 * Method to setup the help stamp.
	 * 
	 */
	public final void setHelpStamp() {
		String helpText = Messages.getMessage(616, this.sourceToken);

		// A null font and colors leave the defaults from the Stamp constructor. Size 0, rotation 0
		// and scale 0 are passed as given.
		String menuText = Messages.getMessage(ViewerUtil.parseIntOrDefault("615", -1), this.sourceToken);

		this.helpStamp = new Stamp("615", ViewerUtil.toLabel(menuText), helpText, null, null, null, 0, 0, null, null, null, null, 0);
	}

	/**
	 * Method to remove a stamp from the menu.
	 * 
	 * @param index
	 *            of stamp to remove
	 * 
	 * @return true if stamp removed, false otherwise
	 */
	public final boolean removeStamp(int index) {
		boolean removed = false;
		try {
			// The bounds rules match setStampText: too large returns false, and negative throws
			// and returns false.
			if (this.stamps != null && (this.stamps.size() > index)) {
				this.stamps.removeElementAt(index);
				removed = true;
			}

		} catch (Exception e) {
			removed = false;
			jiLogManager.logText(this.sourceToken, ": Removing of annotation stamp failed (index:" + index + "):" + e.getMessage());
			jiLogManager.logTraceStackTrace(this.sourceToken, e);
		}

		return removed;
	}

	/**
	 * Method to empty all current annotation stamps
	 * 
	 */
	public final void clearStamps() {
		// Only the list is emptied. The signature, the help stamp and the built flag are left as
		// they are, so a built menu is not refilled by buildMenu.
		try {
			if (this.stamps != null) {
				this.stamps.clear();
			}
		} catch (Exception e) {
			jiLogManager.logText(this.sourceToken, ": Clearing of annotation stamp menu failed:" + e.getMessage());
			jiLogManager.logTraceStackTrace(this.sourceToken, e);
		}

	}

	/**
	 * Method to get the current help stamp
	 * 
	 * @return help stamp
	 */
	public Stamp getHelpStamp() {
		return helpStamp;
	}

	/**
	 * Method to load list of (creation) stamps, with modification text and
	 * optional color and border settings.<br>
	 * 
	 * 
	 * @param stampIds
	 *            an id is the internal representation of the stamp (which could
	 *            be an image with some specific format)
	 * @param stampLabels
	 *            optional iconText of stamps (if null, reuse id)
	 * @param quoteChar
	 *            quote character for splitting of properties
	 * @param separatorChar
	 *            separator character for splitting of properties
	 * @param pairSeparatorChar
	 *            separator character for splitting of property values
	 * 
	 */
	public void loadStamps(String[] stampIds, String[] stampLabels, String quoteChar, String separatorChar, String pairSeparatorChar) {

		// A null array leaves the current menu untouched.
		if (stampIds == null) {
			return;
		}

		boolean firstStamp = true;
		String label = null;
		String text = null;
		String pwModify = null;
		String pwSecurity = null;
		String pwText = null;
		double scale = 0;

		Color iconColor = null;
		Color annotationColor = null;

		AnnotationProperties additionalProperties = null;

		boolean isImage = false;
		try {
			int rotation = 0;

			int fontSize = FontUtils.defaultSize();

			additionalProperties = new AnnotationProperties();

			for (int i = 0; i < stampIds.length; i++) {
				if (stampIds[i] != null) {
					text = stampIds[i];
					isImage = TextUtil.toLowerCase2(text).startsWith(ViewerUtil.getImagePrefix());

					// One properties object is reused for every id and reset each time. This is
					// possible because the Stamp constructor stores a copy, so entries do not
					// share state.
					additionalProperties.reset();
					// by default, use the font size as border width
					additionalProperties.borderWidth = FontUtils.defaultSize();

					// Per-entry defaults: label and text equal the id, the font size is the
					// default, rotation is 0 and scale is 1.
					label = text;
					iconColor = null;
					annotationColor = null;
					pwModify = null;
					pwSecurity = null;
					pwText = null;
					rotation = 0;
					fontSize = FontUtils.defaultSize();
					scale = 1; // default scale factor

					if (stampLabels != null && stampLabels.length > i) {

						// also the text could be specified in the value set, so
						// we
						// use these values first
						String[] stampProperties = ViewerUtil.splitDelimited(label, stampLabels[i], quoteChar, separatorChar);

						if (stampProperties != null) {
							// entries after the first are key value pairs,
							// separated by the pair separator
							boolean hasExtendedSettings = true;

							// This is a validation-only pass that starts at the second entry. For
							// example, with "=" as pair separator, "color=red" passes, while
							// "color" and "color=" both fail. A failure selects the positional
							// format below.
							try {
								parseProperties(null, stampProperties, quoteChar, separatorChar, pairSeparatorChar);
							} catch (Exception e) {
								hasExtendedSettings = false;
								jiLogManager.handleException(this.sourceToken, e);
							}

							if (hasExtendedSettings) {
								// The whole list is parsed again here by key. The result is the
								// same object that was passed in, since it is never null at this
								// point.
								additionalProperties = parseStampProperties(this.sourceToken, text, additionalProperties, stampLabels[i],
										quoteChar, separatorChar, pairSeparatorChar);

								label = additionalProperties.creationDate;
								text = additionalProperties.modificationDate;
								iconColor = additionalProperties.iconColor;
								annotationColor = additionalProperties.color;
								fontSize = additionalProperties.borderWidth;
								rotation = additionalProperties.opacity;

								pwSecurity = additionalProperties.contents;
								pwText = additionalProperties.author;
								pwModify = additionalProperties.title;
								scale = additionalProperties.scale;
							} else if (stampProperties.length > 1) {
								label = stampProperties[1];

								try {
									if (stampProperties.length > 2) {

										if (isImage) {
											// For an image id, the third value is appended to the
											// text in angle brackets instead of being read as a
											// color.
											text += "<" + stampProperties[2] + ">";
										} else {
											iconColor = ViewerUtil.parseColor(stampProperties[2], null);
											additionalProperties.fillColor = iconColor;
										}
									}

									if (!isImage) {
										if (stampProperties.length > 3) {
											annotationColor = ViewerUtil.parseColor(stampProperties[3], null);
											additionalProperties.color = annotationColor;
										}

										if (stampProperties.length > 5) {
											// Negative rotations are clamped. For example, -30
											// becomes 0.
											rotation = Math.max(ViewerUtil.parseIntSafe(stampProperties[5]), 0);
											additionalProperties.opacity = rotation;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Clearing waits for the first non-null id, so an array of only nulls keeps
					// the old menu. An exception later on leaves the old list gone with only part
					// of the new one added.
					if (firstStamp) {
						firstStamp = false;
						clearStamps();
					}

					// All loaded stamps use the large font, whatever the input says.
					addStampDetailed(label, text, iconColor, annotationColor, FontUtils.largeSpec(), fontSize, rotation, pwModify,
							pwSecurity, pwText, additionalProperties, scale);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.sourceToken, e);
		}
	}

	/**
	 * Method to parse a compact set of property pairs.
	 * 
	 * @param annotationProperties
	 *            optional vector to receive the property pairs
	 * @param stampProperties
	 *            properties to parse
	 * @param valueQuoteChar
	 *            character to use as quote (typically \" )
	 * @param valueSeparatorChar
	 *            char to use as separator
	 * @param pairSeparatorChar
	 *            char to use as separator between attribute and value (e.g. "=")
	 */
	private static void parseProperties(Vector annotationProperties, String[] stampProperties, String valueQuoteChar,
			String valueSeparatorChar, String pairSeparatorChar) throws Exception {
		// The first entry is skipped, and only the rest must be pairs. The method throws on the
		// first bad pair.
		for (int j = 1; j < stampProperties.length; j++) {
			String aProperty = stampProperties[j];

			// quotes may interfer or property and values: remove
			if (aProperty.startsWith(valueQuoteChar)) {
				aProperty = aProperty.substring(1);
			}

			if (aProperty.endsWith(valueQuoteChar)) {
				aProperty = aProperty.substring(0, aProperty.length() - 1);
			}

			int pos = aProperty.indexOf(pairSeparatorChar);

			if (!ViewerUtil.isEmpty(aProperty)) {
				// The separator must exist and cannot be the last character, so every kept pair
				// has a non-empty value.
				if (pos < 0 || (pos >= aProperty.length() - 1)) {
					throw new Exception("Property list seems to be missing a value pair (see '" + aProperty + "')");
				}

				if (annotationProperties != null) {
					annotationProperties.addElement(aProperty);
				}
			}
		}
	}

	/**
	 * Method to parse a compact set of property pairs.
	 * 
	 * @param sourceToken
	 *            human-readable token to use in logging
	 * 
	 * @param key
	 *            key of stamp (e.g. value from stamp id)
	 * @param additionalProperties
	 *            properties to fill (created if null)
	 * @param compactList
	 *            properties to parse
	 * @param valueQuoteChar
	 *            character to use as quote (typically \" )
	 * @param valueSeparatorChar
	 *            char to use as separator
	 * @param pairSeparatorChar
	 *            char to use as separator between attribute and value (e.g. "=")
	 * @return the parsed annotation properties
	 */
	public static final AnnotationProperties parseStampProperties(String sourceToken, String key, AnnotationProperties additionalProperties,
			String compactList, String valueQuoteChar, String valueSeparatorChar, String pairSeparatorChar) {
		boolean parseIt = true;
		Vector annotationProperties = null;

		try {
			if (additionalProperties == null) {
				additionalProperties = new AnnotationProperties();
			}

			String[] stampProperties = ViewerUtil.splitDelimited("", compactList + valueQuoteChar + valueSeparatorChar, valueQuoteChar,
					valueSeparatorChar);

			if (stampProperties != null) {
				annotationProperties = new Vector();

				try {
					parseProperties(annotationProperties, stampProperties, valueQuoteChar, valueSeparatorChar, pairSeparatorChar);
				} catch (Exception e) {
					// On a validation failure the passed properties are returned unchanged,
					// without the reset below.
					parseIt = false;
					System.out.println(e.getMessage());
					jiLogManager.handleException(sourceToken, e);
				}
			}

			if (parseIt) {
				// The reset happens only after validation passes. The text defaults to the key,
				// and the menu label and icon default to the key when it is non-null.
				additionalProperties.reset();
				additionalProperties.borderWidth = FontUtils.defaultSize();
				additionalProperties.modificationDate = key;

				boolean isImage = false;
				if (key != null) {
					additionalProperties.creationDate = key;
					additionalProperties.icon = key;
					isImage = TextUtil.toLowerCase2(key).startsWith(ViewerUtil.getImagePrefix());
				}

				// Keys are matched in lower case and values are trimmed. A repeated key overwrites
				// the earlier value, except color on an image key, which appends again.
				for (int i = 0; i < annotationProperties.size(); i++) {
					try {
						String aProperty = (String) annotationProperties.elementAt(i);
						int pos = aProperty.indexOf(pairSeparatorChar);

						if (pos < 0 || (pos >= aProperty.length() - 1)) {
							// should not happen (error message already before)
							continue;
						}

						// get property name token (case-insensitive properties)
						String token = TextUtil.toLowerCase2(aProperty.substring(0, pos));

						// set value
						String value = ViewerUtil.trimText(aProperty.substring(pos + 1));

						if (token.equals("menu")) {
							additionalProperties.creationDate = value;
						} else if (token.equals("color")) {
							// annotation font color
							if (isImage) {
								// For an image key K, color=red turns the text into K<red>.
								additionalProperties.modificationDate += "<" + value + ">";
							} else {
								additionalProperties.iconColor = ViewerUtil.parseColor(value, null);
								additionalProperties.fillColor = additionalProperties.iconColor;
							}
						} else if (token.equals("fillcolor")) {
							// annotation fill color
							if (!isImage) {
								additionalProperties.color = ViewerUtil.parseColor(value, null);
							}

						} else if (token.equals("border")) {
							// page
							if (!isImage) {
								int page = ViewerUtil.parseIntOrDefault(value, -1);
								// Only 0 and 1 are stored. Any other value, including the -1 used
								// for bad input, is ignored.
								switch (page) {
								case 0:
								case 1:
									additionalProperties.page = page;
								}
							}
						} else if (token.equals("linewidth")) {
							// line width
							if (!isImage) {
								int borderWidth = ViewerUtil.parseIntOrDefault(value, -1);

								// Bad input gives -1 and is ignored, while 0 is accepted.
								if (borderWidth > -1) {
									additionalProperties.zOrder = borderWidth;
								}
							}
						} else if (token.equals("burn")) {
							// burn
							additionalProperties.autoSize = new Boolean(ViewerUtil.parseBooleanOrDefault(value, true));
						} else if (token.equals("burnable")) {
							// burn
							boolean flag = ViewerUtil.parseBooleanOrDefault(value, true);
							additionalProperties.autoWrap = new Boolean(flag);

							// Key order matters. If burn came before burnable, burn is kept. If
							// burn comes after, it overwrites this value.
							if (additionalProperties.autoSize == null
									&& !ViewerSettings.isBooleanSet(sourceToken, ViewerSettings.annRedactToggleIcon)) {
								additionalProperties.autoSize = new Boolean(flag);
							}
						} else if (token.equals("rotation")) {
							// rotation
							if (!isImage) {
								additionalProperties.opacity = ViewerUtil.parseIntOrDefault(value, 0);
							}

						} else if (token.equals("fontheight")) {
							// font height
							if (!isImage) {
								// Bad input stores -1, which loadStamps then uses as the font
								// size.
								additionalProperties.borderWidth = ViewerUtil.parseIntOrDefault(value, -1);
							}
						} else if (token.equals("reverseredact")) {
							// reverse redaction flag
							additionalProperties.flipped = true;

						} else if (token.equals("cutout")) {
							// cutout flag
							additionalProperties.rotated = true;

						} else if (token.equals("pwmodify")) {
							// pwModify (settings for permissions)
							additionalProperties.title = value;

						} else if (token.equals("pwsecurity")) {
							// pwSecurity (settings for permissions)
							additionalProperties.contents = value;

						} else if (token.equals("pwtext")) {
							// pwText (settings for permissions)
							additionalProperties.author = value;

						} else if (token.equals("read")) {
							// visible
							additionalProperties.visible = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("modify")) {
							// printable
							additionalProperties.printable = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("print")) {
							// locked
							additionalProperties.lockedFlag = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("execute")) {
							// hidden
							additionalProperties.hiddenFlag = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("delete")) {
							// selectable
							additionalProperties.selectable = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("modifysecurity")) {
							// movable
							additionalProperties.movable = ViewerUtil.parseBooleanOrDefault(value, false);

						} else if (token.equals("owner")) {
							// owner
							additionalProperties.text = value;

						} else if (token.equals("label")) {
							// label
							additionalProperties.label = value;

						} else if (token.equals("helptext")) {
							// help text
							additionalProperties.replyTo = value;

						} else if (token.equals("scale")) {

							// Unparsable input falls back to 0.
							additionalProperties.scale = ViewerUtil.parseNumber(ViewerUtil.trimText(value), 0);

						} else if (token.equals("type")) {
							int stampType = AnnotationDefaults.parseType(value);

							// Only types 1, 7 and 11 are stored. Any other result, including -1,
							// leaves the sequence unchanged.
							if (stampType != -1) {
								switch (stampType) {
								case 1:
								case 7:
								case 11:
									additionalProperties.sequence = stampType;
								}
							}
						}
					} catch (Exception ex) {
						// A failing property is skipped, and the rest are still applied.
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return additionalProperties;
	}

	/**
	 * Entry for stamp list.
	 * 
	 */
	public static class Stamp {

		/**
		 * A menu entry. The constructor copies font, properties and colors, so later changes to
		 * the caller's objects do not reach the stamp.
		 */
		public String name;
		public String label;
		public String text;
		public Color color;
		public Color fillColor;

		public FontSpec font;
		public int fontSize;
		public int rotation;

		public String hint;
		public String suffix;
		public String prefix;

		public boolean enabled;

		public AnnotationProperties properties;
		public double scale;

		/**
		 * Constructor.
		 * 
		 * @param name
		 * @param label
		 * @param text
		 * @param color
		 * @param fillColor
		 * @param font
		 * @param fontSize
		 * @param rotation
		 * @param context
		 * @param suffix
		 * @param prefix
		 * @param properties
		 * @param scale
		 */
		public Stamp(String name, String label, String text, Color color, Color fillColor, FontSpec font, int fontSize, int rotation,
				String context, String suffix, String prefix, AnnotationProperties properties, double scale) {
			this.name = null;
			this.label = null;
			this.text = null;
			this.color = null;
			this.fillColor = null;
			// These defaults matter only for the font, properties and colors when their arguments
			// are null, since every other field is overwritten below.
			this.font = FontUtils.createDefaultSpec();
			this.fontSize = FontRegistry.defaultSize;
			this.rotation = 0;
			this.hint = null;
			this.suffix = null;
			this.prefix = null;
			this.enabled = false;
			this.properties = null;
			this.scale = 1;// by default we have full scaling

			this.name = name;
			this.label = label;
			this.text = text;

			if (font != null) {
				this.font = font.copy();
			}

			this.fontSize = fontSize;
			this.rotation = rotation;

			this.hint = context;
			this.suffix = suffix;
			this.prefix = prefix;

			this.enabled = enabled;

			if (properties != null) {
				this.properties = properties.copy();
			}

			if (color != null) {
				// The copy is opaque, because Color(int) ignores the alpha bits returned by
				// getRGB.
				this.color = new Color(color.getRGB());
			}

			if (fillColor != null) {
				this.fillColor = new Color(fillColor.getRGB());
			}

			this.scale = scale;
		}
	}

}
