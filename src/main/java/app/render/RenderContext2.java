/*
 * Holds one set of render settings: tone values measured against an image tile's defaults, source,
 * render and scaled sizes, resolutions, orientation and job flags. Every constructor chains into
 * the last one, which copies the arguments and then derives contrastValue, the render-size
 * fallbacks, scaleLarger, noScale and applyEnhance, in that order, because each step reads fields
 * set by an earlier one. equals and hashCode cover every field except applyEnhanceActive. That
 * field is the only one that can change after construction, so changing it never alters equality
 * or hash.
 */
package app.render;

import app.image.ImageResult;
import app.image.ImageTile;
import ji.v1event.StatusListener2;

public class RenderContext2
{
    /**
     * Taken from the tile's contrast. It is the threshold above which contrast is boosted, and the
     * reference for isDefaultContrast.
     */
    private final int defaultContrast;
    /**
     * Taken from the tile's luminance and used only by isDefaultLuminance and the equality
     * methods.
     */
    private final int defaultLuminance;

    protected final int brightness;
    protected final int contrast;
    /**
     * Derived from contrast. It equals contrast at or below the tile default and is boosted above
     * it, never beyond 1024.
     */
    protected final int contrastValue;
    protected final int luminance;
    protected final int pixelDepth;
    
    protected final boolean useResolutionEqualization;
    protected final double yOrigResolution;
    protected final double yResolution;
    protected final boolean doubleUp;
    protected final int doubleUpValue;
    protected final double xResolution;
    protected final int height;
    protected final int width;
    /**
     * Never 0 after construction, because 0 falls back to height. Negative values are kept and
     * force scaleLarger to false.
     */
    protected final int renderHeight;
    protected final int renderWidth;
    protected final int rotation;
    protected final int flip;
    protected final boolean applyEnhance;
    protected final boolean enhance;
    /**
     * Starts equal to applyEnhance but is not final, so it can be switched off later while
     * applyEnhance keeps the value computed at construction.
     */
    protected boolean applyEnhanceActive;
    protected final int scaleHeight;
    protected final int scaleWidth;
    /**
     * True only when both scale dimensions exceed the source dimensions and both render dimensions
     * are positive.
     */
    protected final boolean scaleLarger;
    /**
     * True only when the scale size equals the source size exactly in both dimensions.
     */
    protected final boolean noScale;
    protected final boolean copyingImage;
    protected final boolean inverted;
    protected final StatusListener2 statusListener;
    protected final boolean thumbnail;
    protected final boolean printing;
    protected final boolean autoEnhanceStateEnabled;
    protected final int enhanceState;

    /**
     * Builds a context from plain sizes using ImageTile.DEFAULT and its own brightness, contrast
     * and luminance, so isDefaultContrast and isDefaultLuminance both return true. The render size
     * equals the source size, resolutions are 1.0, the double-up value is 1, the listener is null
     * and all flags are false. Because enhance is false, applyEnhance is always false here.
     */
    public RenderContext2(int width, 
                         int height, 
                         int scaleWidth, 
                         int scaleHeight, 
                         boolean inverted, 
                         int rotation, 
                         int flip, 
                         int pixelDepth)
    {
        // width and height are passed twice, once as the source size and once as the render size.
        this(ImageTile.DEFAULT, 
             ImageTile.DEFAULT.brightness, 
             ImageTile.DEFAULT.contrast, 
             ImageTile.DEFAULT.luminance, 
             pixelDepth, 
             width, 
             height, 
             1, 
             false, 
             1.0, 
             1.0, 
             false, 
             1.0, 
             width, 
             height, 
             scaleWidth, 
             scaleHeight, 
             false, 
             0, 
             inverted, 
             rotation, 
             flip, 
             null, 
             false, 
             false, 
             false,
             false,
             false,
             false);
    }

    /**
     * Reads the source size, double-up settings, resolutions and render size from imageResult,
     * which must be non-null because it is dereferenced at once. A render size of 0 in the result
     * later falls back to the source size.
     */
    public RenderContext2(ImageTile imageTile, 
                         int brightness, 
                         int contrast, 
                         int luminance,
                         ImageResult imageResult, 
                         int pixelDepth, 
                         int scaleWidth, 
                         int scaleHeight, 
                         boolean enhance, 
                         int enhanceState, 
                         boolean inverted,
                         int rotation,
                         int flip,
                         StatusListener2 statusListener, 
                         boolean printing, 
                         boolean thumbnail, 
                         boolean copyingImage,
                         boolean autoEnhanceStateEnabled,
                         boolean enhanceAllowed,
                         boolean extraFlag)
    {
        this(imageTile,
             brightness,
             contrast,
             luminance,
             pixelDepth,
             imageResult.getWidth(),
             imageResult.getHeight(),
             imageResult.getDoubleUpValue(),
             imageResult.isDoubleUp(),
             imageResult.yOrigResolution,
             imageResult.getYResolution(),
             imageResult.useResolutionEqualization,
             imageResult.getXResolution(),
             imageResult.renderWidth,
             imageResult.renderHeight,
             scaleWidth, 
             scaleHeight, 
             enhance, 
             enhanceState, 
             inverted, 
             rotation,
             flip,
             statusListener, 
             printing, 
             thumbnail, 
             copyingImage,
             autoEnhanceStateEnabled,
             enhanceAllowed,
             extraFlag);
    }

