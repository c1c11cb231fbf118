/*
 * Checks how JsSecurityPolicy decides page-script calls by numeric code: which codes pass with no
 * parameters, how a sub-switch parameter overrides or falls back to its parent switch, and when a
 * denial is reported. Each test builds a fresh policy from name/value pairs and counts the
 * messages in the shared denied list.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valritor.logging.jiTraceParameterProvider;

/** The permission rules page scripts pass through: defaults, parameter fallbacks, annotation licence. */
class JsSecurityPolicyTest
{
  /**
   * Gets one message per reported denial from the policy's reporter callback; the tests count its
   * entries and read their text.
   */
  private final List<String> denied = new ArrayList<String>();

  /** The policy as the applet's init makes it, with the applet's parameters loaded. */
  private JsSecurityPolicy policy(String... nameValues)
  {
    final Map<String, String> map = new HashMap<String, String>();
    // Reads the arguments as name, value pairs, so ("a", "b", "c", "d") maps a to b and c to d; an
    // odd count throws at nameValues[i + 1].
    for (int i = 0; i < nameValues.length; i += 2) {
      map.put(nameValues[i], nameValues[i + 1]);
    }
    JsSecurityPolicy p = new JsSecurityPolicy("-jsp", denied::add);
    // A name missing from the map answers the default the policy passes, so unset switches keep
    // the policy's own defaults.
    p.loadParameters((jiTraceParameterProvider) (name, def) -> map.getOrDefault(name, def));
    return p;
  }

  @Test
  void defaultsAllowFileGuiClipboardPrintAndEventsOnly()
  {
    JsSecurityPolicy p = policy();
    for (int code = 1; code <= 7; code++) {
      assertTrue(p.checkPermission("m" + code, code), "code " + code);
    }
    assertFalse(p.checkPermission("general", 9));
    assertFalse(p.checkPermission("grab", 11));
    assertFalse(p.checkPermission("appParam", 12));
    assertFalse(p.checkPermission("unknown", 13));
    // Calls with codes 9, 11, 12 and 13 are denied and each is reported, in call order, so entry 0
    // belongs to general.
    assertEquals(4, denied.size());
    assertTrue(denied.get(0).contains("general()"));
  }

  @Test
  void groupSwitchesFallBackOnTheirParentSwitch()
  {
    JsSecurityPolicy noFile = policy("javascriptExtensionsFile", "false", "javascriptExtensionsFileLoad", "true");
    assertFalse(noFile.checkPermission("file", 1));
    // Load's own switch set true wins over its parent set false, while save, with no switch of its
    // own, follows the parent.
    assertTrue(noFile.checkPermission("load", 2));
    assertFalse(noFile.checkPermission("save", 3));

    JsSecurityPolicy general = policy("javascriptExtensions", "true");
    assertTrue(general.checkPermission("grab", 11));
    assertFalse(general.checkPermission("appParam", 12));
    assertTrue(policy("javascriptExtensions", "true", "javascriptExtensionsCustomAppParameter", "true")
        .checkPermission("appParam", 12));
    // The custom switch alone is not enough: appParam also needs the general switch on.
    assertFalse(policy("javascriptExtensionsCustomAppParameter", "true").checkPermission("appParam", 12));
  }

  @Test
  void annotationCallsNeedTheAnnotationLicenceAndEventDenialsAreNotReported()
  {
    JsSecurityPolicy off = policy();
    assertFalse(off.checkPermission("addAnnotation", 8));
    assertEquals(1, denied.size());

    JsSecurityPolicy on = policy("annotationJavascriptExtensions", "true");
    assertFalse(on.checkPermission("addAnnotation", 8));
    assertFalse(on.checkPermission("deleteAnnotation", 10));
    assertFalse(policy("javascriptExtensionsEventHandler", "false").checkPermission("event", 7));
    // Only the first annotation denial was reported; the later annotation and event denials added
    // no message.
    assertEquals(1, denied.size());
  }
}
