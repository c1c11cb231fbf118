package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Viewer parameters as the option classes parse and validate them. */
class ViewerSettingsTest
{
  private static String load(String name, String key, String value)
  {
    Map<String, String> params = new HashMap<>();
    params.put(key, value);
    ViewerConfig.load(name).loadFromMap(params);
    return name;
  }

  /** annotationUnits keeps only inches (any case, padded); any other unit leaves it unset. */
  @Test
  void annotationUnitsAcceptOnlyInches()
  {
    assertEquals("inches", ViewerSettings.getString(load("vs-units-1", "annotationUnits", " Inches "),
        ViewerSettings.annotationUnits));
    assertNull(ViewerSettings.getString(load("vs-units-2", "annotationUnits", "cm"), ViewerSettings.annotationUnits));
  }

  /** annotationSecurityModel takes 1 or 2; any other number falls back to 1. */
  @Test
  void annotationSecurityModelFallsBackToOne()
  {
    assertEquals(2, ViewerSettings.getInt(load("vs-model-1", "annotationSecurityModel", "2"),
        ViewerSettings.annotationSecurityModel));
    assertEquals(1, ViewerSettings.getInt(load("vs-model-2", "annotationSecurityModel", "3"),
        ViewerSettings.annotationSecurityModel));
  }

  /** A number the digit check passes but the parse does not gives the truncated value or the default. */
  @Test
  void numbersWithStrayPointsParseOrFallBack()
  {
    assertEquals(500, ViewerSettings.getInt(load("vs-delay-1", "resizeButtonDelay", " 500.0"),
        ViewerSettings.resizeButtonDelay));
    assertEquals(1.0, ViewerSettings.getDoubleFor(load("vs-scale-1", "rulerScale", "1.5."), ViewerSettings.rulerScale));
  }
}
