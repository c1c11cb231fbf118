package app.document;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * The adjust tool (the adjust button, toggleAdjustTool, setAdjustToolVisible): a brightness and a
 * contrast bar that set the document's brightness and contrast (0 to 512, 256 unadjusted).
 */
public class AdjustTool extends Panel implements AdjustmentListener
{
  private final Document2 document;
  private final Scrollbar brightness;
  private final Scrollbar contrast;

  AdjustTool(Document2 document)
  {
    super(new GridLayout(2, 2));
    this.document = document;
    brightness = addBar("Brightness");
    contrast = addBar("Contrast");
  }

  /** A labelled bar from 0 to 512. */
  private Scrollbar addBar(String label)
  {
    Scrollbar bar = new Scrollbar(Scrollbar.HORIZONTAL, 256, 16, 0, 512 + 16);
    bar.addAdjustmentListener(this);
    add(new Label(label));
    add(bar);
    return bar;
  }

  /** Shows or hides the tool; shown, its bars start at the document's brightness and contrast. */
  void display(boolean visible)
  {
    brightness.setValue(document.getBrightness());
    contrast.setValue(document.getContrast());
    setVisible(visible);
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    if (e.getAdjustable() == brightness) {
      document.setBrightness(e.getValue());
    } else {
      document.setContrast(e.getValue());
    }
  }
}
