package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * This class provides percent-encoding functionality for the charset given
 * by the caller.
 */
public class PercentEncoder
{

/** All lower- and uppercase ASCII letters, the digits and some special characters: ' ', '-', '_', '.', '*'. */
static int[] unreservedChars = new int[67];

/**
 * Reserved characters that may be left as they are:
 * ':', '/', '?', '&amp;', '+', '='.
 */
static int[] reservedChars = { 0x3a, 0x2f, 0x3f, 0x26, 0x2b, 0x3d };

static String defaultCharset = null;

/**
 * All valid percent-encoding digits: all digits, upper- and lowercase characters
 * in the range [a-f].
 */
static int[] hexDigits =  new int[22];

/* Initializes some static final arrays */
static {
  // 26 + 26 + 10 + 5 entries fill the 67 slots of unreservedChars, and 10 + 6 + 6 fill the 22
  // slots of hexDigits.
  int counter = 0;
  for (int i = 0x61; i <= 0x7a; i++) {
    unreservedChars[ counter++ ] = i;
  }
  for (int i = 0x41; i <= 0x5a; i++) {
    unreservedChars[ counter++ ] = i;
  }
  for (int i = 0x30; i <= 0x39; i++) {
    unreservedChars[ counter++ ] = i;
  }
  unreservedChars[ counter++ ] = 0x20; // " "
  unreservedChars[ counter++ ] = 0x2d; // "-"
  unreservedChars[ counter++ ] = 0x5f; // "_"
  unreservedChars[ counter++ ] = 0x2e; // "."
  unreservedChars[ counter ] = 0x2a; // "*"

  counter = 0;
  for (int i = 0x30; i <= 0x39; i++) {
    hexDigits[ counter++ ] = i;
  }
  for (int i = 0x61; i <= 0x66; i++) {
    hexDigits[ counter++ ] = i;
  }
  for (int i = 0x41; i <= 0x46; i++) {
    hexDigits[ counter++ ] = i;
  }
}

public static String encode(String uriComponent, String charset) throws Exception {
  // Reserved characters are encoded and spaces become "+". For example, "a b/ü" in UTF-8 gives
  // "a+b%2F%C3%BC".
  return encodeWithFlag(uriComponent, charset, false);
}

public static String encodeWithFlag(String uriComponent, String charset, boolean generallyReservedEncoded) throws Exception {
  return encodeInternal(uriComponent, charset, generallyReservedEncoded, true);
}

/**
 * 
 * @param uriComponent
 * @param charset
 * @param generallyReservedEncoded leave reserved characters and valid %-escapes as they are
 * @param spacesAsPlus
 * @return the encoded string, or <code>uriComponent</code> itself if nothing changed
 * @throws Exception
 */
public static String encodeInternal(String uriComponent, String charset, boolean generallyReservedEncoded, boolean spacesAsPlus) throws Exception {
  StringBuffer ret = new StringBuffer(uriComponent.length());
  ByteArrayOutputStream baos = new ByteArrayOutputStream(10);
  int converted = 0;
  OutputStreamWriter
  osw = new OutputStreamWriter(baos, charset);
  boolean pendingWrite = false;
  for (int i = 0; i < uriComponent.length(); ++i) {
    char chr = uriComponent.charAt(i);
    boolean unreserved = false;
    for (int k = 0; k < unreservedChars.length; k++) {
      if (unreservedChars[k] == chr) {
        unreserved = true;
        break;
      }
    }
    if (generallyReservedEncoded && !unreserved) {
      // A '%' followed by two hex digits is an existing %-escape and is kept.
      if (chr == '%' && uriComponent.length() > i + 2) {
        boolean reserved = false;
        char firstHexCode = uriComponent.charAt(i + 1); // Get first %-character
        for (int k = 0; k < hexDigits.length; k++) {
          if (hexDigits[k] == firstHexCode) {
            reserved = true;
            break;
          }
        }
        if (reserved) {
          char secondHexCode = uriComponent.charAt(i + 2); // Get second %-character
          reserved = false;
          for (int k = 0; k < hexDigits.length; k++) {
            if (hexDigits[k] == secondHexCode) {
              reserved = true;
              break;
            }
          }
        }
        if (reserved) {
          unreserved = true;
        }
      }

      // Reserved characters are kept as well.
      for (int k = 0; k < reservedChars.length; k++) {
        if (reservedChars[k] == chr) {
          unreserved = true;
          break;
        }
      }
    }
    if (unreserved) {
      if (chr == ' ')  {
        if (spacesAsPlus) {
          chr = '+';
        } else {
          // Without spacesAsPlus, a space becomes "%20".
          ret.append("%2");
          chr = '0';
        }
        converted = 1;
      }
      ret.append(chr);
      pendingWrite = true;
    } else {
      try {
        // Start a fresh writer after characters that were copied as they are.
        if (pendingWrite) {
          // A fresh writer starts from the charset's initial encoder state.
          osw = new OutputStreamWriter(baos, charset);
          pendingWrite = false;
        }
        osw.write(chr);
        if (chr >= 0xD800 && chr <= 0xDBFF) {
          // A high surrogate is written together with the following low surrogate.
          if (i + 1 < uriComponent.length()) {
            char lowPrThrgt = uriComponent.charAt(i + 1);
            if (lowPrThrgt >= 0xDC00  && lowPrThrgt <= 0xDFFF) {
              osw.write(lowPrThrgt);
              i++;
            }
          }
        }
        // Flushing moves the encoded bytes into baos before they are read.
        osw.flush();
      } catch (IOException exc) {
        baos.reset(); // Get rid of the contaminated content
        continue; // The character cannot be written in this charset and is skipped.
      }
      byte[] charByteRep = baos.toByteArray();
      // Convert the character to %-Notation
      for (int k = 0; k < charByteRep.length; k++) {
        ret.append('%');
        // Upper-case hex digits
        char chr2 = Character.forDigit((charByteRep[k] >> 4) & 0x0f, 16);
        if (Character.isLetter(chr2)) {
          chr2 += 'A' - 'a';
        }
        ret.append(chr2);
        char chr3 = Character.forDigit(charByteRep[k] & 0x0f, 16);
        if (Character.isLetter(chr3)) {
          chr3 += 'A' - 'a';
        }
        ret.append(chr3);
      }
      // Reset so the next character's bytes do not include these.
      baos.reset();
      converted = 1;
    }
  }

  // converted marks any change, so unchanged input returns the same String instance.
  return converted != 0 ? ret.toString() : uriComponent;
}

}