    /**
     * Copies every argument and then derives the dependent values. imageTile must be non-null,
     * since its contrast and luminance become the defaults.
     */
    public RenderContext2(ImageTile imageTile, 
                         int brightness, 
                         int contrast, 
                         int luminance,
                         int pixelDepth, 
                         int width, 
                         int height, 
                         int doubleUpValue, 
                         boolean doubleUp, 
                         double yOrigResolution, 
                         double yResolution,
                         boolean useResolutionEqualization,
                         double xResolution,
                         int renderWidth,
                         int renderHeight,
                         int scaleWidth,
                         int scaleHeight,
                         boolean enhance,
                         int enhanceState,
                         boolean inverted,
                         int rotation,
                         int flip,
                         StatusListener2 statusListener,
                         boolean printing,
                         boolean thumbnail,
                         boolean copyingImage,
                         boolean autoEnhanceStateEnabled,
                         boolean enhanceAllowed,
                         boolean extraFlag)
    {
        this.brightness = brightness;
        this.luminance = luminance;
        this.defaultLuminance = imageTile.luminance;
        this.defaultContrast = imageTile.contrast;
        this.contrast = contrast;
        // Example with a default of 512: contrast 768 gives setting 25*256/512 = 12 (12.5
        // truncated), so contrastValue is 768+144 = 912. Contrast 1100 gives setting 27 and
        // 1100+729, which is capped to 1024, so contrastValue can end up below contrast.
        if (contrast > defaultContrast)
        {
            // contrast above the default is boosted quadratically, capped at 1024
            int setting = 25 * (contrast - defaultContrast) / 512;
            // contrast is above the default here, so setting turns negative only when 25 times the
            // difference overflows int. In that case contrastValue becomes 0.
            if (setting < 0)
            {
                contrastValue = 0;
            }
            else
            {
                contrastValue = Math.min(contrast + setting * setting, 1024);
            }
        }
        else
        {
            // At or below the default, contrast passes through unchanged, with no cap or floor.
            contrastValue = contrast;
        }
        // A render size of 0 means the source size. Both lines must run before the scaleLarger
        // test, which reads this.renderWidth and this.renderHeight.
        this.renderWidth = (renderWidth == 0) ? width : renderWidth;
        this.renderHeight = (renderHeight == 0) ? height : renderHeight;
        this.rotation = rotation;
        this.flip = flip;
        this.statusListener = statusListener;
        this.printing = printing;
        this.thumbnail = thumbnail;
        this.copyingImage = copyingImage;
        this.autoEnhanceStateEnabled = autoEnhanceStateEnabled;
        this.enhanceState = enhanceState;
        this.inverted = inverted;
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        this.pixelDepth = pixelDepth;
        this.doubleUpValue = doubleUpValue;
        this.doubleUp = doubleUp;
        this.yOrigResolution = yOrigResolution;
        this.yResolution = yResolution;
        this.useResolutionEqualization = useResolutionEqualization;
        this.xResolution = xResolution;
        this.height = height;
        this.width = width;
        this.enhance = enhance;
        // Upscaling needs both dimensions to grow. For example, source 100x80 with scale 200x160
        // and a render size of 100x80 gives true, while scale 200x80 gives false.
        if (this.scaleWidth > this.width && this.scaleHeight > this.height)
        {
            // A non-positive render size in either dimension cancels upscaling even when both
            // scale dimensions are larger.
            if (this.renderHeight <= 0 || this.renderWidth <= 0)
            {
                scaleLarger = false;
            }
            else
            {
                scaleLarger = true;
            }
        }
        else
        {
            scaleLarger = false;
        }
        // A change in either dimension, up or down, counts as scaling. For example, source 200x100
        // with scale 100x100 gives noScale false.
        if (scaleLarger || this.scaleWidth != this.width || this.scaleHeight != this.height)
        {
            noScale = false;
        }
        else
        {
            noScale = true;
        }
        // With no scaling, enhancement is off regardless of enhance or printing.
        if (noScale)
        {
            applyEnhance = false;
        }
        else if (printing)
        {
            // When printing, enhancement also needs enhanceAllowed. Outside printing,
            // enhanceAllowed is ignored.
            if (enhanceAllowed)
            {
                // Enhancement applies only when not upscaling. For example, enhance true with
                // source 200x200 and scale 100x100 gives true, but scale 400x400 gives false.
                applyEnhance = enhance && !scaleLarger;
            }
            else
            {
                applyEnhance = false;
            }
        }
        else
        {
            applyEnhance = enhance && !scaleLarger;
        }
        // Must run last, after applyEnhance is settled in every branch above.
        applyEnhanceActive = applyEnhance;
    }

