/*
 * Reconstructs an 8x8 block of pixel samples from its 64 DCT coefficients using integer
 * fixed-point arithmetic. transform copies the input into a private work buffer, runs a
 * one-dimensional inverse transform in place over each of the eight rows and then each of the
 * eight columns, and finally level-shifts by 128 and clamps every sample to 0..255. The row pass
 * leaves values scaled up by 8, and the column pass's rounding constant and final shift assume
 * that scale, so rows must be processed before columns.
 */
package media.jpeg;

public final class InverseDct {

  /**
   * Single 64-entry row-major work buffer that every pass reads and writes, so calls on one
   * instance must not overlap.
   */
  private int[] coefficients;


  public InverseDct() {
    coefficients = new int[64];
  }


  /* Inverse DCT on an 8x8 block of DCT coefficients, stored as a
     1-dimensional row-major array. The level-shifted, clamped samples
     are written to info[x][y]. */
  final void transform(final int[] M, final int[][] info) {

    final int[] c = this.coefficients;

    // The step equals the bound, so the body runs exactly once with block_bounds 0 and only
    // M[0..63] is read.
    for (int block_bounds = 0; block_bounds < 8 * 8; block_bounds += (8 * 8)) {
      // copy the block into the work buffer
      for (int yb = 0; yb < 8; yb++) {
        int row_idx = yb << 3; // == (yb * 8)
        int offset = (yb * 8) + block_bounds;
        for (int xb = 0; xb < 8; xb++) {
          c[xb + row_idx] = M[xb + offset];
        }
      }

      // 1-dimensional inverse DCT - rows
      transformRow(0);
      transformRow(8);
      transformRow(16);
      transformRow(24);
      transformRow(32);
      transformRow(40);
      transformRow(48);
      transformRow(56);

      // columns
      transformColumn(0);
      transformColumn(1);
      transformColumn(2);
      transformColumn(3);
      transformColumn(4);
      transformColumn(5);
      transformColumn(6);
      transformColumn(7);

      // (These are fixed-point values, thus + 0.5 is the rounding procedure.)
      for (int yb = 0; yb < 8; yb++) {
        int row_idx = yb << 3; // == (yb * 8)
        for (int xb = 0; xb < 8; xb++) {
          // Adding 0.5 before the cast rounds the result: a column result of 1 gives 129, and 200
          // gives 328, which is clamped to 255. Note that info is indexed column first.
          int value = (int) (c[xb + row_idx] + 0.5 + 128);
          info[xb][yb] = (value > 0xFF) ? 0xFF : (value < 0 ? 0 : value);
        }
      }
    }
  }


  /// Performs the 1-dimensional iDCT transformation on a row
  private final void transformRow(final int offset) {

    final int[] c = this.coefficients;

    // Worked DC-only row with c[0]=10: a0 = 20480 + 128 = 20608, every term built from the other
    // coefficients is 0, so all eight outputs are 20608 >> 8 = 80, eight times the input.
    int a0 = (c[0 + offset] << 11) + 128;
    int a1 = c[4 + offset] << 11;

    int b4 = a0 + a1;
    int b5 = a0 - a1;

    int t1 = c[6 + offset];
    int t2 = c[2 + offset];

    int b6 = (1108 * (t1 + t2)) - (3784 * t1);
    int b7 = (1108 * (t1 + t2)) + (1568 * t2);

    int b0 = b4 + b7;
    int b3 = b4 - b7;
    int b1 = b5 + b6;
    int b2 = b5 - b6;
    b4 = c[1 + offset];
    b5 = c[7 + offset];
    b6 = c[5 + offset];
    b7 = c[3 + offset];
    a0 = (565 * (b4 + b5)) - (3406 * b5);
    a1 = (565 * (b4 + b5)) + (2276 * b4);
    int a2 = (2408 * (b6 + b7)) - (4017 * b7);
    int a3 = (2408 * (b6 + b7)) - (799 * b6);
    b4 = a1 + a3;
    b7 = a1 - a3;
    b5 = a0 + a2;
    b6 = a0 - a2;
    // Addition binds tighter than the shift, so 128 is added before the >> 8, which rounds the
    // product.
    a0 = (181 * (b6 + b7)) + 128 >> 8;
    a1 = (181 * (b7 - b6)) + 128 >> 8;
    c[0 + offset] = b0 + b4;
    c[1 + offset] = b1 + a0;
    c[2 + offset] = b2 + a1;
    c[3 + offset] = b3 + b5;
    c[7 + offset] = b0 - b4;
    c[6 + offset] = b1 - a0;
    c[5 + offset] = b2 - a1;
    c[4 + offset] = b3 - b5;
    // These are fixed-point numbers
    c[0 + offset] >>= 8;
    c[1 + offset] >>= 8;
    c[2 + offset] >>= 8;
    c[3 + offset] >>= 8;
    c[4 + offset] >>= 8;
    c[5 + offset] >>= 8;
    c[6 + offset] >>= 8;
    c[7 + offset] >>= 8;
  }


  /// Performs inverse DCT on a column
  private final void transformColumn(final int offset) {

    final int[] c = this.coefficients;

    // Continuing the example, a column of 80s gives a0 = 20480 + 8192 = 28672; the +4 terms vanish
    // after >> 3, and each output is 28672 >> 14 = 1.
    int a0 = (c[0 + offset] << 8) + 8192;
    int a1 = c[32 + offset] << 8;

    int b4 = a0 + a1;
    int b5 = a0 - a1;

    int t1 = c[48 + offset];
    int t2 = c[16 + offset];

    // The +4 added before each >> 3 rounds the scaled products to nearest.
    int b6 = (1108 * (t1 + t2)) + 4;
    int b7 = b6 - (3784 * t1);
    b7 >>= 3;
    b6 += (1568 * t2);
    b6 >>= 3;

    int b0 = b4 + b6;
    int b3 = b4 - b6;
    int b1 = b5 + b7;
    int b2 = b5 - b7;
    b4 = c[8 + offset];
    b5 = c[56 + offset];
    b6 = c[40 + offset];
    b7 = c[24 + offset];

    a0 = (565 * (b4 + b5)) + 4;

    a1 = a0 - (3406 * b5);
    a1 >>= 3;
    a0 += (2276 * b4);
    a0 >>= 3;
    int a2 = (2408 * (b6 + b7)) + 4;
    int a3 = a2 - (4017 * b7);
    a3 >>= 3;
    a2 -= (799 * b6);
    a2 >>= 3;
    b4 = a0 + a2;
    b7 = a0 - a2;
    b5 = a1 + a3;
    b6 = a1 - a3;
    a0 = (181 * (b6 + b7)) + 128;
    a0 >>= 8;
    a1 = (181 * (b7 - b6)) + 128;
    a1 >>= 8;
    c[0 + offset] = b0 + b4;
    c[8 + offset] = b1 + a0;
    c[16 + offset] = b2 + a1;
    c[24 + offset] = b3 + b5;
    c[56 + offset] = b0 - b4;
    c[48 + offset] = b1 - a0;
    c[40 + offset] = b2 - a1;
    c[32 + offset] = b3 - b5;
    // These are fixed-point numbers
    c[0 + offset] >>= 14;
    c[8 + offset] >>= 14;
    c[16 + offset] >>= 14;
    c[24 + offset] >>= 14;
    c[32 + offset] >>= 14;
    c[40 + offset] >>= 14;
    c[48 + offset] >>= 14;
    c[56 + offset] >>= 14;
  }

}
