package app.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Quoted-printable streams: decodingStream gives an output stream that decodes the quoted-printable
 * text written to it (=XX escapes, soft line breaks "=" + line end) into the bytes it passes on.
 */
public final class QuotedPrintable
{
  private QuotedPrintable()
  {
  }

  /** A stream that writes the decoded form of what it is given to out. */
  public static OutputStream decodingStream(OutputStream out, String charset)
  {
    return decodingStream(out, charset, false);
  }

  /**
   * As decodingStream(out, charset); with htmlEntities, decoded UTF-8 sequences are written as
   * HTML character references ("&amp;#233;").
   */
  static FlaggedOutputStream decodingStream(OutputStream out, String charset, boolean htmlEntities)
  {
    final QuotedPrintableDecoder decoder = new QuotedPrintableDecoder(htmlEntities);
    decoder.setCharset(charset);
    return new FlaggedOutputStream(out)
    {
      /** The escape read so far: 0 outside one, else 1 ('=' seen) to 3 (both digits seen). */
      private int state = 0;
      private final byte[] pair = new byte[2];

      @Override
      public void write(int b) throws IOException
      {
        if (state == 0) {
          if (b == '=') {
            state = 1;
          } else {
            out.write(b);
          }
        } else if (state == 1 && (b == '\r' || b == '\n')) {
          // soft line break: "=" CR LF or "=" LF
          state = (b == '\r') ? 4 : 0;
        } else if (state == 4) {
          state = 0;
          if (b != '\n') {
            write(b);
          }
        } else {
          pair[state - 1] = (byte) b;
          state++;
          if (state == 3) {
            state = 0;
            byte[] decoded = decoder.decode(pair.clone());
            if (decoded != null) {
              if (decoded.length == 2) {
                // not hex: the decoder gives the two characters back, and the escape is kept
                out.write('=');
              }
              out.write(decoded);
            }
          }
        }
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        for (int i = off; i < off + len; i++) {
          write(b[i]);
        }
      }
    };
  }
}
