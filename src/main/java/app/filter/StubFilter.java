package app.filter;

import app.annotate.AnnotationContext;
import app.annotate.AnnotationList;
import app.document.ViewerSettings;
import app.image.ColorMode;
import app.image.ImageCanvas;
import app.image.ImageResult;
import app.io.BinaryReader;
import app.util.PropertyAccess;
import app.util.ViewerUtil;

import ji.document.datasource.DocumentSource;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/**
  * A stub filter that produces a generated test image.
  */
public class StubFilter extends BaseFilter
{
        /** cancelled flag */
    boolean  cancelled = false;
    
    /** StatusEvent holder */
    protected StatusEvent statusEvent = null;
    
    /** 
      * Gets the result code.
      *
      * @param    in             The BinaryReader to read from, if needed.
      * @param    ext            The extension, if known.
      * @param    mime           The mime type, if known.
      * @param    ctx            The filter context.
      * @param    streaming      True if streaming the source. False otherwise.
      * @param    kvp            The key value pair, if known.
      * @param    url            The document source.
      * @param    notify         The StatusListener to get load status.
      * @param    quick          'true' if this is a quick load.
      *
      * @return   The result code.
      */
    @Override
    public int openDocument(BinaryReader in, String ext, String mime,
                             FilterContext2 ctx, boolean streaming,
                             String kvp, DocumentSource url,
                             StatusListener2 notify, boolean quick)
    {
        // The same code is returned for every input; no argument is read.
        return 2;
    }
    
    /**
      * Create a 'stub' image.
      *
      * @param    request        A FilterRequest object.
      *
      * @return   An ImageResult.
      *
      * @exception    Exception  The exception description.
      */
    @Override
    public final ImageResult decode(FilterRequest request) throws Exception
    {
        // Every field is fixed and request is never read. With bitDepth 24, applyFilter takes its
        // 24-bit branch and createPalette returns null.
        ImageResult image = new ImageResult();

        image.format = "STUB";
        image.setDpi(1000);
        image.byteSize = 1000;
        image.setWidth(1400);
        image.setHeight(1800);
        image.bitDepth = 24;
        image.compression = 0;
        image.interlaced = false;
        image.orientation = 0;

        return image;
    }
    
    /**
      * Creates a palette for 4 and 8 bit images.
      *
      * @param    in             The BinaryReader to read from.
      * @param    image          The ImageResult to load into.
      * @param    info           Text information.
      *
      * @return   An integer array, or null for other bit depths.
      *
      * @exception    Exception  The exception description.
      */
    @Override
    public final int[] readDimensions(BinaryReader in, ImageResult image,
                                                    String info) throws Exception
    {
        // 4-bit images get 16 entries and 8-bit images get 256, all opaque medium grey. Every
        // other depth gets null.
        int[] palette = null;

        if (image.bitDepth == 4)
        {
            palette = new int[16];
            for (int i=0; i<palette.length; i++)
                palette[i] = 0xFF707070;  // medium grey
        }
        else if (image.bitDepth == 8)
        {
            palette = new int[256];
            for (int i=0; i<palette.length; i++)
                palette[i] = 0xFF707070;  // medium grey
        }

        return palette;
    }
    
