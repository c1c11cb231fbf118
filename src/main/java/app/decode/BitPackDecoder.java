/*
 * Expands packed bits into one output byte per bit, taking each input byte from its least
 * significant bit first. A set bit ORs 0x80 into its output byte, while a clear bit only advances,
 * so clear bits keep whatever the output byte already held. The output needs room for bitCount
 * bytes from outPos.
 */
package app.decode;

class BitPackDecoder extends DecoderBase
  { int outPos;

    int inPos;

    int end;

    int bits;

    int count;
    BitPackDecoder(byte[] output, int outPos, int bitCount, byte[] input, int inPos, Object p, String applicationName)
      { super(p, applicationName);
        // Whole input bytes come first: bitCount 11 gives one full byte and eight output bytes,
        // then 3 leftover bits taken from the low end of the next input byte.
        this.count = bitCount >> 3;
        this.outPos = outPos;
        this.inPos = inPos;
        this.end = inPos + count;

        // decode full bytes
        if (count > 0)
         { while (this.inPos != end)
            { bits = input[this.inPos++];
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
            }
         }

        // decode remaining bits
        count = bitCount - (count << 3);
        if (count > 0)
         { bits = input[this.inPos];
           while (count > 0)
            { if ((bits & 0x01) == 0x01) output[this.outPos++] |= (byte)0x80; else this.outPos++;
              bits >>= 1;
              count--;
            }
         }
      }
  }
