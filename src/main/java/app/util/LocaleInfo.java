package app.util;

import java.util.List;
import java.util.Locale;

/**
 * The locale a client asks for in a language header (Accept-Language style: "de-CH, de;q=0.9,
 * en;q=0.8"): the range of highest weight.
 */
public class LocaleInfo
{
  private final Locale locale;

  public LocaleInfo(String header)
  {
    Locale best = null;
    try {
      List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(header);
      for (Locale.LanguageRange range : ranges) {
        // Ranges come sorted by weight; "*" names no language.
        if (range.getWeight() > 0 && !"*".equals(range.getRange())) {
          best = Locale.forLanguageTag(range.getRange());
          break;
        }
      }
    } catch (IllegalArgumentException e) {
      // A header that is no language list (e.g. a bare "en_US") is read as one locale code.
      best = Locale.forLanguageTag(header.trim().replace('_', '-'));
    }
    this.locale = best;
  }

  /** The locale, or null when the header names none. */
  public Locale getLocale()
  {
    return locale;
  }
}