    /**
     * Compares the requested contrast, not the boosted contrastValue, with the tile default.
     */
    public boolean isDefaultContrast()
    {
        return contrast == defaultContrast;
    }

    public boolean isDefaultLuminance()
    {
        return luminance == defaultLuminance;
    }

    /**
     * Follows the usual multiply-by-31 scheme over the same fields equals compares. Booleans
     * become 1231 or 1237 and doubles fold their bit pattern, matching Boolean.hashCode and
     * Double.hashCode, and a null listener adds 0. applyEnhanceActive is left out, so the hash
     * stays the same when it changes.
     */
    @Override
    public int hashCode()
    {
        int hash = 1;
        hash = (31 * hash) + (applyEnhance ? 1231 : 1237);
        hash = (31 * hash) + (autoEnhanceStateEnabled ? 1231 : 1237);
        hash = (31 * hash) + brightness;
        hash = (31 * hash) + contrast;
        hash = (31 * hash) + contrastValue;
        hash = (31 * hash) + (copyingImage ? 1231 : 1237);
        hash = (31 * hash) + defaultContrast;
        hash = (31 * hash) + defaultLuminance;
        hash = (31 * hash) + (doubleUp ? 1231 : 1237);
        hash = (31 * hash) + doubleUpValue;
        hash = (31 * hash) + (enhance ? 1231 : 1237);
        hash = (31 * hash) + enhanceState;
        hash = (31 * hash) + flip;
        hash = (31 * hash) + height;
        hash = (31 * hash) + (inverted ? 1231 : 1237);
        hash = (31 * hash) + luminance;
        hash = (31 * hash) + (noScale ? 1231 : 1237);
        hash = (31 * hash) + pixelDepth;
        hash = (31 * hash) + (printing ? 1231 : 1237);
        hash = (31 * hash) + renderHeight;
        hash = (31 * hash) + renderWidth;
        hash = (31 * hash) + rotation;
        hash = (31 * hash) + scaleHeight;
        hash = (31 * hash) + (scaleLarger ? 1231 : 1237);
        hash = (31 * hash) + scaleWidth;
        // Depends on the listener's own hashCode, so two contexts match only if their listeners
        // hash and compare equal.
        hash = (31 * hash) + (statusListener == null ? 0 : statusListener.hashCode());
        hash = (31 * hash) + (thumbnail ? 1231 : 1237);
        hash = (31 * hash) + (useResolutionEqualization ? 1231 : 1237);
        hash = (31 * hash) + width;
        long temp2 = Double.doubleToLongBits(xResolution);
        hash = (31 * hash) + (int)(temp2 ^ (temp2 >>> 32));
        long temp3 = Double.doubleToLongBits(yOrigResolution);
        hash = (31 * hash) + (int)(temp3 ^ (temp3 >>> 32));
        long temp4 = Double.doubleToLongBits(yResolution);
        hash = (31 * hash) + (int)(temp4 ^ (temp4 >>> 32));
        return hash;
    }

