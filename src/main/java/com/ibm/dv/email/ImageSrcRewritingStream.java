/*
 * Rewrites the value of each double-quoted src attribute that follows an "<img " tag in a byte
 * stream, and passes all other bytes through unchanged. Each read pulls source bytes through a
 * state machine until output is ready or the source ends. Text state looks for the tag, tag state
 * looks for the attribute, and src state collects the value in tagBuffer up to the closing quote.
 * The value is decoded with EmbeddedImageResolver.decodeCid. When the result is a key in
 * replacements, the mapped text is written instead and the key is added to the caller's
 * replacedKeys set.
 */
package com.ibm.dv.email;

import lorvarix.filter.email.EmbeddedImageResolver;

import com.ibm.dv.util.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;

public class ImageSrcRewritingStream extends InputStream
{
  private int count;
  
  private boolean finished;
  
  private InputStream source;
  
  private TextBuffer outBuffer;
  
  private TextBuffer tagBuffer;

  /**
   * Maps a decoded cid to the text written in place of the original attribute value.
   */
  private HashMap<String, String> replacements;
  
  /**
   * Shared with the caller, who can read it after streaming to see which cids were actually
   * replaced.
   */
  private HashSet<String> replacedKeys;
  
  private int state;

  private final int textState = 1;
  
  private final int tagState = 2;

  private final int srcState = 3;
  
  private final int finishState = 4;
  
  private final byte quote = firstByte("\"");
  
  /**
   * Matching is per byte against this array or the upper-case one, so "<Img " matches too. The
   * last position accepts only a literal space, so "<img>" or "<img" followed by a newline does
   * not match.
   */
  private final byte[] imgTag = 
    { 
      firstByte("<"), firstByte("i"), firstByte("m"), firstByte("g"), firstByte(" ")
    };
    
  private final byte[] imgTagUpper = 
    { 
      firstByte("<"), firstByte("I"), firstByte("M"), firstByte("G"), firstByte(" ")
    };  
    
  /**
   * The pattern starts with a space so that the space ending the img pattern can serve as its
   * first byte.
   */
  private final byte[] srcAttr = 
    { 
      firstByte(" "), firstByte("s"), firstByte("r"), firstByte("c"), firstByte("="), quote
    };
   
  private final byte[] srcAttrUpper = 
    { 
      firstByte(" "), firstByte("S"), firstByte("R"), firstByte("C"), firstByte("="), quote
    };

  private final byte space = " ".getBytes()[0];

  /**
   * Count of pattern bytes matched so far; the pattern length plus 2 marks a complete match.
   */
  private int imgMatch;
  
  private int srcMatch;
  

  ImageSrcRewritingStream(InputStream source, String charsetName, HashMap<String, String> replacements, HashSet<String> replacedKeys)
    throws UnsupportedEncodingException
  {
    this.source = source;
    this.replacements = replacements;
    this.replacedKeys = replacedKeys;
    this.outBuffer = new TextBuffer(100, 10, charsetName);
    this.tagBuffer = new TextBuffer(100, 10, charsetName);
    this.count = 0;
    this.imgMatch = 0;
    this.srcMatch = 0;
    finished = false;
    state = textState;    
  }

  @Override
  public int read() throws IOException
  {
    // New source bytes are processed only after every byte already produced has been handed out.
    if (outBuffer.isEmpty())
    {    
      try
      {
        processStream();
      }
      catch (Exception ex)
      {
        // Other failures are wrapped so read keeps the IOException contract of InputStream.
        if (ex instanceof IOException)
        {
          throw (IOException)ex;
        }
        
        throw new IOException(ex);
      }
    }
    
    return outBuffer.readInt();
  }

