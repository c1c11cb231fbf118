/*
 * Turns plain-text bytes into HTML text while the FlaggedOutputStream enabled flag is off, and
 * passes bytes through unchanged while it is on. Buffered bytes are decoded in the configured
 * charset and written with <, > and & escaped. The default mode turns newlines into line breaks
 * and tabs into four non-breaking spaces. When the emailRenderer setting is 1, text is instead
 * wrapped at break-iterator positions once the column reaches the line width. A character cut off
 * at the end of a full buffer is kept for the next round, and the wrap column carries over between
 * flushes.
 */
package lorvarix.filter.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.BreakIterator;
import java.util.Locale;

import app.document.ViewerSettings;
import app.util.CommonUtil;
import app.util.FlaggedOutputStream;

public class HtmlLineWriter extends FlaggedOutputStream
{
    private static final byte[] BR_END_TAG = new byte[]{0x3C, 0x42, 0x52, 0x2F, 0x3E};

    private OutputStream out;
    private byte[] buffer;
    private int bufferLength;
    private Reader reader;
    private char[] charBuffer;
    private BreakIterator lineBreaker;
    private int bufferSize;
    private int column;
    private int lineWidth;
    private String charset;
    private boolean wordWrap;

    public HtmlLineWriter(OutputStream out, String charSet, String props) throws IOException
    {
        super(out);

        this.lineWidth = ViewerSettings.getInt(props, ViewerSettings.plainTextLineLength);
        this.out = out;
        // Decoding runs in chunks of up to 80 characters.
        charBuffer = new char[80];
        // Clears anything already pending in the target before this writer adds output to it.
        this.out.flush();
        
        if(charSet != null)
        {
        	String cs = charSet.toLowerCase(Locale.ENGLISH);
        	// Matches substrings of the lower-cased charset name. For example, "iso-2022-jp"
        	// contains "jp" and "gb2312" contains "gb", so both use the alternate line-length
        	// setting.
        	if((cs.indexOf("jp") != -1) || cs.startsWith("big5") || cs.startsWith("tis") || (cs.indexOf("gb") != -1) || (cs.indexOf("euc") != -1)
        	|| (cs.indexOf("cn") != -1)){
        		lineWidth = ViewerSettings.getInt(props, ViewerSettings.plainTextLogoGraphicLineLength);
        	}
        }

        // 80 chars times 4 gives a 320-byte input buffer.
        bufferSize = charBuffer.length * 4;
        buffer = new byte[bufferSize];
        bufferLength = 0;

        // The check against "us-ascii" is exact and case-sensitive. A null result means the
        // platform default charset is used for decoding and encoding.
        this.charset = this.normalizeCharset(charSet, true);
        this.lineBreaker = BreakIterator.getLineInstance(CommonUtil.parseLocale(props));
        
        this.wordWrap = ViewerSettings.getInt(props, ViewerSettings.emailRenderer) == 1;
    }

    @Override
    public void write(byte[] buf, int offset, int len) throws IOException
    {
        // Each byte goes through write(int), so the enabled flag is checked byte by byte.
        for(int i = 0; i < len; i++)
            write(buf[offset++]);
    }

    @Override
    public void write(byte[] buf) throws IOException
    {
        write(buf, 0, buf.length);
    }

    @Override
    public void write(int value) throws IOException
    {
        if(super.enabled)
        {
            // Pending text is flushed completely before the raw byte, so output keeps its original
            // order.
            flushBuffered(true);
            out.write(value);
        }
        else
        {
            buffer[this.bufferLength++] = (byte)value;
            // A full buffer gets a partial flush that keeps any trailing incomplete character.
            if(this.bufferLength == this.buffer.length)
                flushBuffered(false);
        }
    }

    @Override
    public void flush() throws IOException
    {
        // Empties the buffer completely, including bytes that do not form a whole character.
        flushBuffered(true);
        out.flush();
        super.flush();
    }

    @Override
    public void close() throws IOException
    {
        flush();
        super.close();
    }

    private String normalizeCharset(String charset, boolean checkContentAscii)
    {
        // With checkContentAscii false, "us-ascii" maps to UTF-8 instead of null.
        if(charset == null)
            charset = "UTF-8";
        else if("us-ascii".equals(charset))
        {
            if(checkContentAscii)
                charset = null;
            else
                charset = "UTF-8";
        }
        
        return charset;
    }

    private void flushBuffered(boolean flushAll) throws IOException
    {
        if(this.wordWrap)
            this.writeWrapped(flushAll);
        else
            this.writeEscaped(flushAll);
    }

