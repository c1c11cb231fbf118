/*
 * Holds the editable attributes of one annotation as public fields, plus a private set of
 * per-instance default values that reset copies back in. The constructor calls reset, so a new
 * instance and a reset one start from the same state. copy builds a fresh instance that way and
 * then overwrites its public fields from this one, and equals compares most public fields together
 * with the private defaults. The public static font settings are read by createDefaultFont, which
 * runs for each instance when its defaultFont field is initialised, so changing them affects only
 * instances created afterwards.
 */
package app.annotate;

import java.awt.Color;

import font.FontSpec;
import app.util.ViewerUtil;

public class AnnotationProperties {

    // Default font properties
    private static String   defaultFontName = "arial";
    /**
     * Public and mutable: a change here reaches every createDefaultFont call made after it,
     * including the defaultFont of each new instance, but not fonts already built. For example,
     * setting this to 48 before constructing gives that instance a size 48 default font, while
     * earlier instances keep 84.
     */
    public static int       defaultFontSize = 84;
    public static boolean   defaultFontBold = true;
    public static boolean   defaultFontItalic = false;
    public static boolean   defaultFontUnderline = false;

    /**
     * Per-instance defaults that reset copies into the public fields; nothing in this class
     * reassigns them after initialisation, and reset leaves them as they are.
     */
    private String          defaultTitle = null;
    private String          defaultAuthor = null;
    private String          defaultContents = null;
    private Color           defaultColor = null;
    private Color           defaultFillColor = null;
    /**
     * Set by createDefaultFont as a field initialiser, which runs before the constructor body
     * calls reset, so reset finds it set and font starts out as this same object.
     */
    private FontSpec        defaultFont = createDefaultFont();
    private String          defaultText = null;
    private int             defaultOpacity = 0;
    private int             defaultBorderWidth = -1;
    private int             defaultRotation = -1;
	private boolean			defaultVisible = true;
	private boolean			defaultPrintable = true;
	private boolean			defaultLocked = true;
	private boolean			defaultHidden = true;
	private boolean			defaultSelectable = true;
	private boolean			defaultMovable = true;
	private int				defaultLineWidth = 1;

    /**
     * Public attributes that callers read and write directly; reset assigns each of them and copy
     * transfers each of them to the new instance.
     */
    public String   title = null;
    public String   author = null;
    public String   contents = null;
    public Color    color = null;
    public Color    fillColor = null;
    public FontSpec font = null;
    public int      opacity = 0;
    public int      borderWidth = -1;
    public String   text = null;
    public String   subject = null;
    public String   label = null;
        
    /**
     * Instance state with no private default: reset sets it to false, while copy and equals carry
     * it along like the other fields.
     */
    public boolean  selected = false;

    public boolean  modified = false;

	// Is the annotation locked
    public boolean  locked = false;

	// Is the annotation visible
    public boolean  visible = true;

    /**
     * Separate from locked: reset sets this from defaultLocked (true) while locked goes to false,
     * so right after reset lockedFlag is true and locked is false.
     */
    public boolean  lockedFlag = true;

    public boolean  hiddenFlag = true;

    public boolean  printable = true;

	// Is the annotation selectable
    public boolean  selectable = true;
	// Is the annotation movable
    public boolean  movable = true;

        
    public String   creationDate = null;
    public String   modificationDate = null;
    public Color    iconColor = null;
    public String   icon = null;
    public String   reference = null;
    public String   replyTo = null;

    public int      page = -1;
        
    public int      sequence = -1;

    /**
     * Tri-state: null means not set. copy makes a new Boolean with the same value, and equals
     * treats null as equal only to null.
     */
    public Boolean autoSize = null;

    public Boolean autoWrap = null;

    /**
     * Burn overrides, tri-state like autoSize: null means the defaults decide.
     */
    public Boolean burnable = null;

    public Boolean burn = null;
    
    /**
     * reset puts this and sequence back to -1; copy and equals carry both.
     */
    public int zOrder = -1;

    public double scale = 0;

    public boolean flipped = false;
    
    public boolean rotated = false;

	/**
	 * Leaves all setup to reset, so the starting state is exactly what reset assigns.
	 */
	public AnnotationProperties() {
        reset();
	}

