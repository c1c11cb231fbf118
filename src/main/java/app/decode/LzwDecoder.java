/*
 * Decodes image sample data that is either stored raw or compressed with variable-width LZW (codes
 * of 9 to 12 bits, with 256 meaning clear and 257 meaning end) and delivers it to an ImageCanvas
 * or a DataSink. A caller runs start first, which resets the read state, sets the progress
 * interval and builds the shared string table once; decodeRaw or decodeLzw then handles one block,
 * and release disposes the table. decodeLzw reads codes most significant bit first and grows the
 * table as entries are added. It writes decoded bytes into a buffer chosen by bits per component,
 * then in its finally block undoes horizontal differencing, inverts single-colour data and pushes
 * pixels to the canvas in chunks. The string table, its length array and the output buffer are
 * instance fields kept between calls, so calls on one instance must not overlap; cancel sets a
 * flag the LZW loop checks on each pass.
 */
package app.decode;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.awt.AnnotationGroup;
import app.document.ViewerSettings;
import app.filter.FilterContext2;
import app.image.ImageCanvas;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.util.PropertyAccess;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;
import valritor.logging.jiLogManager;

public class LzwDecoder {

    /**
     * Reserved codes: 256 resets the table and 257 ends the stream. initTable puts empty
     * placeholders at both slots, so codes map straight to slots and new entries begin at 258.
     */
    private static int endCode=257;
    private static int clearCode=256;

    /**
     * Evaluates to 255 (Integer.MAX_VALUE masked to its low byte). Each time nextCode reaches
     * tableSize, the table and codeLengths grow by this many slots.
     */
    private int tableGrowth=2147483647 & 255;
    /**
     * Grows by 256 with each table extension; decodeLzw's code==nextCode case sizes a freshly
     * allocated entry array from it.
     */
    private int extraBytes =0;
    /**
     * Number of slots in stringTable and codeLengths. It starts at 258, only grows, and persists
     * across decodeLzw calls until release.
     */
    private int tableSize;

    //flags
    private AtomicBoolean cancelled=new AtomicBoolean(false);

    //data being decoded

    private byte[] data=null;
    /**
     * Current code width in bits: 9 after start or a clear code, raised to 10, 11 and 12 as
     * nextCode reaches 511, 1023 and 2047.
     */
    private int codeSize=0;
    /**
     * Slot the next new table entry goes into; reset to 258 at each decode and after each clear
     * code.
     */
    private int nextCode=0;
    /**
     * Byte being consumed bit by bit; bitPos is the index of its next bit, counting down from 7 to
     * 0.
     */
    private int currentByte=0;
    /**
     * Index of the next unread byte in data; reading stops once it reaches inputLength.
     */
    private int inputPos=0;
    private int bitPos=0;
    /**
     * Entries are byte arrays that may be longer than the string they hold, because slots are
     * reused across calls. codeLengths, not the array length, gives each entry's true length.
     */
    private AnnotationGroup stringTable =null;           //the chain of characters we walk through
    private int[] codeLengths=null;         //stores the length of each table entry
    private byte[] outputBuffer=null;       //decoded output
    private int outputPos=0;                //current position in output
    /**
     * Bits gathered so far in bitBuffer for the code being read; a code is complete when this
     * reaches codeSize.
     */
    private int bitCount=0;
    /**
     * Last code read; 257 ends the decode loop.
     */
    private int code=0;
    private int inputLength=0;
    /**
     * Accumulates bits most significant first. With 9-bit codes, bytes 0x80 0x00 give 128 from the
     * first byte, then one 0 bit, making 256, the clear code.
     */
    private int bitBuffer=0;
    private int unusedCounter =0;
    /**
     * Rows to pass between status events, set in start; progressCounter counts down from it by
     * each block's height.
     */
    private int progressStep=0;
    private int progressCounter=0;
    /**
     * Reused status event. It is created in start only when a listener is given, so decodeLzw's
     * periodic report relies on start having had one.
     */
    private StatusEvent progressMessage =null;
    /**
     * Key passed to ViewerSettings, PropertyAccess and the logger to look up per-source options
     * and route errors.
     */
    private String source=null;

    public LzwDecoder(String source){
        this.source=source;
    }

    /**
     * Takes effect only when ThreadUtil allows cancelling. The flag stays set until the next
     * start; decodeLzw stops at its next loop check but still runs its finally block, so the bytes
     * decoded so far are post-processed and delivered.
     */
    public final void cancel(){
        if(ThreadUtil.isCancelAllowed())
        cancelled.set(true);
    }

