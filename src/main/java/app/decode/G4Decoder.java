/*
 * Decodes CCITT Group 4 two-dimensional compressed bilevel data into alternating run lengths and
 * passes each row to a PageBuffer. A caller constructs the decoder, calls begin to size the
 * per-image arrays, calls decodeRows once per strip or tile, and finally calls release. Each row
 * is decoded against a reference line. changingLines holds two arrays of columns where the colour
 * changes, and their roles swap after every row. Mode codes are looked up by length and bit
 * pattern in modeTable. Horizontal-mode runs come from the white and black CodeTables. Rows are
 * written as plain runs, or through the canvas when it has alpha.
 */
package app.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import app.document.ViewerSettings;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.image.PageBuffer;
import app.io.ByteOrderReader;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Decodes a sequence of CCITT Group 4 encoded rows.
 */

public class G4Decoder {

    private CodeTables tables = null;
    /**
     * Indexed as [codeBits][codeLength]. A value of -9 means the code needs more bits, and values
     * of 64 or more are makeup lengths that another code must follow.
     */
    private short [][] whiteTable =null;
    private short [][] blackTable= null;
    /**
     * Set to the white or black table for each half of a horizontal-mode code.
     */
    private short [][] currentTable =null;

    private StatusEvent progressEvent = null;
    private StatusListener2 statusListener = null;
    private ImageResult image = null;

    /**
     * Number of bits read in one go before the first table lookup of a white or black run.
     */
    private int whiteBits = 0;
    private int blackBits = 0;
    /**
     * Rows between progress checks, with a countdown and a time stamp so events go out at most
     * about once per second.
     */
    private int progressInterval = 0;
    private int progressCounter = 0;
    private long lastProgressTime = 0;
    /**
     * Set by cancel, possibly from another thread, and tested once per row by decodeRows.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    

    /**
     * Window of strip bytes. bufferStart and bufferEnd are positions relative to the strip start,
     * and bufferOffset is the strip's absolute offset in the stream.
     */
    private byte [] buffer = null;
    private int bufferStart = 0;
    private int bufferEnd = 0;
    private long bufferOffset = 0;
    private int lineWidth = 0;
    private ImageCanvas filter = null;
    /**
     * Indexes into changingLines. They always hold 0 and 1 in some order and are swapped after
     * each row.
     */
    private int prevRowIndex = 0;
    private int curRowIndex = 1;
    /**
     * Run lengths of the row being decoded, alternating in colour and starting with white.
     */
    private int[] codeRuns = null;
    private ByteOrderReader input = null;
    /**
     * Maps [codeLength][codeBits] to a mode. 7 means read another bit, 6 stops decoding, 0 and
     * -3..3 are vertical offsets, 4 is pass and 5 is horizontal.
     */
    private int [][] modeTable = null;
    /**
     * Two changing-element lines. Index 0 holds -1 as a start sentinel, real changes start at
     * index 1, and unused slots hold lineWidth.
     */
    private int [][] changingLines = null;
    private boolean useFilter = false;
    private int maxChanges = 0;
    /**
     * How many leading entries the line about to be reused received, so only that prefix is reset
     * from defaultLine.
     */
    private int prevChangeCount = 0;
    /**
     * Template line: index 0 is 0 and every later slot is lineWidth, meaning no further change
     * before the line end.
     */
    private int[] defaultLine = null;
    /**
     * Reset by begin, counted up once per tile by decodeRows, and passed to the writer to place
     * each frame.
     */
    private int rowCount = 0;
    private PageBuffer imageWriter = new PageBuffer();
    /**
     * Row number within the current decodeRows call, used by the writer.
     */
    private int rowIndex = 0;
    private int runCapacity = 0;
    private short [] runShorts = null;

