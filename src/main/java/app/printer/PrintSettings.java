/*
 * Reads a print request's options from HTTP parameters into fixed values. Each parser returns a
 * default when the parameter is missing or fails to parse, so construction does not fail on bad
 * input. The page list becomes a boolean array indexed from zero, and its selected entries are
 * counted once at construction. Collation and reversal are always off, and the printer name "pdf"
 * is reported as no printer.
 */
package app.printer;

import javax.servlet.http.HttpServletRequest;

import ji.res.PaperSize;
import ji.res.ScaleConstants;

public class PrintSettings implements ScaleConstants
   {
   // ----------------------------------------------------------------------

   private final float marginTop;

   private final float marginBottom;

   private final float marginLeft;

   private final float marginRight;

   /**
    * pages[n] is true when page n + 1 was requested; the array is only as long as the highest
    * requested page.
    */
   private final boolean[] pages;

   private final int pageCount;

   private final PaperSize paperSize;

   private final int copies;

   private final boolean printOriginalSize;

   private final int orientation;

   private final String printerName;

   private final boolean printToFile;

   // ----------------------------------------------------------------------

   public PrintSettings(final HttpServletRequest req)
      {
      printToFile = parseBooleanParam(req, "printToFile", false);

      marginTop = parseFloatParam(req, "marginTop", DEFAULT_SCALE);
      marginBottom = parseFloatParam(req, "marginBottom", DEFAULT_SCALE);
      marginLeft = parseFloatParam(req, "marginLeft", DEFAULT_SCALE);
      marginRight = parseFloatParam(req, "marginRight", DEFAULT_SCALE);

      paperSize = parsePaperSizeParam(req, "paperSizeName", PaperSize.DEFAULT);
      copies = parseIntParam(req, "copies", 1);
      printOriginalSize = parseBooleanParam(req, "printOriginalSize", true);
      orientation = parseIntParam(req, "orientation", 1);
      // Kept raw; getPrinterName turns the value "pdf" into null.
      printerName = req.getParameter("printerName");

      pages = parsePages(req, "pages");
      // Counts selected entries; for "1,3" the array is [true, false, true] and the count is 2.
      int count = 0;
      for (boolean page : pages)
         if (page)
            count++;
      pageCount = count;
      }

   // ----------------------------------------------------------------------

   private boolean parseBooleanParam(final HttpServletRequest req, final String name, final boolean dflt)
      {
      try
         {
         final String p = req.getParameter(name);
         if (p == null)
            return dflt;
         // Boolean.parseBoolean gives false for any text other than "true" in any case, so a
         // malformed value reads as false rather than as the default.
         return Boolean.parseBoolean(p);
         }
      catch (final Throwable ex)
         {
         }
      return dflt;
      }

   // ----------------------------------------------------------------------

   private boolean[] parsePages(final HttpServletRequest req, final String name)
      {
      try
         {
         final String p = req.getParameter(name);
         if (p == null)
            return new boolean[0];

         // Each comma-separated part is trimmed and parsed on its own, so one bad part does not
         // spoil the rest.
         final String[] parts = p.split(",");
         final int[] nums = new int[parts.length];

         int pageCount = 0;

         for (int i = 0; i < parts.length; i++)
            {
            // A part that fails to parse leaves its slot at 0, and that slot is skipped below.
            try
               {
               nums[i] = Integer.parseInt(parts[i].trim());
               // The array length is the largest number seen. Zero and negative numbers never
               // raise it.
               pageCount = Math.max(pageCount, nums[i]);
               }
            catch (Throwable ex)
               {
               }
            }

         boolean[] pages = new boolean[pageCount];
         // Only numbers of 1 or more are marked. For "3, x, 1" the result is [true, false, true].
         for (int n : nums)
            if (n > 0)
               pages[n - 1] = true;

         return pages;
         }
      catch (final Throwable ex)
         {
         }
      // Reached only if something outside the per-part parsing throws.
      return new boolean[0];
      }

   // ----------------------------------------------------------------------

   private float parseFloatParam(final HttpServletRequest req, final String name, final float dflt)
      {
      try
         {
         final String p = req.getParameter(name);
         if (p == null)
            return dflt;
         return Float.parseFloat(p);
         }
      catch (final Throwable ex)
         {
         }
      return dflt;
      }

   // ----------------------------------------------------------------------

   private int parseIntParam(final HttpServletRequest req, final String name, final int dflt)
      {
      try
         {
         final String p = req.getParameter(name);
         if (p == null)
            return dflt;
         return Integer.parseInt(p);
         }
      catch (final Throwable ex)
         {
         }
      return dflt;
      }

   // ----------------------------------------------------------------------

   private PaperSize parsePaperSizeParam(final HttpServletRequest req, final String name, final PaperSize dflt)
      {
      try
         {
         final String p = req.getParameter(name);
         if (p == null)
            return dflt;

         // An unknown name gives the default paper size instead of null.
         final PaperSize paperSize = PaperSize.findByName(p);

         if (paperSize != null)
            return paperSize;
         }
      catch (final Throwable ex)
         {
         }
      return dflt;
      }

   // ----------------------------------------------------------------------

   public boolean[] getPages()
      {
      return pages;
      }

   // ----------------------------------------------------------------------

   public boolean isCollated()
      {
      // Fixed at false, so PrintJob always passes the parsed page array.
      return false;
      }

   // ----------------------------------------------------------------------

   public boolean isReversed()
      {
      return false;
      }

   // ----------------------------------------------------------------------

   public float getMarginTop()
      {
      return marginTop;
      }

   // ----------------------------------------------------------------------

   public float getMarginRight()
      {
      return marginRight;
      }

   // ----------------------------------------------------------------------

   public float getMarginBottom()
      {
      return marginBottom;
      }

   // ----------------------------------------------------------------------

   public float getMarginLeft()
      {
      return marginLeft;
      }

   // ----------------------------------------------------------------------

   public boolean isPrintOriginalSize()
      {
      return printOriginalSize;
      }

   // ----------------------------------------------------------------------

   public int getFirstPageIndex()
      {
      // Index of the first selected page counted from zero, e.g. 1 for [false, true]. Returns -1
      // when nothing is selected or no pages were given.
      for (int i = 0; i < pages.length; i++)
         if (pages[i])
            return i;
      return -1;
      }

   public PaperSize getPaperSize()
      {
      return paperSize;
      }

   public int getCopies()
      {
      return copies;
      }

   public int getOrientation()
      {
      return orientation;
      }

   public String getPrinterName()
      {
      // "pdf" is reported as no printer, which makes PrintJob print to its PDF stream.
      if ("pdf".equals(printerName))
         return null;
      return printerName;
      }

   public boolean isPrintToFile()
      {
      return printToFile;
      }

   // ----------------------------------------------------------------------
   }
