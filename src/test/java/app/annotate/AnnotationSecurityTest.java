package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.Document2;
import app.document.StampMenu;
import ji.annotate.api.Annotation;

/**
 * Per-annotation security: the rights an annotation's own keys give (EDIT in the default
 * security model 1; READ, MODIFY, DELETE... in model 2) as the editor and the annotation list
 * check them, kept through a save; and the page-script calls that change them.
 */
class AnnotationSecurityTest
{
  /** A locked rectangle (model 1, EDIT = 0), a red one nobody may read (model 2) and a free oval. */
  static final String DATA = String.join("\r\n", "[RECTANGLE]", "PAGE = 1", "X = 10", "Y = 10", "WIDTH = 50",
      "HEIGHT = 50", "LABEL = locked", "EDIT = 0", "[RECTANGLE]", "PAGE = 1", "X = 100", "Y = 150", "WIDTH = 300",
      "HEIGHT = 120", "COLOR = 255,0,0", "LINEWIDTH = 4", "LABEL = unseen", "SECURITYMODEL = 2", "READ = 0",
      "[OVAL]", "PAGE = 1", "X = 300", "Y = 10", "WIDTH = 50", "HEIGHT = 50", "LABEL = free");

  @TempDir
  File dir;

  /** Opens a white 500x400 PNG with DATA as its annotation file. */
  private Document2 open() throws Exception
  {
    Document2 doc = AnnotationJobsTest.open(dir, "s", DATA);
    assertEquals(3, doc.getAnnotations().size(), doc.getAnnotationError());
    return doc;
  }

  private static Annotation get(Document2 doc, String label)
  {
    AnnotationList list = doc.getAnnotations();
    for (int i = 0; i < list.size(); i++) {
      if (label.equals(list.get(i).getLabel())) {
        return list.get(i);
      }
    }
    throw new AssertionError("no annotation " + label);
  }

  /**
   * Whether the user may edit (the editor's rule for handles, drags and resizes; the list's rule
   * for the document) and delete (the rule of the editor's delete button) the annotation.
   */
  private static String rights(Document2 doc, String label)
  {
    Annotation a = get(doc, label);
    return "edit=" + AnnotationDataParser.isPermittedBurn(a, null, false, doc) + ","
        + doc.getAnnotations().isEditable(a, false, doc) + " delete=" + a.canDelete(null, false);
  }

  @Test
  void restrictedAnnotationsCannotBeEditedMovedDeletedOrSeenAndStaySoWhenSaved() throws Exception
  {
    Document2 doc = open();
    for (int pass = 0; pass < 2; pass++) {
      assertEquals("edit=false,false delete=false", rights(doc, "locked"), "pass " + pass);
      assertEquals("edit=true,true delete=true", rights(doc, "free"), "pass " + pass);
      assertFalse(get(doc, "unseen").isAccessible(null, false), "the hit test may not pick it");
      assertTrue(get(doc, "free").isAccessible(null, false));
      doc.setAnnotationsModified(true);
      assertTrue(doc.saveAnnotations(), doc.getAnnotationError());
      assertTrue(doc.reloadAnnotations(), doc.getAnnotationError());
    }
    doc.view.setSize(500, 400);
    BufferedImage page = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    doc.view.paint(g);
    g.dispose();
    assertEquals(0xFFFFFF, page.getRGB(250, 150) & 0xFFFFFF, "an annotation the user may not read is not drawn");
  }

  /**
   * A drag moves only what the user may edit: not the locked rectangle (EDIT = 0), and nothing
   * once annotateEdit is off.
   */
  @Test
  void theMouseMovesOnlyWhatTheUserMayEdit() throws Exception
  {
    Document2 doc = open();
    doc.view.setSize(500, 400);
    AnnotationToolsTest.drag(doc.view, 35, 35, 20, 20);
    assertEquals(new java.awt.Rectangle(10, 10, 50, 50), get(doc, "locked").getBounds().toRectangle());
    AnnotationToolsTest.drag(doc.view, 325, 35, 20, 20);
    assertEquals(new java.awt.Rectangle(320, 30, 50, 50), get(doc, "free").getBounds().toRectangle());
    doc.setAnnotateEdit(false);
    AnnotationToolsTest.drag(doc.view, 345, 55, 20, 20);
    assertEquals(new java.awt.Rectangle(320, 30, 50, 50), get(doc, "free").getBounds().toRectangle());
  }

  /** The calls a page script reaches past its permission check change the rights. */
  @Test
  void pageScriptCallsChangeWhatTheUserMayDo() throws Exception
  {
    Document2 doc = open();
    doc.setUserAdmin(true);
    assertTrue(doc.getAnnotations().isEditable(get(doc, "locked"), false, doc), "an administrator may edit it");
    doc.setUserAdmin(false);
    assertTrue(doc.modifyAnnotation("free", "EDIT = 0", true), doc.getAnnotationError());
    assertEquals("edit=false,false delete=false", rights(doc, "free"));
    assertTrue(get(doc, "free").getDescription(doc).contains("EDIT = 0"), "getAnnotation gives the new rights");
    assertTrue(doc.modifyAnnotation("locked", "EDIT = 1", true), doc.getAnnotationError());
    assertEquals("edit=true,true delete=true", rights(doc, "locked"));

    // a stamp the page script adds with its own rights (default delimiters), placed by a click
    assertTrue(doc.addAnnotationStamp(null, "Draft", "<modify=0><delete=0>", "<", ">", "="));
    StampMenu.Stamp stamp = (StampMenu.Stamp) doc.getStampMenu().getStamps().get(0);
    doc.view.setSize(500, 400);
    doc.view.applyTextStyle(9, stamp.color, stamp.fillColor, stamp.text, stamp.font, stamp.fontSize, stamp.rotation,
        stamp.hint, stamp.suffix, stamp.prefix, stamp.properties);
    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
      doc.view.dispatchEvent(new MouseEvent(doc.view, id, 0L, 0, 200, 300, 1, false, MouseEvent.BUTTON1));
    }
    Annotation placed = doc.getAnnotations(1).get(doc.getAnnotations(1).size() - 1);
    assertEquals(9, placed.getType());
    assertFalse(AnnotationDataParser.isPermittedBurn(placed, null, false, doc), "the stamp may not be edited");
    assertFalse(placed.canDelete(null, false), "the stamp may not be deleted");
  }
}