    private String source = null;

  
    /**
     * Loads the shared code tables and builds the mode lookup table. Both are kept until the
     * decoder is discarded, so begin and release can be repeated on one instance.
     */
    public G4Decoder (String source) throws Exception {
        
        this.source = source;
        
        if (tables == null) {

            tables = CodeTables.getInstance();

            whiteTable = CodeTables.whiteCodes.table;
            blackTable = CodeTables.blackCodes.table;
            whiteBits = CodeTables.whiteBits;
            blackBits = CodeTables.blackBits;
        }
        // Eleven code lengths by 255 patterns, all defaulting to 7 so that an unfinished code
        // keeps reading. For example, the single bit 1 gives [1][1] = V0, the bits 011 give [3][3]
        // = right 1, and 0001 gives [4][1] = pass.
        if (modeTable == null) {
            modeTable = new int[11][255];
            for (int i=0; i<11; i++) {
                for (int j=0; j<255; j++) {
                    modeTable[i][j]=7;
                }
            }
            // Any 8-bit pattern still unmatched stops decoding. The one exception is pattern 3,
            // which is reset to 7 below so reading continues.
            for (int j=0; j<255; j++) {
                modeTable[8][j] = 6;
            }
            modeTable[1][1] = 0; //vert 0
            modeTable[3][3] = 1; //vert r1
            modeTable[6][3] = 2; //vert r2
            modeTable[7][3] = 3; //vert r3
            modeTable[3][2] = -1; //vert l1
            modeTable[6][2] = -2; //vert l2
            modeTable[7][2] = -3; //vert l3
            modeTable[4][1] = 4;  //pass
            modeTable[3][1] = 5;  //horiz.
            modeTable[10][15] = 19639; //uncompressed extension
            modeTable[8][3] = 7;  //prefix of the uncompressed extension
            modeTable[9][6] = 6;
            modeTable[10][14] = 6;
        }
    }

    
    /**
     * Only sets the flag when the thread utility permits. decodeRows notices it before starting
     * the next row, so the row in progress is still finished and written.
     */
    public final void cancel() {
        if (ThreadUtil.isCancelAllowed())
            this.cancelled.set(true);
    }
    

    /**
     * Opens the writer and sizes every per-row array from the effective width, where a width
     * override takes precedence. Must run before decodeRows. Run arrays hold ten entries per pixel
     * of width, and the changing lines hold 25 more.
     */
    public final void begin (StatusListener2 listener, ImageResult image, ImageCanvas canvas,
                                    ByteOrderReader input, CacheManager cache) throws Exception {

        // The writer is opened first so it is ready before any row is decoded.
        this.imageWriter.open(image, cache, source);        
        this.rowCount = 0;

        int j;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        if (image.widthOverride>0)
            imageWidth = image.widthOverride;
        if (image.heightOverride>0)
            imageHeight = image.heightOverride;

        this.lineWidth = imageWidth;

        this.image = image;
        this.statusListener = listener;
        this.filter = canvas;
        this.input = input;

        // Chooses between the filtered write path and the plain run path for the whole image.
        this.useFilter = canvas.hasAlpha();

        this.runCapacity = 10 * this.lineWidth;
        this.runShorts = new short[this.runCapacity];
        this.codeRuns = new int[this.runCapacity];

        this.maxChanges = this.runCapacity+25;
        this.defaultLine = new int[this.runCapacity+25];
        // Starts at 1, so index 0 keeps 0; decodeRows then writes the -1 sentinel there.
        for (j=1; j<this.defaultLine.length; j++) {
            this.defaultLine[j] = this.lineWidth;
        }
        this.changingLines = new int[2][this.runCapacity+25];
        for (j=0; j<2; j++) {
            // Both lines start as all-white lines with no changes.
            System.arraycopy(this.defaultLine, 0, this.changingLines[j], 0, this.maxChanges);
        }
        this.curRowIndex = 1;
        this.prevRowIndex = 0;

        // The event is created once and reused across images while a listener is present.
        if (listener != null && progressEvent == null)
            progressEvent = new StatusEvent(this, 4, "");
        // Clears any earlier cancellation so a new image decodes normally.
        this.cancelled.set(false);
        // Interval is a fifteenth of the height, at least 16 rows, but never more than the height.
        // A height of 3000 gives 200, 100 gives 16, and 10 gives 10.
        this.progressInterval = Math.max(imageHeight/15, 16);
        this.progressInterval = Math.min(this.progressInterval, imageHeight);
        this.progressCounter = this.progressInterval;
    }


