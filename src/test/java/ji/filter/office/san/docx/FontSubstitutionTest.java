package ji.filter.office.san.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import app.document.Document2;
import app.document.ViewerConfig;
import app.filter.FontSubstitutionException;
import app.util.AppEnvironment;
import doc.filter.office.OfficeDecoder;
import ji.fontfinder.FontFinder2;

/**
 * The font rule of the Office decoders: a font the document names but the system lacks is
 * substituted, recorded and loads (allowDocumentFontSubstitutions, on by default); with substitutions
 * disallowed the look-up fails and the document is truncated with error 1852.
 */
class FontSubstitutionTest
{
  /** The decoder the Word filter makes for a document of the viewer id (as OfficeFilter.getDecoder does). */
  private static OfficeDecoder decoder(String id, String allowSubstitutions) throws Exception
  {
    ViewerConfig.load(id).loadFromMap(Collections.singletonMap("allowDocumentFontSubstitutions", allowSubstitutions));
    AppEnvironment.getOrCreate(id, false, false, false, true, null, null, null);
    Document2 doc = new Document2(id, null);
    WordFormat format = new WordFormat(id);
    return format.createDecoder(doc.getEmbeddedImageDecoder(false, format.getLogPrefix()), doc);
  }

  @Test
  void missingFontIsSubstitutedUnlessTheSettingRefusesIt() throws Exception
  {
    OfficeDecoder allowed = decoder("fonts-allowed", "true");
    String path = allowed.getFontFinder().resolveFamilyName("No Such Family", null);
    assertTrue(path != null && path.startsWith("~subst~"), "not substituted: " + path);
    assertTrue(allowed.getFontSubstitutions().containsKey("No Such Family"));
    Font substitute = allowed.getFontFinder().getFont(path, 12);
    assertTrue(substitute != null && substitute.canDisplay('A'), "substitute does not load: " + path);
    assertFalse(allowed.isTruncated());

    OfficeDecoder refused = decoder("fonts-refused", "false");
    assertThrows(FontSubstitutionException.class,
        () -> refused.getFontFinder().resolveFamilyName("No Such Family", null));
    assertTrue(refused.isTruncated());
    assertEquals(1852, refused.getErrorCode());
  }

  @Test
  void aDerivedFontKeepsTheSizeOfItsOwnSource() throws Exception
  {
    FontFinder2 finder = decoder("fonts-derived", "true").getFontFinder();
    // Serif 12 plain and Serif 13 bold have the same hash code (12 ^ 0 == 13 ^ 1)
    assertEquals(12, finder.deriveFont(new Font("Serif", Font.PLAIN, 12), Font.BOLD, 0).getSize());
    assertEquals(13, finder.deriveFont(new Font("Serif", Font.BOLD, 13), Font.BOLD, 0).getSize());
  }
}
