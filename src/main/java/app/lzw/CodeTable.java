package app.lzw;

/**
 * This class holds code and suffix buffers for use in compressing an image using the implentation of the LWZ algorithim described in class LzwEncoder.
 */
public class CodeTable
{
  /** Character values for this node */
  byte[] suffixChars = new byte[4096];

  /** Linked index values for this node */
  short[] prefixCodes = new short[4096];

  /** The hash lookup table for nodes */
  short[] hashTable;

  /** The number of entries in the code table */
  short size;

  /** Number of chars used to form each code */
  int[] depths = new int[4096];

  /**
   * Constructor for the code table.
   */
  public CodeTable()
  {
    // The table has 9973 slots, a prime, and probing steps by 2039. With at most 4096 entries, an
    // empty slot always remains.
    hashTable = new short[9973];
  }

  /**
   * Makes an entry in the table with the given prefix and char.
   *
   * @param prefix the index into the table of the prefix
   * @param aChar  the leading char
   * @return The code of new node
   */
  public int addEntry(short prefix, byte aChar)
  {
    int index;

    // If the table is full, just return
    if (size >= 4096)
    {
      // 65535 exceeds any maxCode, so the encoder treats a full table as overflow.
      return 65535;
    }

    // Look for an empty hash table entry.
    // Hash table wrap-around is assumed by using modulo 9973.
    // The secondary hash value is 2039.
    for (index = CodeTable.hash(prefix, aChar); hashTable[index] != -1;
         index = (index + 2039) % 9973
        )
    {
      ;
    }

    // The slot records the code, and the code indexes the suffix, prefix and depth arrays.
    hashTable[index] = size;
    suffixChars[size] = aChar;

    // Root entries have no prefix and depth 1. Every other entry is one deeper than its prefix.
    if (prefix == -1)
    {
      prefixCodes[size] = -1;
      depths[size] = 1;
    }
    else
    {
      prefixCodes[size] = prefix;
      depths[size] = depths[prefix] + 1;
    }

    // Returns the new code, then advances size.
    return size++;
  }  /* addEntry() */

  /**
   * Looks for the byte pair in the code table.
   *
   * @param prefix the index into codes table
   * @param aChar  the leading char
   * @return           The locator value
   */
  public short findEntry(short prefix, byte aChar)
  {
    int index;
    short tempi;

    if (prefix == -1)
    {
      // Root strings are found without probing, because initialize adds them first, so each byte's
      // code equals its value.
      return (short) ( (int) aChar & 0xff);
    }

    // Probe the hash table for the entry.
    // Hash table wrap-around is assumed by using modulo 9973.
    // The secondary hash value is 2039.
    for (index = CodeTable.hash(prefix, aChar); (tempi = hashTable[index]) != -1;
         index = (index + 2039) % 9973)
    {
      // Quit now if the prefix and string match a table entry.
      if (prefixCodes[tempi] == prefix && suffixChars[tempi] == aChar)
      {
        return tempi;
      }
    }

    return ( short) ( -1);
  }  /* findEntry() */

  /**
   * This method clears the code table and reseeds it with the initial codes.
   *
   * @param baseCodeSize the number of bits used to code single character strings
   */
  public void initialize(int baseCodeSize)
  {
    size = 0;
    // -1 marks an empty slot, and both the probe loops stop on it.
    for (int i = 0; i < 9973; i++)
    {
      hashTable[i] = -1;
    }
    // For example, base 8 gives 258 entries: codes 0 to 255, plus two entries taking the clear and
    // end codes. The first new code is therefore 258.
    int limit = (1 << baseCodeSize) + 2;
    for (int count = 0; count < limit; count++)
    {
      addEntry( ( (short) -1), (byte) count);
    }
  }  /* initialize() */

  /**
   * Creates a hash table index from the byte pair value.
   *
   * @param prefix the pointer
   * @param aChar  the leading char
   */
  public static int hash(short prefix, byte aChar)
  {
    // Mask to 16 bits so that the index is never negative.
    return (((short) (aChar << 8) ^ prefix) & 0xffff) % 9973;
  }

}  /* class CodeTable */