    /**
     * Flushes the decoded image through the writer and drops the per-image state. begin must run
     * again before any further decodeRows, since codeRuns and changingLines become null.
     */
    public final void release() {
        
        imageWriter.close(image, statusListener, filter, useFilter, source);

        image = null;
        filter = null;
        codeRuns = null;
        changingLines = null;
        statusListener = null;
        progressEvent = null;
        this.clearBuffer();
        input = null;
    }


    /**
     * Reads a byte by its position relative to the strip start. When the position lies outside the
     * window, it seeks and refills the whole buffer so that the new window starts at that
     * position.
     */
    private byte readByte (int position) throws Exception {

        if (position >= bufferStart && position < bufferEnd) {
            return buffer[position-bufferStart];
        }
        input.seekTo(bufferOffset+(long)position);
        bufferStart = position;
        bufferEnd = position + input.readBytes(buffer, 0, buffer.length);
        return buffer[position-bufferStart];
    }


    /**
     * Loads the strip into the buffer. The first allocation is capped at 2 MiB; later calls grow
     * the buffer to the exact length when it is too small. Bytes beyond the buffered part are
     * fetched through readByte's sliding window.
     */
    private void fillBuffer (int length, int offset) throws Exception {

        if (buffer==null) {
            int MAX = 2*1024*1024;
            if (length>MAX) length = MAX;
            buffer = new byte[length];
        }
        else if (buffer.length < length) {
            buffer = null;
            buffer = new byte[length];
        }
        bufferOffset = offset;
        input.seekTo((long)offset);
        bufferStart = 0;
        bufferEnd = input.readBytes(buffer, 0, length);
    }
    

    private void clearBuffer() {
        buffer = null;
        bufferStart=0;
        bufferEnd=0;
        bufferOffset=0;
    }


