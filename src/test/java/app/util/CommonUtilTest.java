package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Shared helpers of the viewer. */
class CommonUtilTest
{
  /** A stamp tag whose id is its last parameter gets the new id in place of the old one. */
  @Test
  void imageUrlWithIdReplacesAnIdAtTheEnd()
  {
    assertEquals("image:stamp?size=2&id=P<b>", CommonUtil.imageUrlWithId("commonutiltest", "stamp?size=2&id=5", "P<b>"));
  }
}
