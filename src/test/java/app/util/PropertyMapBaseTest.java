package app.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Maps of property names to values. */
class PropertyMapBaseTest
{
  /** A read-only map refuses every change, also through putAll, putIfAbsent and clear. */
  @Test
  void readOnlyMapRefusesBulkChanges()
  {
    ReadOnlyPropertyMap map = new ReadOnlyPropertyMap();
    assertThrows(UnsupportedOperationException.class, () -> map.putAll(Map.of("a", "1")));
    assertThrows(UnsupportedOperationException.class, () -> map.putIfAbsent("a", "1"));
    assertThrows(UnsupportedOperationException.class, () -> map.clear());
    assertTrue(map.isEmpty());
  }
}