    /**
     * Decodes up to numRows rows, starting at image row rowStart, from length bytes at stream
     * offset offset. Returns the number of rows advanced, or 0 for tiled images. Most errors are
     * logged and the call still returns; only the uncompressed-extension code raises an exception,
     * after cleanup.
     */
    public final int decodeRows (int numRows, int offset, int length, int rowStart) throws Exception {

        boolean debug = false;
        int row = rowStart;
        String errorMsg = null;
        int rowCounter = 0;


        try {
            // A height override replaces the requested row count.
            if (image.heightOverride>0) numRows = image.heightOverride;

            int bytePos = 0;
            int endPos = numRows+rowStart;
            int pos = 0;
            byte currentBit = 0;
            // Bit index within currentBit, read from the most significant bit (7) down to 0.
            // bytePos counts bytes already fetched.
            int currentPos = 7;
            int ptCount = 0;

            int[] currTmpArr = this.changingLines[curRowIndex];
            int[] prvTmpArr  = this.changingLines[prevRowIndex];

            int width = image.getWidth();
            int totalHeight = image.getHeight();
            boolean leadRun = false;

            this.rowIndex=0;

            // Starts a new frame before the strip is read.
            this.imageWriter.beginFrame(this.image, this.rowCount);

            try {
                this.fillBuffer(length, offset);

                pos = 0;

                // Clears the prefix of the reference line written by an earlier call, so the first
                // row of each strip decodes against an all-white line.
                System.arraycopy(defaultLine, 0, prvTmpArr, 0, prevChangeCount);
                // The -1 sentinel puts the imaginary starting element a0 before column 0.
                prvTmpArr[0] = -1;
                currTmpArr[0] = -1;

                // Primes the first byte, so the bit loops always shift from currentBit.
                currentBit = readByte(bytePos++);

                // When the photometric setting applies, each row begins with an empty white run.
                // Because runs alternate from white, this shifts every following run to the other
                // colour.
                if (ViewerSettings.isOn(source, ViewerSettings.photometric)) {
                    
                    if (ViewerSettings.isOn(source, ViewerSettings.tiffPhotometricGreyscaleFix)) {
                        if (this.image.bitDepth==1 && (this.filter==null || this.filter.getIndexes()==null)) {
                            this.codeRuns[pos++]=0; 
                        }
                    }
                    else {
                        
                        if (this.image.bitDepth==1) {
                            this.codeRuns[pos++]=0; 
                        }
                    }
                }

                // later rows start as the first row did: with an empty white run when it had one
                leadRun = pos > 0;
                // Never decode past the image's real height, even if the caller asked for more.
                endPos = Math.min(endPos, totalHeight);

            }
            catch (Exception ioex) {
                ioex.printStackTrace();
                throw ioex;
            }

            //narrow images may need one byte more than the given length
            if (width<=8)
                length++;


            // Row loop. Stops at the last requested row, at the end of the strip data, or on
            // cancellation.
            while (row < endPos && bytePos < length && !cancelled.get()) {

                int value = 0;
                // Search index for b1 on the reference line. Stepping it by 2 keeps the same
                // colour parity of change.
                int currptCount = 1;
                int col = 0;
                int colour = 0;
                int codeLength = 0;
                int codeBits = 0;
                // Every row starts in white, with no pending pass length.
                currentTable = whiteTable;
                ptCount = 0;

                try {

                    int runTotal = 0;
                    // Decodes one code per iteration until the column reaches the line width or
                    // the data runs out.
                    while (col < lineWidth && bytePos <= length) {

                        // Appends the next bit to the code, refilling from the next byte once all
                        // eight bits are used.
                        codeBits = codeBits << 1 | (currentBit >>> currentPos--) & 0x01;
                        if (currentPos < 0) {
                            currentPos = 7;
                            currentBit = readByte(bytePos++);
                        }

                        codeLength++;
                        // Codes are matched by the exact bit count and pattern read so far.
                        int mode = modeTable[codeLength][codeBits];

                        //code not complete yet
                        if (mode == 7) {
                            continue;
                        }
                        // A complete mode code resets the accumulator for the next code.
                        if (mode != 6) {
                            codeLength = 0;
                            codeBits = 0;
                        }

                        // Horizontal mode: two explicit run lengths follow, first in the current
                        // colour and then in the other.
                        if (mode == 5) {

                            //horiz: two runs follow, the first in the current colour

                            int firstBits;
                            if (colour==0) {
                                firstBits = this.whiteBits;
                                currentTable = whiteTable;
                            }
                            else {
                                firstBits = this.blackBits;
                                currentTable = blackTable;
                            }

                            // Reads the table's initial bit count at once, then looks up that
                            // prefix.
                            int colRight = 0;
                            for (; codeLength<firstBits; codeLength++) {
                                codeBits = codeBits << 1 | (currentBit >>> currentPos--) & 0x01;
                                if (currentPos < 0) {
                                    currentPos = 7;
                                    currentBit = readByte(bytePos++);
                                }
                            }
                            short value1 = currentTable[codeBits][codeLength];

                            //-9 means more bits are needed, 64 and above is a makeup code followed by another code
                            if (value1 == -9 || value1 >= 64) {
                                if (value1 != -9) {
                                    colRight+=value1;
                                }
                                while (true) {
                                    short value2;
                                    // Adds one bit at a time while the table still answers -9.
                                    for (value2 = -9; value2 == -9; value2 = currentTable[codeBits][codeLength]) {
                                        codeBits = codeBits << 1 | (currentBit >>> currentPos--) & 0x01;
                                        if (currentPos < 0) {
                                            currentPos = 7;
                                            currentBit = readByte(bytePos++);
                                        }
                                        codeLength++;
                                    }
                                    colRight += value2;
                                    if (value2 < 64) {
                                        break;
                                    }
                                    codeBits = 0;
                                    codeLength = 0;
                                }
                            }
                            else {
                                colRight += value1;
                            }

                            int codeBits2 = 0;
                            int codeLength2 = 0;

                            // value carries any length accumulated by pass codes, so it is added
                            // to the first run here.
                            this.codeRuns[pos++]=value+colRight;
                            int firstTotal = runTotal + this.codeRuns[pos-1];
                            value = 0;
                            col += colRight;
                            ptCount++;
                            // Records the first run's end as a changing element a1 of the current
                            // line.
                            currTmpArr[ptCount] = col;
                            colour = 1 - colour;

                            int colLeft = 0;
                            int secondBits;
                            if (colour==0) {
                                secondBits = this.whiteBits;
                                currentTable = whiteTable;
                            }
                            else {
                                secondBits = this.blackBits;
                                currentTable = blackTable;
                            }

                            // Second run, decoded the same way with its own accumulator, in the
                            // opposite colour.
                            for (; codeLength2<secondBits; codeLength2++) {
                                codeBits2 = codeBits2 << 1 | (currentBit >>> currentPos--) & 0x01;
                                if (currentPos < 0) {
                                    currentPos = 7;
                                    currentBit = readByte(bytePos++);
                                }
                            }
                            short value3 = currentTable[codeBits2][codeLength2];

                            if (value3 == -9 || value3 >= 64) {
                                if (value3 != -9) {
                                    colLeft+=value3;
                                }
                                while (true) {
                                    short value2;
                                    for (value2 = -9; value2 == -9; value2 = currentTable[codeBits2][codeLength2]) {
                                        codeBits2 = codeBits2 << 1 | (currentBit >>> currentPos--) & 0x01;
                                        if (currentPos < 0) {
                                            currentPos = 7;
                                            currentBit = readByte(bytePos++);
                                        }
                                        codeLength2++;
                                    }
                                    colLeft += value2;
                                    if (value2 < 64) {
                                        break;
                                    }
                                    codeBits2 = 0;
                                    codeLength2 = 0;
                                }
                            }
                            else {
                                colLeft += value3;
                            }

                            codeBits = 0;
                            codeLength = 0;

                            // The second run is always stored. It moves the column and is recorded
                            // as a change only when the first run stopped short of the line end.
                            this.codeRuns[pos++]=colLeft;
                            runTotal = firstTotal + this.codeRuns[pos-1];

                            if (col<lineWidth) {
                                codeBits = 0;
                                codeLength = 0;
                                col += colLeft;
                                colour = 1 - colour;
                                ptCount++;
                                currTmpArr[ptCount] = col;
                                if (col<lineWidth) {
                                    // Skips reference changes at or left of the new a0, stepping
                                    // by 2 so b1 keeps the colour this position needs.
                                    while (prvTmpArr[currptCount] <= col && currptCount<this.maxChanges) {
                                        currptCount+=2;
                                    }
                                }
                            }
                            continue;
                        }

                        // Vertical 0: a1 lands exactly on b1.
                        if (mode == 0) {

                            //vert 0: same position as the reference line

                            if (ptCount>0) {
                                while (prvTmpArr[currptCount] <= col && currptCount<this.maxChanges) {
                                    currptCount+=2;
                                }
                            }

                            int newCol = prvTmpArr[currptCount];
                            // Run length is the pending pass length plus the distance from a0 to
                            // a1.
                            this.codeRuns[pos++]=value+(newCol-col);
                            runTotal += this.codeRuns[pos-1];
                            ptCount++;
                            currTmpArr[ptCount] = newCol;
                            col = newCol;

                            // The colour flips, so the index moves to the other parity. It steps
                            // back one when the current reference change still lies right of a1,
                            // and forward one otherwise.
                            if (newCol<lineWidth) {
                                value = 0;
                                colour = 1 - colour;
                                if (prvTmpArr[currptCount]>col) {
                                    currptCount--;
                                    continue;
                                }
                                currptCount++;
                            }
                            continue;
                        }

                        // Pass mode: a0 moves to b2 with no colour change. The length is
                        // accumulated in value and emitted with the next run rather than stored
                        // now.
                        if (mode == 4) {

                            //pass: skip to the end of the next reference run

                            int tmpcol = col;

                            if (ptCount>0) {
                                while (prvTmpArr[currptCount] <= col && currptCount<this.maxChanges) {
                                    currptCount+=2;
                                }
                            }

                            // Moves from b1 to b2, then on to the next change of b1's parity after
                            // the jump.
                            currptCount++;
                            int codeDiff = prvTmpArr[currptCount]-col;
                            value += codeDiff;
                            runTotal += codeDiff;
                            col+=codeDiff;
                            currptCount++;

                            // A b2 at or past the line end leaves the column unchanged, so a pass
                            // code never finishes the row.
                            if (col>=lineWidth) {
                                col=tmpcol;
                            }
                            continue;
                        }

                        // Vertical left: a1 = b1 + mode with mode between -3 and -1. For example,
                        // b1 = 100 and mode -2 give a1 = 98 and a run of value + 98 - col.
                        if (mode < 0) {

                            //vert left

                            if (ptCount>0) {
                                while (prvTmpArr[currptCount] <= col && currptCount<this.maxChanges) {
                                    currptCount+=2;
                                }
                            }

                            int newCol = prvTmpArr[currptCount]+mode;

                            this.codeRuns[pos++]=value+(newCol-col);
                            runTotal += this.codeRuns[pos-1];
                            value = 0;
                            ptCount++;
                            currTmpArr[ptCount] = newCol;
                            col = newCol;

                            if (col<lineWidth) {
                                colour = 1 - colour;
                                if (prvTmpArr[currptCount]>col) {
                                    currptCount--;
                                    continue;
                                }
                                currptCount++;
                            }
                            continue;
                        }

                        // Sets the message and forces this to be the last row. The exception is
                        // thrown only after the loop and cleanup finish.
                        if (mode == 19639) {
                            errorMsg = "Optional uncompressed G4 extensions are not supported (please contact support@vendor.example for more information)";
                            row=endPos-1;
                            break;
                        }

                        // A stop code ends decoding: the partial row is still written, and the row
                        // increment then reaches endPos.
                        if (mode == 6) {
                            row = endPos-1;
                            break;
                        }

                        //vert right

                        if (ptCount>0) {
                            while (prvTmpArr[currptCount] <= col && currptCount<this.maxChanges) {
                                currptCount+=2;
                            }
                        }

                        // Vertical right: a1 = b1 + mode with mode between 1 and 3, otherwise
                        // handled like vertical left.
                        int newCol = prvTmpArr[currptCount]+mode;
                        this.codeRuns[pos++]=value+(newCol-col);
                        runTotal += this.codeRuns[pos-1];
                        ptCount++;
                        currTmpArr[ptCount] = newCol;
                        col = newCol;

                        if (newCol<lineWidth) {
                            value = 0;
                            colour = 1 - colour;
                            if (prvTmpArr[currptCount]>col) {
                                currptCount--;
                                continue;
                            }
                            currptCount++;
                        }
                    }

                }
                catch (Exception interior) {
                    // An error inside a row ends decoding of that row; the runs decoded so far are
                    // still written below.
                    if (debug) interior.printStackTrace();
                }

                try {
                    try {
                        if (useFilter) {
                            // Transparent canvas: runs pass through the canvas, which returns a
                            // new run array. That array is copied back into codeRuns before
                            // writing.
                            if (filter.isTransparent()) {
                                // A width below 65535 means every run fits in 16 bits when masked
                                // and read as unsigned.
                                if (lineWidth<65535) {
                                    for (int i=0; i<pos; i++)
                                        this.runShorts[i] = (short)(this.codeRuns[i]&0xFFFF);
                                    short [] srcValues = filter.readShorts(this.runShorts, pos, row);
                                    int count = srcValues.length;
                                    for (int i=0; i<count; i++)
                                        this.codeRuns[i] = srcValues[i];
                                    imageWriter.writeFilteredRuns(codeRuns, count, row, rowIndex, rowCount, image, filter, true);
                                }
                                else {
                                    // Wider lines split long runs. For example, 70000 becomes
                                    // 65535 (stored as -1), then an empty run, then 4465. The
                                    // total is preserved and the colour order stays intact.
                                    int cnt = 0;
                                    for (int i=0; i<pos; i++) {
                                        if (codeRuns[i]>65535) {
                                            //split long runs into 65535 pieces separated by empty runs
                                            int runLength = codeRuns[i];
                                            short remainder = -1;
                                            while (runLength>0) {
                                                runShorts[cnt++] = remainder;
                                                runLength-=65535;
                                                if (runLength>0) runShorts[cnt++] = 0;
                                                if (runLength<=65535)
                                                    remainder = (short)(runLength&0xFFFF);
                                            }
                                        }
                                        else
                                            runShorts[cnt++] = (short)(this.codeRuns[i]&0xFFFF);
                                    }
                                    final short [] srcValues = filter.readShorts(runShorts, cnt, row);
                                    int count = srcValues.length;
                                    for (int i=0; i<count; i++)
                                        this.codeRuns[i] = srcValues[i];
                                    imageWriter.writeFilteredRuns(codeRuns, count, row, rowIndex, rowCount, image, filter, true);
                                }
                            }
                            else {
                                // Opaque but alpha-capable canvas: int runs are written without
                                // conversion.
                                imageWriter.writeFilteredRuns(codeRuns, pos, row, rowIndex, rowCount, image, filter, true);
                            }
                        }
                        else { 
                            // Plain path: runs go to the writer as 16-bit values, split as above
                            // when the line is wide.
                            if (lineWidth<65535) {
                                for (int i=0; i<pos; i++)
                                    this.runShorts[i] = (short)(this.codeRuns[i]&0xFFFF);
                                imageWriter.writeRuns(runShorts, pos, rowIndex, rowCount, filter, image);
                            }
                            else {
                                int cnt = 0;
                                for (int i=0; i<pos; i++) {
                                    if (codeRuns[i]>65535) {
                                        int runLength = codeRuns[i];
                                        short remainder = -1;
                                        while (runLength>0) {
                                            this.runShorts[cnt++] = remainder;
                                            runLength-=65535;
                                            if (runLength>0) this.runShorts[cnt++] = 0;
                                            if (runLength<=65535)
                                                remainder = (short)(runLength&0xFFFF);
                                        }
                                    }
                                    else
                                        this.runShorts[cnt++] = (short)(this.codeRuns[i]&0xFFFF);
                                }
                                imageWriter.writeRuns(runShorts, cnt, rowIndex, rowCount, filter, image);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Run buffer restarts for the next row.
                    pos = 0;
                    try {
                        // Per-row progress only for untiled images. It fires every
                        // progressInterval rows, at most about once per second, as a percentage;
                        // row 1500 of 3000 gives "50".
                        if (this.statusListener!=null && progressEvent!=null && !image.tiled) {
                            progressCounter--;
                            if (progressCounter <= 0) {
                                if ((System.currentTimeMillis() - lastProgressTime) > 1000) {
                                    lastProgressTime = System.currentTimeMillis();
                                    progressEvent.setMessage(""+(100*row/totalHeight));
                                    statusListener.statusChanged(progressEvent);
                                }
                                progressCounter = progressInterval;
                            }
                        }
                    }
                    catch (Exception op) {
                        jiLogManager.handleException(source, op);
                    }

                    // The line just decoded becomes the reference for the next row.
                    prevRowIndex = curRowIndex;
                    curRowIndex = 1 - prevRowIndex;

                    currTmpArr = this.changingLines[curRowIndex];
                    prvTmpArr = this.changingLines[prevRowIndex];

                    row++;
                    rowIndex++;
                    rowCounter++;

                    try {
                        if (row < endPos) {
                            // Resets the prefix that this array's earlier use wrote, then records
                            // this row's change count for the next reuse.
                            System.arraycopy(defaultLine, 0, currTmpArr, 0, prevChangeCount);
                            currTmpArr[0] = -1;

                            prevChangeCount = ptCount;
                            // Repeats the leading empty white run chosen for the first row.
                            if (leadRun) {
                                this.codeRuns[pos++]=0; 
                            }
                        }
                    }
                    catch (Exception exout) {
                        exout.printStackTrace();
                    }
                }
                catch (Exception rowEx) {
                    if (debug) rowEx.printStackTrace();
                }

            }


            try {
                // Resets both lines' used prefixes after the strip, so state left in them does not
                // leak into a later call.
                System.arraycopy(defaultLine, 0, prvTmpArr, 0, ptCount);
                System.arraycopy(defaultLine, 0, currTmpArr, 0, prevChangeCount);
            }
            catch (Exception op) {
                jiLogManager.handleException(source, op);
            }
        }
        catch (Exception outside) {
            // Errors are logged rather than thrown, and the method still reports the rows
            // advanced.
            jiLogManager.handleException(source, outside);
        }

        if (errorMsg != null) {
            throw new Exception(errorMsg);
        }

        // For tiles, rowCount counts completed tiles, and progress is the share of tiles done.
        if (image.tiled) {
            rowCount++;
            if (this.statusListener!=null && progressEvent!=null) {
                progressEvent.setMessage(""+(100*rowCount/image.tileCount));
                statusListener.statusChanged(progressEvent);
            }
            return 0;
        }
        else {
            // A stop code forces row to endPos, so the full requested span is reported.
            return row-rowStart;
        }
    }
}