    /**
     * Final, so the constructor's call cannot run an override in a subclass before that subclass
     * is initialised. Fields with a private default take it; the rest get fixed values. The
     * private defaults themselves are not touched.
     */
    public final void reset() {
        title = defaultTitle;
        author = defaultAuthor;
        contents = defaultContents;
        color = defaultColor;
        fillColor = defaultFillColor;
        font = defaultFont;
        opacity = defaultOpacity;
        borderWidth =  defaultBorderWidth;
        text = defaultText;

        selectable = defaultSelectable;
        movable = defaultMovable;
        hiddenFlag = defaultHidden;
        lockedFlag = defaultLocked;
        printable = defaultPrintable;
		visible = defaultVisible;

        subject = null;
        selected = false;
        modified = false;
        locked = false;
        creationDate = null;
        modificationDate = null;
        iconColor = null;
        icon = null;
        reference = null;
        replyTo = null;
        page =  defaultRotation;
        sequence = -1;
        autoSize = null;
        autoWrap = null;
        zOrder = -1; 
        scale = defaultLineWidth;
        flipped = false;
        rotated = false;
        burnable = null;
        burn = null;
        label = null;

        // Note: The class static font properties are not part of the instance
        // properties, so are not reset here.
    }

    /**
     * Starts from a new, reset instance, so its private defaults come from that instance rather
     * than from this one, then copies every public field. References such as font, color and the
     * strings end up shared with this object, not duplicated.
     */
    public AnnotationProperties copy() {
        AnnotationProperties p = new AnnotationProperties();
        p.title = this.title;
        p.author =  this.author;
        p.contents = this.contents;
        p.color = this.color;
        p.fillColor = this.fillColor;
        p.font = this.font;
        p.opacity = this.opacity;
        p.borderWidth =  this.borderWidth;
        p.text = this.text;
        p.selectable = this.selectable;
        p.movable = this.movable;
        p.hiddenFlag = this.hiddenFlag;
        p.lockedFlag = this.lockedFlag;
        p.printable = this.printable;
        p.visible = this.visible;
        p.subject = this.subject;
        p.selected = this.selected;
        p.modified = this.modified;
        p.locked = this.locked;
        p.page = this.page;
        p.sequence = this.sequence;
        // When the source value is null nothing is assigned; the copy keeps the null that its
        // constructor's reset already put there.
        if (this.autoSize != null)
            p.autoSize = new Boolean(this.autoSize.booleanValue());
        if (this.autoWrap != null)
            p.autoWrap = new Boolean(this.autoWrap.booleanValue());
        p.zOrder = zOrder;
        p.creationDate = this.creationDate;
        p.modificationDate = this.modificationDate;
        p.iconColor = this.iconColor;
        p.icon = this.icon;
        p.reference = this.reference;
        p.replyTo = this.replyTo;
        p.modified = this.modified;
        p.scale = this.scale;
        p.flipped = this.flipped;
        p.rotated = this.rotated;
        p.label = this.label;
        p.burnable = this.burnable;
        p.burn = this.burn;

        return p;
    }
    
    /**
     * Reads the static font settings at call time and builds a new FontSpec on each call, so two
     * calls made with the same settings return distinct objects.
     */
    public static FontSpec createDefaultFont() {
        return new FontSpec(defaultFontName, defaultFontSize, defaultFontBold,
                defaultFontItalic, defaultFontUnderline);
    }