    // Byte count of the whole characters at the front of the buffer. A character that the end of
    // the buffer cuts off is left for the next round.
    private int wholeCharacters()
    {
        // endOfInput is false, so the decoder stops before an incomplete trailing sequence and its
        // position gives the whole-character byte count. For example, a UTF-8 buffer ending in two
        // bytes of a three-byte character returns bufferLength minus 2.
        CharsetDecoder decoder = (charset == null ? Charset.defaultCharset() : Charset.forName(charset)).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, bufferLength);
        decoder.decode(bytes, CharBuffer.allocate(bufferLength), false);
        return bytes.position();
    }

    /**
     * Copies the decodable prefix, decodes it chunk by chunk, escapes each chunk and writes it
     * re-encoded. For example, "a<b\r\n" becomes "a&lt;b\n<br/>".
     */
    private void writeEscaped(boolean flushAll) throws IOException
    {
        if(this.bufferLength == 0)
            return;

        Reader in = null;

        int consumed = 0;
        // A full buffer is decoded only up to its last whole character.
        int length = flushAll ? bufferLength : wholeCharacters();
        byte[] outBytes = new byte[length];
        System.arraycopy(buffer, 0, outBytes, 0, length);
        ByteArrayInputStream bytes = new ByteArrayInputStream(outBytes);

        if(this.charset == null)
        {
            this.reader = new InputStreamReader(bytes);
        }
        else
        {
            this.reader = new InputStreamReader(bytes, charset);
        }

        
        StringBuilder out_str;

        int read = -1;

        while((read = this.reader.read(charBuffer)) != -1)
        {
        	out_str = new StringBuilder();
            String data = new String(charBuffer, 0, read);

            // consumed is taken as the re-encoded byte length of each decoded chunk. The shift
            // below relies on this count.
            if(charset == null)
                consumed += data.getBytes().length;
            else
                consumed += data.getBytes(charset).length;

            for(char c : data.toCharArray())
            {
            	switch(c)
            	{
	            	case '<':
	            		out_str.append("&lt;");
	            		break;
	            		
	            	case '>':
	            		out_str.append("&gt;");
	            		break;
	            		
	            	case '&':
	            		out_str.append("&amp;");
	            		break;
	            		
	            	case '\n':
	            		out_str.append("\n<br/>");
	            		break;
	            		
	            	case '\r':
	            		//do nothing;
	            		break;
	            		
	            	case '\t':
	            		//replace tab with spaces
	            		out_str.append("&nbsp;&nbsp;&nbsp;&nbsp;");
	            		break;
	            		
	            	default:
	            		out_str.append(c);
	            		break;
            	}
            }
            
            

            if(charset == null)
                out.write(out_str.toString().getBytes());
            else
                out.write(out_str.toString().getBytes(charset));
        }

        int read_ind = 0;
        int write_ind = 0;

        // Moves the unconsumed tail to the front. For example, with bufferLength 320 and consumed
        // 318, two bytes move to index 0 and bufferLength becomes 2.
        for(read_ind = consumed; read_ind < this.bufferLength; read_ind++)
        {
            this.buffer[write_ind++] = this.buffer[read_ind];
        }

        this.bufferLength = write_ind;

        // A full flush writes the leftover bytes raw, without escaping.
        if(flushAll)
        {
            out.write(buffer, 0, bufferLength);
            bufferLength = 0;
        }

    }
    
    /**
     * Escapes only <, > and &, so newlines pass through unchanged. The escaped text is then split
     * at line-break positions. The column counts escaped characters, so "&lt;" counts as 4.
     */
    private void writeWrapped(boolean flushAll) throws IOException
    {
        if(this.bufferLength == 0)
            return;

        Reader in = null;
        int charsRead = 0;

        int consumed = 0;
        // A full buffer is decoded only up to its last whole character.
        int length = flushAll ? bufferLength : wholeCharacters();
        byte[] outBytes = new byte[length];
        System.arraycopy(buffer, 0, outBytes, 0, length);
        ByteArrayInputStream bytes = new ByteArrayInputStream(outBytes);

        if(this.charset == null)
        {
            this.reader = new InputStreamReader(bytes);
        }
        else
        {
            this.reader = new InputStreamReader(bytes, charset);
        }

        
        StringBuffer out_str;

        int read = -1;

        while((read = this.reader.read(charBuffer)) != -1)
        {
            String data = new String(charBuffer, 0, read);

            if(charset == null)
                consumed += data.getBytes().length;
            else
                consumed += data.getBytes(charset).length;

            out_str = new StringBuffer();
            for(int i = 0; i < read; i++)
            {
            	switch(charBuffer[i])
            	{
	            	case '<':
	            		out_str.append("&lt;");
	            		break;
	            		
	            	case '>':
	            		out_str.append("&gt;");
	            		break;
	            		
	            	case '&':
	            		out_str.append("&amp;");
	            		break;
	            		
	            	default:
	            		out_str.append(charBuffer[i]);
	            		break;
            	}
            }
            
            String newData = out_str.toString();
            lineBreaker.setText(newData);
            int start = lineBreaker.first();
            int end = lineBreaker.next();
            while(end != BreakIterator.DONE)
            {
                String write = newData.substring(start,end);
                column += write.length();

	            // A segment ending in a newline resets the column. Otherwise, for example, with
	            // lineWidth 10, column 7 and the segment "word " (5 chars), the column reaches 12,
	            // so a newline is written first and the column restarts at 5.
	            if(write.endsWith("\n"))
	                column = 0;
	            else if(this.column >= lineWidth)
	            {
	                out.write("\n".getBytes());
	                column = write.length();
	            }

	            if(charset == null)
	                out.write(write.getBytes());
	            else
	                out.write(write.getBytes(charset));

	            start = end;
	            end = lineBreaker.next();
            }
        }

        int read_ind = 0;
        int write_ind = 0;

        for(read_ind = consumed; read_ind < this.bufferLength; read_ind++)
        {
            this.buffer[write_ind++] = this.buffer[read_ind];
        }

        this.bufferLength = write_ind;

        if(flushAll)
        {
            out.write(buffer, 0, bufferLength);
            bufferLength = 0;
        }

    }


}