    /**
      * Apply a filter.
      *
      * @param    input            The input image.
      * @param    request          The filter request.
      *
      * @return   The input image, filled with test data.
      *
      * @exception    Exception    Thrown when an error occurred.
      */
    @Override
    public final ImageCanvas postProcess(ImageCanvas input,
                                        FilterRequest request) throws Exception
    {
        // The outer try exists only to clear running. Each depth branch catches and logs its own
        // generation errors, but a throw from load, setVisible or a listener reaches this finally
        // and then the caller.
        try
        {
            byte[] input4 = null;
            int[] palette4 = null;
    
            short readOffset = 0;
            short writeOffset = 0;
            short lineWidth = 0;
    
            short[] input8 = null;
            short[] line8 = null;
            int[] palette8 = null;
    
            running = true;
            // Cleared on each call so that a cancel left over from an earlier run doesn't stop
            // this one.
            cancelled = false;
            ImageResult image = request.output;
    
            // The event is created once and reused on later calls. It is created whenever a
            // listener is present, so every post guarded by request.listener != null finds it set.
            if (request.listener != null && statusEvent == null)
                statusEvent = new StatusEvent(this, 4, "");
            
            // Because the counter starts at 0, the 1-bit branch posts a status event on its first
            // row.
            int counter = 0;

            // This interval is used only by the 1-bit branch: one tenth of the height, at least 1.
            // 1800 rows gives 180.
            int delay = Math.max(image.getHeight() / 10, 1);

            // Bit depths other than 24, 8, 4 and 1 match no case, and input is returned untouched.
            switch (image.bitDepth)
            {
                case 24:
                {
                    input.save(ColorMode.C_24BIT, false);
                    
                    // The 24-bit canvas is made visible only when the trueColorFlag property is
                    // set.
                    if (PropertyAccess.getBooleanProperty(ViewerSettings.trueColorFlag, sourceName))
                        input.setVisible(true);
                        
                    byte[] data = null;

                    int offset = 0;

                    int w3 = image.getWidth() * 3;

                    // The 24-bit row stride is width*3 rounded up to a multiple of 4. A width of 5
                    // gives 15 bytes, padded to 16. A width of 1400 gives 4200, which is already
                    // aligned.
                    int offsetRem = w3 % 4;
                    if (offsetRem > 0)
                        w3 += (4 - offsetRem);

                    int[] ws = new int[image.getWidth()];
                    
                    // Status is posted every height/15 rows, at least 16 but never more than
                    // height. 1800 rows gives 120; 10 rows gives 10.
                    int delay24 = Math.min(Math.max(image.getHeight()/15, 16),
                                                                image.getHeight());
                    int counter24 = delay24;

                    try
                    {
                        int width = image.getWidth();
                        int height = image.getHeight();

                        for (int y=0; y<height; y++)
                        {
                            // Cancelling stops the loop at a row boundary, and the "100" status
                            // after the loop is still posted.
                            if (cancelled) break;

                            offset = y * w3;

                            //  now fill the row with a gradient
                            for (int x=0; x<width; x++)
                                ws[x] = (int)(16777215L * y * x / ((long)height * width)) | 0xFF000000;

                            // Each ws entry above was computed as 16777215 * y * x / (height *
                            // width) OR 0xFF000000, which sets full alpha. The long arithmetic
                            // keeps the product from overflowing int. For 1400x1800, y=900 and
                            // x=700 give 16777215/4 = 4194303. Because y*x < height*width, the
                            // value stays below 0xFFFFFF.
                            input.putPixels(ws, width, y+1, y+1, true);
                            
                            //  should we post a status event?
                            if (--counter24 <= 0 && request.listener != null)
                            {
                                //  post the event
                                statusEvent.setMessage("" + (y * 100 / height));
                                // The message is the integer percentage of rows done,
                                // y*100/height; row 900 of 1800 gives "50". Since y < height the
                                // loop never sends 100, so "100" is posted after it.
                                request.listener.statusChanged(statusEvent);
                                
                                //  reset our counter
                                counter24 = delay24;
                            }
                        }
                        
                        if (request.listener != null)
                        {
                            statusEvent.setMessage("100");
                            request.listener.statusChanged(statusEvent);
                        }
                    }
                    catch (Exception e)
                    {
                        // Generation errors are logged and swallowed, so the canvas is returned
                        // partly filled.
                        jiLogManager.handleException(sourceName, e);
                    }
                    finally
                    {
                        data = null;
                    }
                }
                break;
                case 8:
                {
                    input.save(ColorMode.C_8BIT, true);
                    
                    byte[] input8b = new byte[image.getWidth() * image.getHeight()];

                    int  halfBrightness = 10;    // size in pixels for a color to change...
                    int  brightness = 0;
 
                    //  let's make some test data
                    int  size = halfBrightness;
                    // The stripes follow the flat index rather than the row: 10 pixels at 0x00,
                    // then 10 at 0xFF, and so on. The pattern carries over row ends, so with
                    // widths that aren't a multiple of 20 the stripes shift from row to row.
                    for(int i=0; i<input8b.length; i++)
                    {
                        if (brightness != 0)
                            input8b[i] = (byte)0xFF;
                        else
                            input8b[i] = 0x00;

                        //  should we change the brightness?
                        if (--size <= 0)
                        {
                            brightness = brightness==0? 1: 0;
                            size = halfBrightness;
                        }
                    }

                    byte[] data = input.getRawBytes();
                    byte[] memory = data;

                    try
                    {
                        //  based on color depth, how many bytes are in each buffer?
                        int rw = image.getWidth();
                        int width = image.getWidth();
                        int offsetRem = rw % 4;
                        if (offsetRem > 0)
                            rw += (4 - offsetRem);

                        int height = image.getHeight();

                        int row2 = image.getWidth();

                        for (int y=0; y<height; y++)
                        {
                            if (cancelled) break;

                            // Rows are stored bottom-up, so source row y lands at destination row
                            // height-y-1. The source stride, the destination stride and the copy
                            // length are all the unpadded width.
                            System.arraycopy(input8b, (y * width), memory, (height - y - 1) * row2, row2);
                        }
                    }
                    catch (Exception e)
                    {
                        jiLogManager.handleException(sourceName, e);
                    }
                    finally
                    {
                        data = null;
                        memory = null;
                    }

                    if (request.listener != null)
                    {
                        statusEvent.setMessage("100");
                        request.listener.statusChanged(statusEvent);
                    }
                }
                break;
                case 4:
                {
                    input.save(ColorMode.C_4BIT, true);

                    byte[] input4b = new byte[image.getWidth() * image.getHeight()];

                    int  halfBrightness = 10;    // size in pixels for a color to change...
                    int  brightness = 0;
 
                    //  let's make some test data
                    int  size = halfBrightness;
                    // Same striping as the 8-bit branch, with 0x10 as the lit value.
                    for(int i=0; i<input4b.length; i++)
                    {
                        if (brightness != 0)
                            input4b[i] = (byte)0x10;
                        else
                            input4b[i] = 0x00;

                        //  should we change the brightness?
                        if (--size <= 0)
                        {
                            brightness = brightness==0? 1: 0;
                            size = halfBrightness;
                        }
                    }

                    byte[] memory = input.getRawBytes();

                    try
                    {
                        //  based on color depth, how many bytes are in each buffer?
                        int row24 = image.getWidth() / 2;
                        // row24 is half the width rounded up, then padded to a multiple of 4, and
                        // becomes the source stride row2. rw keeps the unpadded half-width and is
                        // both the destination stride and the copy length. A width of 13 gives rw
                        // 7 and row2 8; a width of 1400 gives 700 for both.
                        int width = image.getWidth()%2;
                        if (width > 0)
                            row24 += (2 - width);

                        int rw = row24;
                        width = rw%4;
                        if (width > 0)
                            row24 += (4 - width);

                        int row2 = row24;

                        int height = image.getHeight();

                        for (int y=0; y<height; y++)
                        {
                            if (cancelled) break;

                            // As in the 8-bit branch, rows are written bottom-up: source row y
                            // goes to destination row height-y-1.
                            System.arraycopy(input4b, (y * row2), memory, (height - y - 1) * rw, rw);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        memory = null;
                    }

                    if (request.listener != null)
                    {
                        statusEvent.setMessage("100");
                        request.listener.statusChanged(statusEvent);
                    }
                }
                break;
                case 1:
                {
                    input.save(ColorMode.C_MONO, true);

                    byte[] in8 = new byte[image.getWidth() * image.getHeight()];

                    int  halfBrightness = 10;    // size in pixels for a color to change...
                    int  brightness = 0;
 
                    //  let's make some test data
                    int  size = halfBrightness;
                    // Same striping as the 8-bit branch, with 0x01 as the lit value.
                    for(int i=0; i<in8.length; i++)
                    {
                        if (brightness != 0)
                            in8[i] = (byte)0x01;
                        else
                            in8[i] = 0x00;

                        //  should we change the brightness?
                        if (--size <= 0)
                        {
                            brightness = brightness==0? 1: 0;
                            size = halfBrightness;
                        }
                    }

                    byte[] out8 = new byte[image.getWidth()];

                    try
                    {
                        int height = image.getHeight();
                        int wi = image.getWidth();

                        for (int y=0; y<image.getHeight(); y++)
                        {
                            if (cancelled) break;

                            //  get our view from the buffer
                            System.arraycopy(in8,(y*wi),out8,0, wi);
                            // out8 is reused for every row and holds exactly one row of width
                            // bytes. line is whatever ViewerUtil.bytesToRuns returns for it.
                            short[] line = ViewerUtil.bytesToRuns(out8);
                            if (input.hasAlpha())
                            {
                                // A canvas with alpha takes the row through putRunsInt, which needs
                                // the shorts widened to int. Otherwise the shorts are written
                                // directly.
                                int[] ww = new int[line.length];
                                for (int i=0; i<line.length; i++)
                                    ww[i] = line[i];
    
                                input.putRunsInt(ww, ww.length, y+1, false, true);
                            }
                            else
                                input.writeShorts(line, line.length);

                            if (--counter <= 0 && request.listener != null)
                            {
                                //  post the event
                                statusEvent.setMessage("" + (y * 100 / height));
                                request.listener.statusChanged(statusEvent);
                                
                                //  reset our counter
                                counter = delay;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (request.listener != null)
                    {
                        statusEvent.setMessage("100");
                        request.listener.statusChanged(statusEvent);
                    }

                }
                break;
            }
        }
        finally
        {
            // Cleared even when an exception escapes, so isRunning reports false after any exit.
            running = false;
        }
        return input;
    }
    
    
    /**
      * Gets the hard-coded id of the filter.
      *
      * @return   The filter id.
      */
    @Override
    public final String getFormatName()
    {
        return "jiFilterStub";
    }

    /**
      * Gets the main label for the filter.
      *
      * @return   The label.
      */
    @Override
    public String getRevisionName(String code)
    {
        return "Stub";
    }
    
    /**
      * Called when a new image is loaded for the filter.
      *
      * @param    image         The ImageResult object.
      * @param    ctx           The filter context.
      */
    @Override
    public void attachDecoder(ImageResult image, FilterContext2 ctx)
    {
        return;
    }
    
    /**
      * Determine if this filter is running.
      *
      * @return    true if running, false otherwise.
      */
    @Override
    public boolean isComplete()
    {
        return running;
    }
    
    /**
      * Determine if this filter is streamable.
      *
      * @return    true if streamable, false otherwise.
      */
    @Override
    public boolean isStreamable()
    {
        return false;
    }
    
    /**
      * Performs an annotation. The output is returned unchanged.
      *
      * @param    in                   The BinaryReader that represents the document.
      * @param    output               An AnnotationList object to be used as output.
      * @param    image                The ImageResult object.
      * @param    listener             The StatusListener.
      * @param    context              The AnnotationContext object.
      * @param    request              The request identifier.
      * @param    widthHint            The view width hint.
      * @param    unstruck             The unstruck flag.
      * @param    heightHint           The view height hint.
      *
      * @return   The AnnotationList object.
      *
      * @exception    Exception        When an error occurs.
      */
    @Override
    public AnnotationList readAnnotations(BinaryReader in, AnnotationList output, ImageResult image,
                                    StatusListener2 listener, AnnotationContext context,
                                    String request, int widthHint, boolean unstruck, int heightHint)
                                                                        throws Exception
    {
        // output is returned as given and nothing is added to it.
        return output;
    }
    
    /**
      * Determine if this filter prefers multiple passes or load.
      *
      * @return   'true' if multipass preferred. 'false' otherwise.
      */
    @Override
    public boolean isMultiPage()
    {
        return false;
    }
}