    /**
     * Compares field by field and returns false at the first difference; an instance of a subclass
     * never equals one of this class because getClass must match. label, burnable and burn are not
     * compared, so instances differing only in those are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AnnotationProperties other = (AnnotationProperties) obj;
        if (modified != other.modified)
            return false;
        if (locked != other.locked)
            return false;
        if (subject == null) {
            if (other.subject != null)
                return false;
        }
        else if (!subject.equals(other.subject))
            return false;
        if (page != other.page)
            return false;
        if (autoSize == null) {
            if (other.autoSize != null)
                return false;
        }
        else if (!autoSize.equals(other.autoSize))
            return false;
        if (autoWrap == null) {
            if (other.autoWrap != null)
                return false;
        }
        else if (!autoWrap.equals(other.autoWrap))
            return false;
        if (fillColor == null) {
            if (other.fillColor != null)
                return false;
        }
        else if (!fillColor.equals(other.fillColor))
            return false;
        // The private defaults are compared as well; defaultFont goes through FontSpec.matches in
        // the same way as font.
        if (defaultRotation != other.defaultRotation)
            return false;
        if (defaultFillColor == null) {
            if (other.defaultFillColor != null)
                return false;
        }
        else if (!defaultFillColor.equals(other.defaultFillColor))
            return false;
        if (defaultColor == null) {
            if (other.defaultColor != null)
                return false;
        }
        else if (!defaultColor.equals(other.defaultColor))
            return false;
        if (defaultBorderWidth != other.defaultBorderWidth)
            return false;
        if (defaultFont == null) {
            if (other.defaultFont != null)
                return false;
        }
        else if (!defaultFont.matches(other.defaultFont))
            return false;
        if (defaultText == null) {
            if (other.defaultText != null)
                return false;
        }
        else if (!defaultText.equals(other.defaultText))
            return false;
        if (defaultTitle == null) {
            if (other.defaultTitle != null)
                return false;
        }
        else if (!defaultTitle.equals(other.defaultTitle))
            return false;
        if (defaultContents == null) {
            if (other.defaultContents != null)
                return false;
        }
        else if (!defaultContents.equals(other.defaultContents))
            return false;
        if (defaultAuthor == null) {
            if (other.defaultAuthor != null)
                return false;
        }
        else if (!defaultAuthor.equals(other.defaultAuthor))
            return false;
        if (defaultOpacity != other.defaultOpacity)
            return false;
        if (defaultLineWidth != other.defaultLineWidth)
            return false;
        if (this.defaultSelectable != other.defaultSelectable)
            return false;
        if (defaultHidden != other.defaultHidden)
            return false;
        if (defaultPrintable != other.defaultPrintable)
            return false;
        if (defaultMovable != other.defaultMovable)
            return false;
        if (defaultLocked != other.defaultLocked)
            return false;
        if (defaultVisible != other.defaultVisible)
            return false;
        if (color == null) {
            if (other.color != null)
                return false;
        }
        else if (!color.equals(other.color))
            return false;
        if (borderWidth != other.borderWidth)
            return false;
        if (font == null) {
            if (other.font != null)
                return false;
        }
        else if (!font.matches(other.font))
            return false;
        if (replyTo == null) {
            if (other.replyTo != null)
                return false;
        }
        else if (!replyTo.equals(other.replyTo))
            return false;
        if (reference == null) {
            if (other.reference != null)
                return false;
        }
        else if (!reference.equals(other.reference))
            return false;
        if (zOrder != other.zOrder)
            return false;
        if (iconColor == null) {
            if (other.iconColor != null)
                return false;
        }
        else if (!iconColor.equals(other.iconColor))
            return false;
        if (creationDate == null) {
            if (other.creationDate != null)
                return false;
        }
        else if (!creationDate.equals(other.creationDate))
            return false;
        if (modificationDate == null) {
            if (other.modificationDate != null)
                return false;
        }
        else if (!modificationDate.equals(other.modificationDate))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        }
        else if (!text.equals(other.text))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        }
        else if (!title.equals(other.title))
            return false;
        if (contents == null) {
            if (other.contents != null)
                return false;
        }
        else if (!contents.equals(other.contents))
            return false;
        if (author == null) {
            if (other.author != null)
                return false;
        }
        else if (!author.equals(other.author))
            return false;
        if (opacity != other.opacity)
            return false;
        if (selected != other.selected)
            return false;
        // scale is a double, so it is compared through ViewerUtil.sameDouble instead of !=.
        if (!ViewerUtil.sameDouble(scale, other.scale))
            return false;
        if (flipped != other.flipped)
            return false;
        if (rotated != other.rotated)
            return false;
        if (selectable != other.selectable)
            return false;
        if (hiddenFlag != other.hiddenFlag)
            return false;
        if (printable != other.printable)
            return false;
        if (movable != other.movable)
            return false;
        if (lockedFlag != other.lockedFlag)
            return false;
        if (visible != other.visible)
            return false;
        if (icon == null) {
            if (other.icon != null)
                return false;
        }
        else if (!icon.equals(other.icon))
            return false;
        if (sequence != other.sequence)
            return false;
        // Reached only when every compared field matched.
        return true;
    }

}
