package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.v1base.ButtonMenu;

/**
 * The annotationStamp1.. parameters, with their annotationStampProperties1.., are the stamps
 * the stamp button offers.
 */
class AnnotationStampParameterTest
{
  @TempDir
  File dir;

  @Test
  void stampParametersAreTheStampMenu() throws Exception
  {
    try (BehindLicenceCheck page = new BehindLicenceCheck()) {
      page.params.put("annotationStamp1", "Approved");
      page.params.put("annotationStampProperties1", "<menu=Good><color=green>");
      page.params.put("annotationStamp2", "Draft");
      ViewONE_AppletImpl impl = page.startOnOnePage(dir);
      impl.document.actionPerformed(new ActionEvent(impl.document, ActionEvent.ACTION_PERFORMED, "annstamp"));
      ButtonMenu stamps = impl.document.getStampChoices();
      assertEquals(2, stamps.getItemCount());
      assertEquals("Good", stamps.getItem(0).getLabel());
      assertEquals("Draft", stamps.getItem(1).getLabel());
    }
  }
}
