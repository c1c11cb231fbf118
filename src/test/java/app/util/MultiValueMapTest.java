package app.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A map that keeps every value put under a key. */
class MultiValueMapTest
{
  @Test
  void containsAValuePutUnderAKey()
  {
    MultiValueMap map = new MultiValueMap();
    map.put("name", "first");
    map.put("name", "second");
    assertTrue(map.containsValue("second"));
  }
}
