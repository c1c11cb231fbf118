/*
 * Each case loads one toolTipsBackground value under its own configuration name and reads back the
 * parsed colour: RGB triples with spaces and colour names parse, "None" gives no colour, and a
 * malformed value keeps the default.
 */
package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Colour parameters as ViewerConfig's colour options parse them. */
class ColorOptionsTest
{
  private static Color load(String name, String value)
  {
    Map<String, String> params = new HashMap<>();
    params.put("toolTipsBackground", value);
    ViewerConfig.load(name).loadFromMap(params);
    return ViewerConfig.getColor(name, ViewerSettings.toolTipsBackground);
  }

  @Test
  void namesAndRgbTriplesAreColoursNoneHasNoColourAndJunkKeepsTheDefault()
  {
    // Spaces around the numbers and commas are accepted.
    assertEquals(new Color(255, 128, 0), load("co-rgb", " 255, 128 ,0 "));
    assertEquals(Color.red, load("co-name", "RED"));
    assertNull(load("co-none", "None"));
    // Two numbers are not a colour, so the default 255, 255, 225 stays.
    assertEquals(new Color(255, 255, 225), load("co-junk", "255,128"));
  }
}
