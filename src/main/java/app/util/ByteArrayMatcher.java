/*
 * Tests whether a byte array starts with an expected byte sequence, or equals it when useLength is
 * set, by walking both arrays in step and counting leading matches.
 */
package app.util;

public class ByteArrayMatcher {

  public static boolean bytesMatchPrefix(final byte[] actualMagicalBytes, final byte[] expectedMagicalBytes, final boolean useLength){
    boolean result = false;

    final int length = actualMagicalBytes.length;
    // With useLength set, differing lengths give false at once, so only full equality can match.
    if(useLength == true && expectedMagicalBytes.length != length){
      result = false;
    }else{
      // An actual array shorter than the expected one leaves the result false, while an empty
      // expected array always matches.
      if(actualMagicalBytes.length >= expectedMagicalBytes.length){
        final int expectedSize = expectedMagicalBytes.length;
        int matchingBytesIndex = 0;
        for(int i=0, e=0; e<expectedSize && i<actualMagicalBytes.length; i++, e++){
          if(actualMagicalBytes[i] == expectedMagicalBytes[e]){
            matchingBytesIndex++;
          }else{
            break;
          }
        }
        if(matchingBytesIndex == expectedSize){
          result = true;
        }else{
          result = false;
        }
      }
    }
    return result;
  }

}
