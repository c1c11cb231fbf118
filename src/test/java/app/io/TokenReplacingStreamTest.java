package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A stream that replaces tokens in the bytes it reads. */
class TokenReplacingStreamTest
{
  private static InputStream replacing(String text, String token, String replacement)
  {
    return new TokenReplacingStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
        new String[] {token}, new String[] {replacement});
  }

  /** A token replaced by nothing is dropped, and the bytes after it are still read. */
  @Test
  void emptyReplacementKeepsTheRestOfTheStream() throws Exception
  {
    InputStream in = replacing("one <x>two", "<x>", "");
    assertEquals("one two", new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  /** The single-byte read gives the UTF-8 bytes of a non-ASCII replacement as 0 to 255. */
  @Test
  void singleByteReadOfNonAsciiReplacementIsUnsigned() throws Exception
  {
    InputStream in = replacing("<e>", "<e>", "\u00e9");
    assertEquals(0xC3, in.read());
    assertEquals(0xA9, in.read());
    assertEquals(-1, in.read());
  }

  /** A token of one character is replaced. */
  @Test
  void oneCharacterTokenIsReplaced() throws Exception
  {
    InputStream in = replacing("a&b", "&", " and ");
    assertEquals("a and b", new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  /** A token right after a repeat of its first character is still replaced. */
  @Test
  void tokenAfterARepeatOfItsFirstCharacterIsReplaced() throws Exception
  {
    InputStream in = replacing("<<x>", "<x>", "y");
    assertEquals("<y", new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  /** A shorter token after a longer one that began to match is replaced, and the byte read past it is kept. */
  @Test
  void shorterTokenAfterAPartlyMatchedLongerOneIsReplaced() throws Exception
  {
    InputStream in = new TokenReplacingStream(new ByteArrayInputStream("<ax".getBytes(StandardCharsets.UTF_8)),
        new String[] {"<ab", "<a", "<abcd"}, new String[] {"1", "2", "3"});
    assertEquals("2x", new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }
}