    /**
     * Uses instanceof, so an instance of a subclass can equal a base instance when all compared
     * fields match. Fields are checked one by one and the method returns false at the first
     * difference.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof RenderContext2))
        {
            return false;
        }
        RenderContext2 other = (RenderContext2)obj;
        // applyEnhance is compared even though it is derived, while applyEnhanceActive is not
        // compared at all.
        if (applyEnhance != other.applyEnhance)
        {
            return false;
        }
        else if (autoEnhanceStateEnabled != other.autoEnhanceStateEnabled)
        {
            return false;
        }
        else if (brightness != other.brightness)
        {
            return false;
        }
        else if (contrast != other.contrast)
        {
            return false;
        }
        else if (contrastValue != other.contrastValue)
        {
            return false;
        }
        else if (copyingImage != other.copyingImage)
        {
            return false;
        }
        else if (defaultContrast != other.defaultContrast)
        {
            return false;
        }
        else if (defaultLuminance != other.defaultLuminance)
        {
            return false;
        }
        else if (doubleUp != other.doubleUp)
        {
            return false;
        }
        else if (doubleUpValue != other.doubleUpValue)
        {
            return false;
        }
        else if (enhance != other.enhance)
        {
            return false;
        }
        else if (enhanceState != other.enhanceState)
        {
            return false;
        }
        else if (flip != other.flip)
        {
            return false;
        }
        else if (height != other.height)
        {
            return false;
        }
        else if (inverted != other.inverted)
        {
            return false;
        }
        else if (luminance != other.luminance)
        {
            return false;
        }
        else if (noScale != other.noScale)
        {
            return false;
        }
        else if (pixelDepth != other.pixelDepth)
        {
            return false;
        }
        else if (printing != other.printing)
        {
            return false;
        }
        else if (renderHeight != other.renderHeight)
        {
            return false;
        }
        else if (renderWidth != other.renderWidth)
        {
            return false;
        }
        else if (rotation != other.rotation)
        {
            return false;
        }
        else if (scaleHeight != other.scaleHeight)
        {
            return false;
        }
        else if (scaleLarger != other.scaleLarger)
        {
            return false;
        }
        else if (scaleWidth != other.scaleWidth)
        {
            return false;
        }
        else if (statusListener == null)
        {
            if (other.statusListener != null)
            {
                return false;
            }
        }
        else if (!statusListener.equals(other.statusListener))
        {
            return false;
        }
        // Reached only when the listeners matched, because none of the listener branches returns
        // true.
        if (thumbnail != other.thumbnail)
        {
            return false;
        }
        else if (useResolutionEqualization != other.useResolutionEqualization)
        {
            return false;
        }
        else if (width != other.width)
        {
            return false;
        }
        else if (Double.doubleToLongBits(xResolution) != Double.doubleToLongBits(other.xResolution))
        {
            return false;
        }
        else if (Double.doubleToLongBits(yOrigResolution) != Double.doubleToLongBits(other.yOrigResolution))
        {
            return false;
        }
        else if (Double.doubleToLongBits(yResolution) != Double.doubleToLongBits(other.yResolution))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Lists the fields in declaration order under a fixed label rather than the runtime class
     * name. applyEnhanceActive is not shown, so two contexts that differ only in that field print
     * the same.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("jiRenderContext [defaultContrast=");
        builder.append(defaultContrast);
        builder.append(", defaultLuminance=");
        builder.append(defaultLuminance);
        builder.append(", brightness=");
        builder.append(brightness);
        builder.append(", contrast=");
        builder.append(contrast);
        builder.append(", contrastValue=");
        builder.append(contrastValue);
        builder.append(", luminance=");
        builder.append(luminance);
        builder.append(", pixelDepth=");
        builder.append(pixelDepth);
        builder.append(", useResolutionEqualization=");
        builder.append(useResolutionEqualization);
        builder.append(", yOrigResolution=");
        builder.append(yOrigResolution);
        builder.append(", yResolution=");
        builder.append(yResolution);
        builder.append(", doubleUp=");
        builder.append(doubleUp);
        builder.append(", doubleUpValue=");
        builder.append(doubleUpValue);
        builder.append(", xResolution=");
        builder.append(xResolution);
        builder.append(", width=");
        builder.append(width);
        builder.append(", height=");
        builder.append(height);
        builder.append(", renderWidth=");
        builder.append(renderWidth);
        builder.append(", renderHeight=");
        builder.append(renderHeight);
        builder.append(", rotation=");
        builder.append(rotation);
        builder.append(", flip=");
        builder.append(flip);
        builder.append(", applyEnhance=");
        builder.append(applyEnhance);
        builder.append(", enhance=");
        builder.append(enhance);
        builder.append(", scaleWidth=");
        builder.append(scaleWidth);
        builder.append(", scaleHeight=");
        builder.append(scaleHeight);
        builder.append(", scaleLarger=");
        builder.append(scaleLarger);
        builder.append(", noScale=");
        builder.append(noScale);
        builder.append(", copyingImage=");
        builder.append(copyingImage);
        builder.append(", inverted=");
        builder.append(inverted);
        builder.append(", statusListener=");
        // Uses the listener's own toString, or the text null when there is no listener.
        builder.append(statusListener);
        builder.append(", thumbnail=");
        builder.append(thumbnail);
        builder.append(", printing=");
        builder.append(printing);
        builder.append(", autoEnhanceStateEnabled=");
        builder.append(autoEnhanceStateEnabled);
        builder.append(", enhanceState=");
        builder.append(enhanceState);
        builder.append("]");
        return builder.toString();
    }
}