    /**
     * Must run before decoding: it clears the cancel flag, resets read state and the 9-bit code
     * width, and builds the string table on first use. With a listener, progressStep is a
     * fifteenth of height but at least 16 and at most height: height 300 gives 20, height 100
     * gives 16 and height 10 gives 10.
     */
    public final void start(StatusListener2 statusListener, int height) throws Exception {
        cancelled.set(false);
        inputPos=0;
        codeSize=9;
        data=null;
        outputBuffer=null;
        outputPos=0;
        unusedCounter =0;

        if(statusListener!=null) {
            progressStep=Math.max(height /15,16);   //report about every fifteenth of the height
            progressStep=Math.min(progressStep, height);
            progressCounter=progressStep;
            if(progressMessage ==null)
                progressMessage =new StatusEvent(this, 4, "");
        }

        //setup table and baseArray
        initTable();

    }
    /**
     * Builds the table once per instance, or again after release. Slots 0 to 255 hold their own
     * single byte with length 1, and slots 256 and 257 stay empty. Later calls leave the grown
     * table and its reused arrays in place.
     */
    private final void initTable(){

        //setup table and baseArray if not already done
        if(stringTable ==null){
            stringTable =new AnnotationGroup("jiDEcodeLZW-stringTable", 258, 256);
            codeLengths=new int[258];
            tableSize=258;

            //single-byte entries, then placeholders for the clear and end codes
            for(int aa=0;aa<256;aa++){
                stringTable.add(new byte[]{(byte) aa});
                codeLengths[aa]=1;
            }
            stringTable.add(new byte[0]);

            stringTable.add(new byte[0]);
            nextCode=258;
        }
    }

    /**
     * Drops buffers and disposes the string table; the next start rebuilds it through initTable.
     */
    public final void release(){

        data=null;
        outputBuffer=null;
        outputPos=0;

        if(stringTable !=null){
            stringTable.dispose();
            stringTable=null;
        }
    }

    /**
     * Handles uncompressed samples, choosing a path by bpc. 4 and 8 bit data are unpacked,
     * optionally inverted and written into the canvas; 24 and 32 bit data are turned into ARGB
     * pixels; other depths are copied to filterPipe. The 24/32 branch returns width*height
     * whatever was actually read.
     */
    public final int decodeRaw(byte[] data, StatusListener2 statusListener, int inputLength, int width, int height, int bpc, int colorsUsed, int colorSpace, int index, ImageCanvas g, int passes, DataSink filterPipe, FilterContext2 conv, boolean weHaveAllData, int destPos) throws Exception {

        int resizeLimit=0;
        int readIn = 0;
        int fieldSize=0;
        // Only 24-bit data gets a field size, three bytes per pixel; other depths pass 0 to the
        // array stream.
        if(bpc==24)
            fieldSize=3 * height*width; //number of entries in raw stream

        InputStream inputStream=new ArrayInputStream(data, inputLength, fieldSize);

        if(bpc==4|| bpc==8){

            //convert into bytes

            if(colorsUsed>1){
                // Only multi-component data (colorsUsed above 1) is unpacked per row. For 4 bit,
                // the USE_NIBBLE_STREAM setting picks NibbleStream instead of RowUnpackStream.
                if(bpc==4){
                    if(ViewerSettings.isSet(source, ViewerSettings.USE_NIBBLE_STREAM))
                        inputStream=new NibbleStream(inputStream, width);
                    else
                        inputStream=new RowUnpackStream(inputStream, width, bpc);
                }else
                    inputStream=new RowUnpackStream(inputStream, width, bpc);
            }

            // Colour space 1 data is read through an inverting stream, unless PALETTE_SKIPS_INVERT
            // is enabled and the canvas carries an index table.
            if(colorSpace==1){

                boolean flagAsInverted=true;

                if(PropertyAccess.isEnabled(source, ViewerSettings.PALETTE_SKIPS_INVERT)){
                    //a canvas with a palette needs no invert

                    if(g!=null && g.getIndexes()!=null)
                        flagAsInverted=false;
                }

                if(flagAsInverted)
                    inputStream=new InvertingInputStream(inputStream);

            }

            if(bpc==4){

                // 4-bit samples go straight into the canvas's raw byte array, so this path needs a
                // canvas.
                final byte[] outPixels=g.getRawBytes();

                // Bytes per row with two pixels per byte, rounding odd widths up: width 5 gives 3
                // bytes, so a height of 4 reports 12 bytes read.
                int width_limit=(width+width %2)/2;

                int aa=0;

                int i;

                // Copies every stream byte into the raw array from destPos on. The count reported
                // below comes from the dimensions, not from this loop.
                while ((i = inputStream.read()) != -1)
                    outPixels[destPos+aa++]=(byte)i;

                readIn=width_limit* height;


            }else{
                try {

                    // Chunks hold whole rows and at most 409600 bytes. For width 1000 and height
                    // 1000, 409 rows fit, so the buffer becomes 409000 bytes; a row wider than the
                    // limit still gets one row per chunk.
                    int chunk=409600;
                    if(chunk> width* height)
                        chunk= width * height;

                    int rows=Math.max(chunk/ width,1);
                    int line=rows;

                    int aa=0;

                    chunk= width * rows;

                    final byte[] rgb=new byte[chunk];


                    int i;

                    int currentRow=0;
                    try {
                        //we read as bytes (not rgb)

                        while ((i = inputStream.read(rgb)) != -1){

                            // Hands the i bytes read to the canvas with this chunk's row range,
                            // shifted by destPos plus one.
                            g.putBytes(rgb, i, destPos+currentRow+1, destPos+currentRow+line+1, true);

                            currentRow+=line;
                            readIn+=i;
                        }
                    } catch (final Exception e) {
                        // A read failure is logged and ends the copy; rows already sent stay on
                        // the canvas, and the stream is still closed below.
                        jiLogManager.handleException(source, e);
                    }
                    

                } finally {
                    if(inputStream!=null)
                        inputStream.close();
                }

            }


        } else{ //other depths

            // Depths other than 4, 8, 24 and 32 are copied unchanged to filterPipe in 409600-byte
            // blocks.
            if(bpc!=32 && bpc!=24){

                //pass the raw bytes through
                final ByteSinkStream sink=new ByteSinkStream(filterPipe);
                final byte[] buffer=new byte[409600];

                int read;

                // read may return fewer bytes than the block size; only that many are forwarded
                // and counted.
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1){
                    sink.write(buffer, 0, read);
                    readIn+=read;
                }

            }else{

                // As for 4 and 8 bit, multi-component data is first unpacked per row.
                if(colorsUsed>1)
                    inputStream=new RowUnpackStream(inputStream, width, bpc);

                //convert different raw types

                PixelDecoder pixelDecoder=null;

                // The pixel reader is chosen by depth first: any 24-bit data uses RgbStream.
                // 32-bit data in colour space 5 with index 1 uses AlphaDecoder, and anything else
                // uses DefaultDecoder.
                if(bpc==24) {
                    pixelDecoder=new RgbStream(inputStream);

                } else if(colorSpace==5 && index==1) {

                    pixelDecoder=new AlphaDecoder(inputStream);

                } else {

                    pixelDecoder=new DefaultDecoder(inputStream);
                }

                // Same whole-row chunk sizing as the 8-bit path, here counted in pixels.
                int chunk=409600;
                if(chunk> width * height)
                    chunk= width * height;

                int rows=Math.max(chunk/ width,1);
                int line=rows;

                chunk= width * rows;

                final int[] rgb=new int[chunk];

                int i;

                try {

                    while ((i = pixelDecoder.readPixels(rgb)) != -1){

                        g.putPixels(rgb, i, -1, -1, true);

                        readIn+=i;
                    }
                } catch (final Exception e) {
                    jiLogManager.handleException(source, e);
                }
                

                // Reports the full pixel count even if reading stopped early or failed.
                resizeLimit= width * height;


                return resizeLimit; //alreadyRead
            }

        }