  /**
   * Usually returns after one output byte. It keeps reading while a pattern is partly matched or a
   * src value is being collected, so those bytes wait until the match is decided. It also returns
   * when source.read gives -1.
   */
  private void processStream() throws Exception
  {
    int nextByte = 0;
    
    while ((nextByte = source.read()) != -1)
    {
      switch (state)
      {
        case textState:
        {
          // Each byte is written before matching is tried, so the tag text itself always reaches
          // the output unchanged.
          outBuffer.writeInt(nextByte);
          if (matchImgStart(nextByte))
          {
            state = tagState;
            imgMatch = 0;
            // Starts at 1 because the final space of "<img " counts as the leading space of "
            // src=\"". For <img src="x">, s, r, c and = raise the count to 5, and the quote
            // completes it at 8.
            srcMatch = 1;
          }
          else if (imgMatch != 0)
          {
            //no change in state yet
            continue;
          }          
          
          break;
        }
        case tagState:
        {
          outBuffer.writeInt(nextByte);
          // If a partial match falls back to 0 the loop exits. The next read resumes in tag state,
          // which is left only after the full attribute has matched.
          if (matchSrcAttr(nextByte))
          {
            state = srcState;
          }
          else if (srcMatch != 0)
          {
            //no change in state yet
            continue;
          }
          
          break;
        }            
        case srcState:
        {
          // Bytes of the value are not written to outBuffer. They collect in tagBuffer and are
          // emitted all at once, as the original or as the replacement, when the closing quote
          // arrives.
          if (nextByte == quote)
          {
            String originalSrc = tagBuffer.toString();
            // Cleared so that the next attribute value starts empty.
            tagBuffer.clear();
            
            String cid = EmbeddedImageResolver.decodeCid(originalSrc);
            if (replacements.containsKey(cid))
            {
              String src = replacements.get(cid);
              outBuffer.writeString(src);
              replacedKeys.add(cid);
            }
            else
            {
              // Without a replacement the attribute text is written back as it was.
              outBuffer.writeString(originalSrc);
            }
            outBuffer.writeInt(nextByte);
            state = textState;
            // Reset so that the next tag's attribute match starts fresh.
            srcMatch = 0;
          }
          else
          {
            tagBuffer.writeInt(nextByte);
            continue;
          }            
          
          break;
        }
        default:
        {
          continue;
        }
      }
      
      // Reached after any switch case ends in break, so processStream returns with at least one
      // byte written.
      break;
    }
  }
  
  /**
   * Returns the first UTF-8 byte of the string, which for these one-character ASCII strings is the
   * character code; returns 0 if the charset is rejected.
   */
  private final byte firstByte(String val)
  {
    try
    {
      byte[] bytes = val.getBytes("UTF-8");
      return bytes[0];
    }
    catch (UnsupportedEncodingException ex)
    {
      return 0;
    }
  }
    
  private boolean matchImgStart(int b)
  {
    imgMatch = advanceMatch(imgMatch, b, imgTag, imgTagUpper);
    
    return imgMatch == imgTag.length + 2;
  }
  
  private boolean matchSrcAttr(int b)
  {

    // b comes from read, so 0 to 255; this covers space and control bytes. At count 1, extra
    // whitespace keeps the position. At 4 and 5, whitespace is allowed around '=', as in src =
    // "x". At 0, any such byte starts a match at 1. Counts 2, 3 and 6 go through advanceMatch,
    // which drops 2 and 3 to 0.
    if (b <= 0x20)
    {
      switch (srcMatch)
      {
        //whitespace
        case 1:
        case 4:
        case 5:  break; 
        case 0: srcMatch = 1; //process just the single space
          break;
        default: srcMatch = advanceMatch(srcMatch, b, srcAttr, srcAttrUpper);
      }
      
    }
    else
    {
      srcMatch = advanceMatch(srcMatch, b, srcAttr, srcAttrUpper);
    }
    
    return srcMatch == srcAttr.length + 2;
  }

  /**
   * At the last position, the exact byte completes the match (length + 2), a space moves to an
   * extra-space state equal to length, and anything else resets to 0. In the extra-space state,
   * the last byte completes the match and any other byte keeps the count. For srcAttr (length 6):
   * after '=' the count is 5, a quote gives 8, a space gives 6, and a later quote gives 8. Only
   * pattern is checked at these positions, and both arrays share the final byte.
   */
  private int advanceMatch(int currentCount, int b, byte[] pattern, byte[] upper)
  {
    int result;
    
    // The cast lets a value from read be compared with signed pattern bytes; 0xE9, for example,
    // becomes -23.
    byte lowerByte = (byte)(b & 0xff);
    if (currentCount == pattern.length - 1)
    {
      //special case to allow a trailing space
      if (lowerByte == pattern[currentCount])
      {
        result = pattern.length + 2;
      } 
      else if (lowerByte == space)
      {
        result = currentCount + 1;
      }
      else
      {
        result = 0;
      }
    }
    else if (currentCount == pattern.length)
    {
      if (lowerByte == pattern[pattern.length - 1])
      {
        result = pattern.length + 2;
      }
      else
      {
        result = currentCount;
      }
    }
    else if (lowerByte == pattern[currentCount] || lowerByte == upper[currentCount])
    {
      result = currentCount + 1;
    }
    else
    {
      result = 0;
    }
    return result;
  }

}
