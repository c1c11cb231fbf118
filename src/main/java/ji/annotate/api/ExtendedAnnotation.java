/*
 * Adds attribute text, a source name, an image area, a hit index and an iteration flag to
 * Annotation, and restates four inherited methods, which changes nothing for implementers since
 * the signatures are identical.
 */
package ji.annotate.api;

import ui.awt.AwtRectangle;

public interface ExtendedAnnotation extends Annotation
{

	public AwtRectangle getOuterBounds();

    public String getAttributeText();

    public void setAttributeText(String iAt);

    public String getSourceName();

    @Override
    public boolean isResizable();

    public boolean isRotationSupported();

    public AwtRectangle getImageArea();

    @Override
    public boolean isGreyed();

    @Override
    public int getFlags(int iMask);

    public void setSourceName(String string);

	public void setIterating(boolean iIter);

	public int getHitIndex();

}
