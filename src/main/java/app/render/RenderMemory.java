/*
 * Decides whether a rendered image is held in memory or in a file. Data already in memory always
 * stays there, and an embedded image always goes to a file. Under the loose RAM policy the image
 * stays in memory. In any other case the image's byte size is compared with a buffer budget from
 * estimateBandBytes, and tracing logs each decision.
 */
package app.render;

import app.document.ViewerSettings;
import app.image.CacheImage;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

public class RenderMemory
   {
   public static boolean shouldKeepInMemory(final String sessionName, final int[] imageDataI, final byte[] imageDataB, final CacheImage icc, final boolean embeddedImage, final boolean ramRendering, final boolean forImpression, final boolean hardwareDevice, final boolean clipToCache, final int imageWidth, final int imageHeight)
      {
      final boolean trace = jiLogManager.isTrace(jiLogManager.TRACE_RENDER);
      if (imageDataI != null || imageDataB != null)
         {
         if (trace)
            jiLogManager.logText(sessionName, "createImage memdata");
         return true;
         }
      else if (embeddedImage)
         {
         if (trace)
            jiLogManager.logText(sessionName, "createImage force file");
         return false;
         }
      else if (ViewerUtil.isLoosePolicy(ramRendering, sessionName))
         {
         if (trace)
            jiLogManager.logText(sessionName, "createImage ramrendering - so in memory");
         return true;
         }
      else
         {
         // One byte per pixel, or four when a colour image is given.
         int BPP = 1;
         if (icc != null)
            BPP = 4;
         final long byteBufferSize = estimateBandBytes(ramRendering, forImpression, hardwareDevice, clipToCache, sessionName);
         // The product is taken in long so large images do not overflow. For 2000 by 1000 at 4
         // bytes, 8,000,000 must be below the budget to stay in memory.
         final boolean ret = ((long)imageWidth * imageHeight * BPP) < byteBufferSize;
         if (trace)
            jiLogManager.logText(sessionName, "createImage banded bytes: " + byteBufferSize + ", use memory:" + ret);
         return ret;
         }
      }

   public static long estimateBandBytes(final boolean ramRendering, final boolean forImpression, final boolean hardwareDevice, final boolean clipToCache, final String sessionName)
      {
      // When clipping to the cache, the embedded-image buffer limit sets the budget.
      if (clipToCache)
         return ViewerSettings.getLongValue(sessionName, ViewerSettings.EmbeddedImageMaxBufferSize);
      return ViewerUtil.getCacheSizeAlias(ramRendering, forImpression, hardwareDevice, sessionName);
      }
   }
