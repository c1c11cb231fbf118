/*
 * Holds the settings of one toolbar or menu entry as a mutable record: sizes, ids, hot keys, help
 * text, menu links, custom text and images, colours, font and annotation defaults. Nearly all
 * fields are public and callers set them directly, while the constructor gives each its starting
 * value; only the visibility flag and the menu state sit behind accessors. The menu state is kept
 * as a nullable Boolean so callers can tell a state that was never set from one set to false.
 */
package app.graphic;

import java.awt.Color;

import app.annotate.AnnotationProperties;
import font.FontSpec;
import font.FontUtils;
import ji.v1base.CheckMenuEntry;
import ji.v1base.MenuEntry;
import ji.v1base.PruneMenu;

public class ToolbarItem
{
	public int width; // DEFAULT 0

	public int height; // DEFAULT 0

	public String itemId; // DEFAULT null

	public boolean added; // DEFAULT false

	public int resourceId; // DEFAULT 1

	public int customId; // DEFAULT 0

	public int resourceIndex; // DEFAULT 0

	public int[] hotKey; // DEFAULT null;

	public String strHotKey; // DEFAULT null;

	public int[] modifiers; // DEFAULT null;

	private boolean visible; // DEFAULT false

	public boolean toggle; // DEFAULT false

	public boolean defaultState; // DEFAULT false

	public int initState; // DEFAULT 2

	public String helpRaised; // DEFAULT null

	public String helpInset; // DEFAULT null

	public boolean requiresFileAccess; // DEFAULT false

	public boolean separateEnable; // DEFAULT false

	public String friendlyName; // DEFAULT null

	// Menu properties
	public String menuSection; // DEFAULT null

	public String menuText; // DEFAULT null

	public ImageButton button; // DEFAULT null

	public PruneMenu menu; // DEFAULT null

	public MenuEntry menuItem; // DEFAULT null

	public CheckMenuEntry menuCheck; // DEFAULT null

	public String menuAction; // DEFAULT null

	public boolean springy; // DEFAULT false

	public boolean custom; // DEFAULT false

	public boolean separator; // DEFAULT false

	public boolean menuEnabled; // DEFAULT false

	/**
	 * Three-valued: null until setMenuState is first called, then TRUE or FALSE; none of the shown
	 * methods can set it back to null.
	 */
	private Boolean menuState; // DEFAULT null

	public boolean keyEnabled; // DEFAULT true

	public boolean alwaysDisabled; // DEFAULT false

	public String customText; // DEFAULT null

	public String customImage1; // DEFAULT null

	public String customImage2; // DEFAULT null

	public Color color; // DEFAULT null

	public Color fillColor; // DEFAULT null

	public FontSpec fontType; // DEFAULT FontUtils.createDefaultSpec()

	public int fontSize; // DEFAULT 0

	public int fontRotation; // DEFAULT 0

	public String pwMod; // DEFAULT null;

	public String pwSec; // DEFAULT null;

	public String pwText; // DEFAULT null;

	public AnnotationProperties annDefaults; // DEFAULT null

	public int topMenu; // DEFAULT 0

	public String menuId; // DEFAULT ""

	@Override
	public String toString()
	{
		// Prints menuState through isMenuState, so an unset state shows as false; hotKey and
		// modifiers are arrays and therefore print as Java's default array text rather than their
		// contents.
		return "jiToolbarItem [width=" + width + ", height=" + height + ", id=" + this.itemId + ", added=" + this.added + ", resourceId=" + this.resourceId + ", customId=" + this.customId + ", resourceIndex=" + this.resourceIndex + ", hotKey=" + this.hotKey + ", strHotKey=" + this.strHotKey + ", modifiers=" + this.modifiers + ", visible=" + this.visible + ", toggle=" + this.toggle + ", defaultState=" + this.defaultState + ", initState=" + this.initState + ", helpRaised=" + this.helpRaised + ", helpInset=" + this.helpInset + ", requiresFileAccess=" + this.requiresFileAccess + ", separateEnable=" + this.separateEnable + ", friendlyName=" + this.friendlyName + ", menuSection=" + this.menuSection + ", menuText=" + this.menuText + ", button=" + this.button + ", menu=" + this.menu + ", menuItem=" + this.menuItem + ", menuCheck=" + this.menuCheck + ", menuAction=" + this.menuAction + ", springy=" + this.springy + ", custom=" + this.custom
						+ ", separator=" + this.separator + ", menuEnabled=" + this.menuEnabled + ", menuState=" + this.isMenuState() + ", keyEnabled=" + this.keyEnabled + ", alwaysDisabled=" + this.alwaysDisabled + ", customText=" + this.customText + ", customImage1=" + this.customImage1 + ", customImage2=" + this.customImage2 + ", color=" + this.color + ", fillColor=" + this.fillColor + ", fontType=" + this.fontType + ", fontSize=" + this.fontSize + ", fontRotation=" + this.fontRotation + ", pwMod=" + this.pwMod + ", pwSec=" + this.pwSec + ", pwText=" + this.pwText + ", annDefaults=" + this.annDefaults + ", topMenu=" + this.topMenu + ", menuId=" + this.menuId + "]";
	}

	/**
	 * Sets every field explicitly, so the values that differ from Java's defaults matter most:
	 * resourceId starts at 1, initState at 2, keyEnabled at true, menuId at an empty string rather
	 * than null, and fontType at a spec obtained from FontUtils.createDefaultSpec().
	 */
	public ToolbarItem()
	{
		this.width = 0;
		this.height = 0;
		this.itemId = null;
		this.added = false;
		this.resourceId = 1;
		this.customId = 0;
		this.resourceIndex = 0;
		this.hotKey = null;
		this.strHotKey = null;
		this.modifiers = null;

		this.visible = false;

		this.toggle = false;
		this.defaultState = false;

		this.initState = 2;

		this.helpRaised = null;
		this.helpInset = null;
		this.requiresFileAccess = false;

		this.separateEnable = false;

		this.friendlyName = null;

		// Menu properties
		this.menuSection = null;
		this.menuText = null;

		this.button = null;
		this.menu = null;
		this.menuItem = null;
		this.menuCheck = null;
		this.menuAction = null;

		this.springy = false;

		this.custom = false;

		this.separator = false;

		this.menuEnabled = false;

		this.menuState = null;

		this.keyEnabled = true;

		this.alwaysDisabled = false;

		this.customText = null;
		this.customImage1 = null;
		this.customImage2 = null;

		this.color = null;
		this.fillColor = null;
		this.fontType = FontUtils.createDefaultSpec();
		this.fontSize = 0;
		this.fontRotation = 0;

		this.pwMod = null;
		this.pwSec = null;
		this.pwText = null;

		this.annDefaults = null;

		this.topMenu = 0;
		this.menuId = "";
	}

	/**
	 * Visibility is only a stored flag here; setting it does not touch the button or menu objects
	 * this item holds.
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * Use this where an unset state must behave as unchecked; callers that need to know whether a
	 * state was ever set should use getMenuStateValue instead.
	 */
	public boolean isMenuState()
	{
		// A null state counts as false
		return (this.menuState == null ? false : this.menuState.booleanValue());
	}

	/**
	 * Returns the raw value, which is null for an item whose state was never set.
	 */
	public Boolean getMenuStateValue()
	{
		return this.menuState;
	}

	public void setMenuState(boolean state)
	{
		this.menuState = new Boolean(state);
	}
}
