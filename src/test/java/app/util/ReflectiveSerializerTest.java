package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** JSON written from an object's getters. */
class ReflectiveSerializerTest
{
  public static class MapBean
  {
    public HashMap<String, String> getValues()
    {
      return new HashMap<String, String>(Collections.singletonMap("a", null));
    }
  }

  public static class ListBean
  {
    public ArrayList<String> getNames()
    {
      return new ArrayList<String>(Collections.singletonList(null));
    }
  }

  /** A map property holding a null value is written, with the value as null. */
  @Test
  void mapWithANullValueIsWritten()
  {
    String json = new ReflectiveSerializer(new MapBean(), new Class[] {MapBean.class, HashMap.class},
        new Class[] {String.class}).toJson(true);
    assertEquals("{\"values\": {\"a\":null}}", json);
  }

  /** A list property holding a null element is written, with the element as null. */
  @Test
  void listWithANullElementIsWritten()
  {
    String json = new ReflectiveSerializer(new ListBean(), new Class[] {ListBean.class, ArrayList.class},
        new Class[] {String.class}).toJson(true);
    assertEquals("{\"names\": [null]}", json);
  }
}
