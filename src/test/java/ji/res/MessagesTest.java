package ji.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The message lookup by id that every dialog and label goes through. */
class MessagesTest
{
  /** A catalogue with a text for id 232 only, that fails for id 999. */
  private static final StringResources CATALOGUE = new StringResources()
  {
    public String getString(int id)
    {
      if (id == 999)
      {
        throw new IllegalStateException("broken entry");
      }
      return id == 232 ? "OK" : null;
    }

    public void reset()
    {
    }

    public void load()
    {
    }

    public String lookup(String key)
    {
      return null;
    }

    public String getLocale()
    {
      return "en";
    }

    public String getPath()
    {
      return null;
    }
  };

  @AfterEach
  void dropCatalogue()
  {
    Messages.setResources(null);
  }

  @Test
  void anIdShowsItsTextOrElseItself()
  {
    assertEquals("232", Messages.getMessage(232, "m"));
    Messages.setResources(CATALOGUE);
    assertEquals("OK", Messages.getMessage(232, "m"));
    assertEquals("235", Messages.getMessage(235, "m"));
    assertEquals("999", Messages.getMessage(999, "m"));
    assertEquals("OK 235", Messages.getCombinedMessage(new int[] { 232, 235 }, "m"));
  }
}
