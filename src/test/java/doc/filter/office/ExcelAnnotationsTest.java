/*
 * Checks that ExcelXlsxFilter.repositionAnnotations, given a list holding one Text annotation
 * created with no sheet position, leaves that same single annotation in the list.
 */
package doc.filter.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import app.annotate.AnnotationImpl;
import app.annotate.AnnotationList;
import app.filter.FilterText;
import ji.annotate.api.Annotation;
import ji.filter.office.asp.xslx.ExcelXlsxFilter;

/**
 * The Excel filter's repositioning of a sheet's annotations to its current rendering.
 */
class ExcelAnnotationsTest
{
  @Test
  void repositioningKeepsAnAnnotationThatHasNoSheetPosition()
  {
    AnnotationList list = new AnnotationList("test");
    Annotation note = AnnotationImpl.create("Text", "test", null, 0);
    list.add(note);

    // Only the list's contents afterwards are checked, not what the call returns.
    new ExcelXlsxFilter("test").repositionAnnotations(list, null, FilterText.getText(22, "test"), "test", false);

    assertEquals(1, list.size());
    assertSame(note, list.get(0));
  }
}