        return readIn;

    }

    /**
     * Decodes one LZW block into the buffer chosen from bpc, then post-processes and delivers it;
     * bpc 0 streams each decoded string straight to filterPipe instead. It relies on start having
     * built the table and, with a listener, the status event, and reads the canvas height for
     * every depth. Returns decoded bytes capped at width*height, adjusted to the padded size for
     * 4-bit data.
     */
    public final int decodeLzw(byte[] data, StatusListener2 statusListener, int inputLength, int width, int height, int bpc, int passes, int colorsUsed, int colorSpace, ImageCanvas g, int destPos, DataSink filterPipe, FilterContext2 conv, boolean weHaveAllData, int defaultIndex) throws Exception {

        this.inputLength=inputLength;
        this.data=data;
        int alreadyRead=0;
        int discardAt=0;
        int resizeLimit=0;
        int progressInteger=0;
        int bufferOffset=0;             //where decoded bytes start in outputBuffer
        boolean ownBuffer=false;        //8 bit data decoded into our own buffer
        boolean fullResize=false;

        try{

            if(bpc==1){
                // Bitonal data gets one bit per pixel plus 4104 bytes of slack: 800 by 600 gives
                // 4104 + 60000 = 64104. Math.toIntExact throws once the size exceeds an int, which
                // ends the decode in the catch below.
                resizeLimit=Math.toIntExact(4104L + (long) width * height / 8);
                // With EXACT_BITONAL_LENGTH, decoding stops once whole padded rows are filled:
                // width 801 uses 101 bytes per row, so 600 rows stop it at 60600 bytes.
                if(PropertyAccess.isEnabledFor(ViewerSettings.EXACT_BITONAL_LENGTH, source))
                    alreadyRead= (int) Math.ceil(width / 8.0) * height;

                // A buffer left from an earlier call is kept when it is at least resizeLimit long;
                // otherwise a new one is allocated.
                fullResize=outputBuffer==null;
                if(!fullResize && outputBuffer.length<resizeLimit)
                    fullResize=true;

                if(fullResize){
                    outputBuffer =null;
                    outputBuffer = new byte[resizeLimit];
                }
            }else if(bpc==4){
                // 4-bit data is decoded in place into the canvas's raw bytes, starting at destPos.
                outputBuffer= g.getRawBytes();
                bufferOffset=destPos;
            }else if(bpc==8){

                // If no byte array backs the canvas, data goes into a private buffer (ownBuffer)
                // and is copied to the canvas in chunks afterwards. Otherwise it is decoded in
                // place at destPos.
                if(!g.isByteBacked()){
                    ownBuffer=true;
                    int multiplier=1;

                    resizeLimit=Math.toIntExact(4096L + (long) multiplier * width*height);

                    fullResize=outputBuffer==null;
                    if(!fullResize && outputBuffer.length<resizeLimit)
                        fullResize=true;

                    if(fullResize) {
                        outputBuffer =null;
                        outputBuffer = new byte[resizeLimit];
                    }
                    bufferOffset=0;
                }else{
                    outputBuffer=g.getRawBytes();
                    bufferOffset=destPos;
                }
            }else if(bpc==24){
                // 24-bit data gets three bytes per pixel plus 4096 slack. Decoding stops after
                // exactly 3*width*height bytes, 300 for 10 by 10.
                resizeLimit=Math.toIntExact(4096L+3L*width*height);
                alreadyRead=Math.toIntExact(3L*width*height);

                fullResize=outputBuffer==null;
                if(!fullResize && outputBuffer.length<resizeLimit)
                    fullResize=true;

                if(fullResize){
                    outputBuffer =null;
                    outputBuffer = new byte[resizeLimit];
                }
            }else if(bpc==32){
                // 32-bit data gets four bytes per pixel plus slack but no early stop. Only the end
                // code, running out of data, a bad code or a full buffer ends it.
                resizeLimit=Math.toIntExact(4096L+4L*width*height);

                fullResize=outputBuffer==null;
                if(!fullResize && outputBuffer.length<resizeLimit)
                    fullResize=true;

                if(fullResize){
                    outputBuffer =null;
                    outputBuffer = new byte[resizeLimit];
                }
            }

            outputPos=0;

            inputPos =0;
            codeSize=9;
            int len=0;
            int oldCode=0;
            // Primes the bit reader: the first byte already fills 8 of the 9 bits of the first
            // code (bitCount 8). Its value, at most 255, never equals the end code, so the loop
            // below always starts.
            bitPos=7;
            bitCount=8;
            currentByte=data[inputPos++]&255;
            bitBuffer=code=currentByte;

            // Loads the byte that supplies the ninth bit onward. With fewer than two bytes of
            // data, the index error ends the decode in the catch below.
            currentByte=data[inputPos++]&255;

            nextCode=258;	//next code to use in table

            int codeLength=0;
            int ptr=0;
            boolean reset=false;


            //send progress message
            final int percent=(100*defaultIndex)/g.getHeight();
            if(statusListener !=null)
                statusListener.statusChanged(new StatusEvent(this, 4, percent+""));

            // Runs until the end code, a cancel or, when alreadyRead is set, until that many bytes
            // are out. The other exits are the breaks for bad codes and a full buffer.
            while ((code!= endCode)&& !cancelled.get()&&(alreadyRead==0 || outputPos <alreadyRead)){
                // Reads one code of codeSize bits, most significant bit first, one bit per pass.
                while(true){
                    if(bitCount<codeSize){
                        bitBuffer= (bitBuffer<<1)|(currentByte>>>bitPos--&1);
                        // When the current byte is used up, the next one is loaded. Past
                        // inputLength, the buffer is forced to the end code with a full bit count,
                        // so the next pass returns 257 and decoding finishes.
                        if(bitPos<0){
                            bitPos=7;
                            if(inputPos < this. inputLength)
                                currentByte=data[inputPos++]&255;
                            else{
                                //out of data: finish with the end code
                                bitBuffer= endCode;
                                bitCount=codeSize;
                                // Skips the increment so bitCount stays equal to codeSize.
                                continue;
                            }
                        }
                        bitCount++;
                    }else{
                        bitCount=0;
                        code=bitBuffer;
                        bitBuffer=0;
                        break;
                    }
                }
                // The end code stops decoding at once, with nothing emitted for it.
                if(code== endCode) {
                    break;
                }
                else if(code== clearCode){
                    // Consecutive clear codes are skipped, and each following code is read at the
                    // reset width of 9 bits.
                    while(code== clearCode){
                        codeSize=9;
                        while(true){
                            if(bitCount<codeSize){
                                bitBuffer= (bitBuffer<<1)|(currentByte>>>bitPos--&1);
                                if(bitPos<0){
                                    bitPos=7;
                                    if(inputPos < this. inputLength)
                                        currentByte=data[inputPos++]&255;
                                    else{
                                        //out of data: finish with the end code
                                        bitBuffer= endCode;
                                        bitCount=codeSize;
                                        continue;
                                    }
                                }
                                bitCount++;
                            }else{
                                bitCount=0;
                                code=bitBuffer;
                                bitBuffer=0;
                                break;
                            }
                        }
                    }
                    if(code== endCode) {
                        break;
                    }

                    //first code after a clear must be a single-byte entry
                    if(code>255) {
                        break;
                    }

                    // The table is emptied by rewinding nextCode only; old entries past 257 stay
                    // in their slots and are overwritten as new ones are added.
                    nextCode=258;
                    codeSize=9;
                    codeLength=codeLengths[code];

                    final int limit=outputPos +codeLength;

                    // bpc 0 writes each string to filterPipe and never touches outputBuffer.
                    if(bpc==0) {

                        final byte[] entry;

                        entry=(byte[]) stringTable.get(code);

                        filterPipe.write(entry, 0, codeLength);

                    }else if(limit+ bufferOffset > outputBuffer.length) {

                        // A string that would run past the buffer end is truncated to the bytes
                        // that still fit, and decoding stops.
                        final int len2= outputBuffer.length -(outputPos + bufferOffset);

                        if(len2>0) {

                            final byte[] entry;

                            entry=(byte[]) stringTable.get(code);

                            System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, len2);

                        }
                        break;
                    }else {


                        final byte[] entry;

                        entry=(byte[]) stringTable.get(code);

                        System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, codeLength);
                    }
                    outputPos +=codeLength;
                    // Remembered as the prefix for the entry the next code will add.
                    oldCode=code;

                }else{
                    // Known code: emit its string, then add oldCode's string plus the first byte
                    // of this one as the new entry.
                    if(code< nextCode){
                        codeLength=codeLengths[code];

                        final int limit=outputPos +codeLength;

                        if(bpc==0) {

                            final byte[] entry;

                            entry=(byte[]) stringTable.get(code);

                            filterPipe.write(entry, 0, codeLength);

                        }
                        else if(limit+ bufferOffset > outputBuffer.length) {

                            final int len2= outputBuffer.length -(outputPos + bufferOffset);

                            if(len2>0) {

                                final byte[] entry;

                                entry=(byte[]) stringTable.get(code);

                                System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, len2);
                            }

                            break;
                        }else{

                            final byte[] entry;

                            entry=(byte[]) stringTable.get(code);

                            System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, codeLength);
                        }
                        outputPos +=codeLength;
                        // Length of the previous string, which is the prefix of the new entry.
                        len=codeLengths[oldCode];
                        // Growing adds 255 placeholder slots to the table and copies codeLengths
                        // into an array 255 longer, so 258 slots become 513.
                        if(nextCode>=tableSize){ //extend basearray and codelengths by fixed amount
                            extraBytes +=256;

                            // Placeholder slots hold one-byte arrays. Every prefix is at least one
                            // byte long, so each placeholder is replaced on first use.
                            for(int aa=0;aa<tableGrowth;aa++) {
                                stringTable.add(new byte[1]);
                            }
                            final int[] copy=new int[tableSize + tableGrowth];
                            System.arraycopy(codeLengths, 0, copy, 0, tableSize);
                            codeLengths=copy;

                            tableSize+=tableGrowth;

                        }

                        byte[] str;

                        // The slot's existing array is reused when longer than the prefix, which
                        // leaves room for the appended byte. Otherwise it is replaced with an
                        // array 256 bytes longer than the prefix.
                        str=(byte[]) stringTable.get(nextCode);

                        if(len>=str.length){
                            final byte[] newStr=new byte[len + 256];
                            System.arraycopy(str, 0, newStr, 0, str.length);
                            str=newStr;
                        }

                        System.arraycopy(stringTable.get(oldCode), 0, str, 0, len);
                        // Appends the first byte of the current code's string and records the new
                        // length, which may be shorter than the array.
                        str[len++]=((byte[]) stringTable.get(code))[0];
                        stringTable.set(str, nextCode);
                        codeLengths[nextCode++]=len;
                        // The width grows one code early. When nextCode becomes 511, the next
                        // codes are read with 10 bits, although 511 itself still fits in 9;
                        // likewise 1023 and 2047 move to 11 and 12 bits.
                        if(nextCode>510){
                            reset=(nextCode==511)|| (nextCode==1023)|| (nextCode==2047);
                            if(nextCode==511) {
                                codeSize=10;
                            }else if(nextCode==1023) {
                                codeSize=11;
                            }else if(nextCode==2047) {
                                codeSize=12;
                            }
                        }
                        oldCode=code;
                    }else{
                        //only the next free code may refer to an entry not yet in the table
                        if(code>nextCode) {
                            break;
                        }
                        // Here the code names the entry being built: its string is oldCode's
                        // string followed by that string's first byte, so an oldCode of "ab" gives
                        // "aba".
                        len=codeLengths[oldCode];
                        if(nextCode>=tableSize){	//extend basearray and codelengths by fixed amount
                            extraBytes +=256;

                            for(int aa=0;aa<tableGrowth;aa++)
                                stringTable.add(new byte[1]);

                            final int[] copy=new int[tableSize + tableGrowth];
                            System.arraycopy(codeLengths, 0, copy, 0, tableSize);
                            codeLengths=copy;

                            tableSize+=tableGrowth;

                        }

                        byte[] str;

                        str=(byte[]) stringTable.get(nextCode);

                        // A replacement array here is sized from extraBytes plus 256, and
                        // extraBytes stays 0 until the table first grows.
                        if(len>=str.length){

                            final byte[] newStr=new byte[extraBytes + 256];

                            System.arraycopy(str, 0, newStr, 0, str.length);
                            str=newStr;
                        }

                        System.arraycopy(stringTable.get(oldCode), 0, str, 0, len);
                        str[len++]=((byte[]) stringTable.get(oldCode))[0];
                        stringTable.set(str, nextCode);
                        // nextCode is advanced below, when the new entry is taken for output.
                        codeLengths[nextCode]=len;

                        if(bpc==0) {

                            final byte[] entry;

                            entry=(byte[]) stringTable.get(nextCode++);

                            filterPipe.write(entry, 0, len);

                        }else if(outputPos + bufferOffset +len>outputBuffer.length){

                            final int len2= outputBuffer.length -(outputPos + bufferOffset);
                            if(len2>0) {
                                final byte[] entry;

                                // code equals nextCode here, so this copies the part of the new
                                // entry that fits.
                                entry=(byte[]) stringTable.get(code);

                                System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, len2);
                            }
                            break;
                        }else{

                            final byte[] entry;

                            ptr=Math.min(len, outputBuffer.length - bufferOffset - outputPos);
                            entry=(byte[]) stringTable.get(nextCode++);

                            System.arraycopy(entry, 0, outputBuffer, outputPos + bufferOffset, ptr);

                            if(ptr<len)
                                break;
                        }
                        outputPos +=len;
                        if(nextCode>510){
                            reset=(nextCode==511)|| (nextCode==1023)|| (nextCode==2047);
                            if(nextCode==511) {
                                codeSize=10;
                            }else if(nextCode==1023) {
                                codeSize=11;
                            }else if(nextCode==2047) {
                                codeSize=12;
                            }
                        }
                        oldCode=code;
                    }

                }
            }
        }catch(final Exception e){
            // Any exception, including the size overflow from toIntExact, is printed, and the
            // finally block still post-processes and delivers whatever was decoded.
            e.printStackTrace();
        }finally {

            try {

                //undo horizontal differencing
                if(passes>1 && bpc!=0 && bpc!=1){

                    if(bpc==4){

                        // Rows of 4-bit data occupy paddedWidth/2 bytes, with odd widths rounded
                        // up to even: width 5 gives 3 bytes per row.
                        final int widthInBytes=width % 2;
                        int paddedWidth=width;
                        if(widthInBytes>0)
                            paddedWidth += 2 - widthInBytes;

                        int ii;
                        int sub,p1;
                        for(int jj=0;jj<height;jj++)
                        {
                            //special case first pixel which is not predicated
                            ii=bufferOffset+(jj*paddedWidth/2);

                            // The first byte keeps its high nibble and adds it to the low one, mod
                            // 16, so 0x31 becomes 0x34.
                            sub=(outputBuffer[ii]>>4)&15;
                            p1= (sub +(outputBuffer[ii]&15))&15;

                            outputBuffer[ii]=(byte)(sub<<4|p1);	//put nibble, not byte

                            for(int aa=1;aa<paddedWidth/2;aa++)
                            {

                                // Each later high nibble adds the previous low nibble, then the
                                // low nibble adds the new high; the cast to byte keeps only the
                                // low four bits of the shifted sum. After 0x34, byte 0x12 becomes
                                // 0x57.
                                sub=(outputBuffer[ii+aa]>>4)&15;

                                sub=p1+sub;					//add pixel to previous pixel

                                p1=outputBuffer[ii+aa]&15;

                                p1=(sub+p1)&15;
                                outputBuffer[ii+aa]=(byte)(sub<<4|p1);	//put nibble, not byte

                            }
                        }
                    }else if(bpc==8) {

                        // Column 0 is the unpredicted start; each later byte adds its left
                        // neighbour mod 256, so a row 10, 5, 250 becomes 10, 15, 9.
                        int firstColumn=1;

                        int ii;
                        for(int y=0;y<height;y++){

                            //special case first pixel which is not predicated
                            ii = bufferOffset + (y * width);
                            for(int x=firstColumn;x<width;x++){
                                outputBuffer[ii + x] = (byte) (outputBuffer[ii + x] + outputBuffer[ii + x - 1]);
                            }
                        }
                    }else if(bpc==24){
                        int ii;
                        final int w=width *3;
                        for(int y=0;y<height;y++){
                            // Adds the byte three places back, the same channel of the pixel to
                            // the left. Rows start at y*w without bufferOffset, which is 0 for
                            // this depth.
                            ii=y*w;
                            for(int x=3;x<w;x++){
                                outputBuffer[ii+x]= (byte) (outputBuffer[ii+x] + outputBuffer[ii+x-3]);

                            }
                        }


                    }else if(bpc==32){
                        int ii;
                        // Same as 24-bit, with four channels per pixel.
                        final int w=width *4;
                        for(int y=0;y<height;y++){
                            ii=y*w;
                            for(int x=4;x<w;x++){
                                outputBuffer[ii+x]= (byte) (outputBuffer[ii+x] + outputBuffer[ii+x-4]);

                            }
                        }

                    }
                }
            }

            catch (final Exception e) {
                jiLogManager.handleException(source, e);
            }

            //sizecheck
            if(bpc!=0)
                discardAt+=outputPos;

            // End of the decoded bytes inside outputBuffer; the inversion and delivery loops below
            // run from bufferOffset up to it.
            final int finalLimit2=bufferOffset+discardAt;

            if(bpc!=0){

                if(bpc==4){

                    //invert if set
                    final boolean inverted;

                    // Single-colour data (colorsUsed 1) is inverted. With PALETTE_SKIPS_INVERT
                    // enabled, a canvas holding an index table is exempt.
                    if(PropertyAccess.isEnabled(source, ViewerSettings.PALETTE_SKIPS_INVERT)){
                        if(colorsUsed!=1)
                            inverted=false;
                        else //a canvas with a palette needs no invert
                            if(g!=null && g.getIndexes()!=null)
                                inverted=false;
                            else
                                inverted=true;
                    }else{
                        if(colorsUsed==1)
                            inverted=true;
                        else
                            inverted=false;
                    }

                    if(inverted) {
                        // 255 - b on a signed byte flips every bit: 0x00 becomes 0xFF and 0x10
                        // becomes 0xEF.
                        for (int aa = bufferOffset; aa < finalLimit2; aa++) {
                            outputBuffer[aa] = (byte) (255 - outputBuffer[aa]);
                        }
                    }
                }else if(bpc==8){

                    //invert if set
                    final boolean inverted;

                    // Same inversion rule as the 4-bit case.
                    if(PropertyAccess.isEnabled(source, ViewerSettings.PALETTE_SKIPS_INVERT)){
                        if(colorsUsed!=1)
                            inverted=false;
                        else //a canvas with a palette needs no invert
                            if(g!=null && g.getIndexes()!=null)
                                inverted=false;
                            else
                                inverted=true;
                    }else{
                        if(colorsUsed==1)
                            inverted=true;
                        else
                            inverted=false;
                    }

                    if(inverted) {
                        for (int aa = bufferOffset; aa < finalLimit2; aa++) {
                            outputBuffer[aa] = (byte) (255 - outputBuffer[aa]);
                        }
                    }

                    //send image data to the canvas

                    if(ownBuffer){

                        // The private buffer is copied to the canvas in whole-row chunks of at
                        // most 409600 bytes, sized as in decodeRaw. When the canvas is
                        // byte-backed, the data is already in place and nothing is sent.
                        int chunk;
                        if(409600> width * height) {
                            chunk = width * height;
                        }
                        else {
                            chunk = 409600;
                        }

                        int rows=Math.max(chunk/ width,1);
                        int line=rows;

                        chunk= width * rows;

                        final byte[] rgb=new byte[chunk];

                        int index=0;
                        int currentRow=0;

                        try {

                            for(int aa=bufferOffset;aa<finalLimit2;aa++){

                                rgb[index]=outputBuffer[aa];												

                                index++;

                                if(index==chunk){

                                    // Full chunks cover the rows from defaultIndex+currentRow+1 up
                                    // to line rows later, defaultIndex being the block's first
                                    // row.
                                    g.putBytes(rgb, index, defaultIndex+currentRow+1, defaultIndex+currentRow+line+1, true);
                                    currentRow+=line;

                                    index=0;
                                }
                            }
                        } catch (final Exception e) {
                            jiLogManager.handleException(source, e);
                        }
                        // A partial last chunk is sent with a range ending at
                        // defaultIndex+height+1, the block's last row in this numbering.
                        if(index>0) {

                        g.putBytes(rgb, index, defaultIndex+currentRow+1, defaultIndex+height+1, true);

                        }
                    }

                }else if(bpc==24){


                    int chunk;
                    if(409600> width * height) {
                        chunk = width * height;
                    }
                    else {
                        chunk = 409600;
                    }

                    int rows=Math.max(chunk/ width,1);
                    int line=rows;

                    int index=0;
                    int currentRow=0;

                    chunk= width * rows;
                    final int[] rgb=new int[chunk];

                    try {

                        for(int aa=bufferOffset;aa<finalLimit2;aa+=3){

                            // Packs three bytes into an opaque ARGB int: 0x12, 0x34, 0x56 give
                            // 0xFF123456.
                            rgb[index]=(255 << 24) |((outputBuffer[aa] & 0xff) << 16) |((outputBuffer[aa+1] & 0xff) << 8) | (outputBuffer[aa+2] & 0xff);

                            index++;

                            if(index==chunk){

                                g.putPixels(rgb, index, defaultIndex+currentRow+1, defaultIndex+currentRow+line+1, true);
                                currentRow+=line;

                                index=0;
                            }
                        }
                    } catch (final Exception e) {
                        jiLogManager.handleException(source, e);
                    }
                    if(index>0) {

                    g.putPixels(rgb, index, defaultIndex+currentRow+1, defaultIndex+height+1, true);
                    }

                }else if(bpc==32){

                    int chunk;
                    if(409600> width * height) {
                        chunk = width * height;
                    }
                    else {
                        chunk = 409600;
                    }

                    final int rows=Math.max(chunk/ width,1);
                    final int line=rows;

                    int index=0;
                    int currentRow=0;

                    chunk= width * rows;
                    final int[] rgb=new int[chunk];

                    try {
                        for(int aa=bufferOffset;aa<finalLimit2;aa+=4){

                            // Colour count 5 in colour space 1 is treated as CMYK: each channel is
                            // scaled to 0..1, mixed with black as c*(1-k)+k, and the result
                            // inverted. Bytes 128 and 51 give 0.502*0.8+0.2 = 0.602 and a red of
                            // 101; a K of 1 yields black.
                            if(colorsUsed==5 && colorSpace == 1){

                                //inverted CMYK to RGB

                                double red=(outputBuffer[aa]==0) ? 0.0 : (outputBuffer[aa]&255)/255.0;
                                double green=(outputBuffer[aa+1]==0) ? 0.0 : (outputBuffer[aa+1]&255)/255.0;
                                double blue=(outputBuffer[aa+2]==0) ? 0.0 : (outputBuffer[aa+2]&255)/255.0;
                                double k=(outputBuffer[aa+3]==0) ? 0.0 : (outputBuffer[aa+3]&255)/255.0;

                                double r,gr,b;
                                if ( k < 1.0 )
                                {
                                    r = red   * ( 1.0 - k ) + k;
                                    gr = green * ( 1.0 - k ) + k;
                                    b = blue  * ( 1.0 - k ) + k;

                                } else
                                {
                                    r=1.0;
                                    gr=1.0;
                                    b=1.0;

                                }

                                red=(1.0 - r) * 255.0;
                                green=(1.0 - gr) * 255.0;
                                blue=(1.0 - b) * 255.0;

                                final int alpha = 255;

                                rgb[index]= (alpha << 24) +
                                        (((int) red & 255) << 16) +
                                        (((int) green & 255) << 8) +
                                        ((int) blue & 255);


                            }else{
                                //handle alpha and coloured images
                                final int alpha=outputBuffer[aa+3]&255;

                                // Output is always opaque; the colour is premultiplied by the
                                // fourth byte instead. Alpha 128 scales 200 to 100, and alpha 0
                                // gives black.
                                rgb[index]=255 << 24;

                                int r=0;
                                int gr=0;
                                int b=0;

                                //scale each colour by alpha
                                if(alpha==255){ //normal
                                    r=outputBuffer[aa]&255;
                                    gr=outputBuffer[aa+1]&255;
                                    b=outputBuffer[aa+2]&255;
                                }else if(alpha==0){ //if clear, colour is also clear

                                }else{
                                    r=((alpha*(outputBuffer[aa]&255))/255);
                                    gr=((alpha*(outputBuffer[aa+1]&255))/255);
                                    b=((alpha*(outputBuffer[aa+2]&255))/255);
                                }

                                rgb[index]+= ((r & 255) << 16);

                                rgb[index]+=((gr & 255) << 8);

                                rgb[index]+=(b & 255);

                            }
                            index++;

                            if(index==chunk){

                                g.putPixels(rgb, index, defaultIndex+currentRow, defaultIndex+currentRow+line-1, true);
                                currentRow+=line;
                                index=0;
                            }
                        }

                    } catch (final Exception e) {
                        jiLogManager.handleException(source, e);
                    }
                    if(index>0) {
                        g.putPixels(rgb, index, defaultIndex+currentRow, defaultIndex+height - 1, true);
                    }

                }else{

                    // Other depths, including 1-bit data, go to filterPipe as the first outputPos
                    // decoded bytes.
                    filterPipe.write(outputBuffer, 0, outputPos );


                }
            }

            try {
                // Only the private 8-bit buffer is kept for reuse by the next call; canvas arrays
                // and the other buffers are released.
                if(!ownBuffer)
                    outputBuffer =null;

                // defaultIndex is a parameter copy, so advancing it by height affects only the
                // progress report below.
                defaultIndex+=height;

            }catch (final Exception e) {
                jiLogManager.handleException(source, e);
            }
        }

        //send progress message
        if (bpc>1 && !weHaveAllData && statusListener !=null){
            // Reports at most once per progressStep rows. With a step of 20 and blocks of 8 rows,
            // every third block sends the percentage of canvas height covered up to the end of
            // that block.
            progressCounter-= height;
            if(progressCounter <= 0) {

                progressMessage.setMessage( ""  +  (100*(defaultIndex+progressInteger))/ g.getHeight() );
                statusListener.statusChanged(progressMessage);
                progressCounter=progressStep;
            }
        }


        // 4-bit results are given as padded bytes when width or height is odd: width 5 and height
        // 3 pad to 6 by 4, so outputPos becomes 3 rows of 3 bytes, 9.
        if(bpc==4){
            final int widthInBytes=width % 2;
            int paddedWidth=width;
            int paddedHeight=height;
            if(widthInBytes>0)
                paddedWidth += 2 - widthInBytes;

            final int rem=paddedHeight % 2;
            if(rem>0) {
                paddedHeight += 2 - rem;
            }

            if(paddedWidth!=width || paddedHeight!=height) {
                outputPos = (int)((long)height * (paddedWidth / 2));
            }
        }

        // Caps the result at one unit per pixel, so 24-bit 10 by 10 data that filled 300 bytes
        // returns 100.
        return Math.min(outputPos, width *height);
    }

}
