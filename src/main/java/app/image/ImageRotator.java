/*
 * Rotates raster images stored either as one byte per pixel (RamLineBytes) or as one int per pixel
 * (CacheImage), and returns a new image of the same kind. For exact right angles, column strips
 * are copied into a row buffer sized by allocByteBuffer or allocIntBuffer and streamed to a
 * temporary file. Other angles map every source pixel forward through a sine/cosine rotation into
 * a box sized by rotatedBounds. That box is held in memory or, for file-backed sources or when
 * allocation fails, in a temporary file. The result is then built row by row from the buffer or
 * the re-read file, and on success the file is deleted. The rotation methods share the static
 * cancelled and lastSource fields, report progress to an optional StatusListener2, and
 * rotateBytesAt, rotateShapes and rotateShapesAt all end in rotateBytesFull.
 */
package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import ui.awt.LongPoint;
import ui.awt.PolygonShape;
import app.document.ViewerSettings;
import app.io.DataSink;
import app.io.FileUtils;
import app.io.StreamFactory;
import app.util.PropertyAccess;
import app.util.ServerJarLocator;
import app.util.ThreadUtil;
import ji.v1event.StatusEvent;
import ji.v1event.StatusListener2;

import valritor.io.CacheManager;
import valritor.logging.jiLogManager;

/**
 * Holds no per-call state apart from the two static fields below, which every rotation call reads
 * and resets, so calls running at the same time on different threads share them.
 */
public class ImageRotator {

  /**
   * Same value as Math.PI; only toRadians reads it.
   */
  private static final double PI = 3.141592653589793D;
  /**
   * Color.white packed as ARGB, including full alpha; rotateIntImage fills its in-memory result
   * box with it before any pixel is written.
   */
  static final int WHITE_RGB = Color.white.getRGB();
  /**
   * Each rotation method sets this to false on entry; the pixel loops stop only while it is true
   * and lastSource is the same reference as the caller's monitorKey.
   */
  private static boolean cancelled = false;
  /**
   * Compared by reference (==), not by equals, so a monitorKey with equal text but a different
   * String object does not match.
   */
  private static String lastSource = "";


  /**
   * Degrees to radians by simple scaling, so 90 gives PI/2 and 270 gives 3*PI/2; no range
   * reduction is done here.
   */
  private static final double toRadians(double angle) {
    return (angle / 180.0D * PI);
  }

  /**
   * Cleanup used only on the failure paths. Each step swallows its own Throwable, so a failed
   * close still lets the delete run, and neither step hides the error that led here. A null stream
   * or a null name skips that step.
   */
  private static void discardTempFile(DataSink file, String tmpFile, String pSource) {
    try {
      if(file != null)
        file.close();
    } catch(Throwable t) {
    }
    try {
      if(tmpFile != null && FileUtils.exists(tmpFile, pSource))
        FileUtils.deleteFile(tmpFile, pSource);
    } catch(Throwable t) {
    }
  }


  /**
   * Convenience form of rotatedBounds with no offset; resultOrigin is still updated in place.
   */
  public static final Dimension boundsAfterRotation(double rotationAngle, Dimension imageSize, Point imageCenter, Point resultOrigin) {
    return rotatedBounds(rotationAngle, imageSize, imageCenter, resultOrigin, 0, 0);
  }

  /**
   * Rotates the image's corners about imageCenter and returns the extent from the lowest corner to
   * the highest, measured from an origin that never lies above the caller's starting resultOrigin.
   * Example: a 101x51 image centred at (50,25) turned 90 degrees puts the corners at x 25 or 75
   * and y -25 or 75. resultOrigin goes from (0,0) to (0,-25), and the result is 75x100, because
   * xMax stays 75 and yMax grows by 25.
   */
  public static final Dimension rotatedBounds(double rotationAngle, Dimension imageSize, Point imageCenter, Point resultOrigin, int rotateXOffset, int rotateYOffset) {
    double angle = toRadians(rotationAngle);
    double sin = Math.sin(angle);
    double cos = Math.cos(angle);
    int xMin = 0,
    yMin = 0,
    xMax = 0,
    yMax = 0;
    // only the corners of the image are visited
    for(int y = 0, dy = Math.max(imageSize.height - 1, 1); y < imageSize.height; y += dy)
    for(int x = 0, dx = Math.max(imageSize.width - 1, 1); x < imageSize.width; x += dx) {
      // Standard rotation about imageCenter, rounded to whole pixels, then shifted by the caller's
      // offsets. A cos that is tiny but not zero at 90 degrees disappears in the rounding.
      int rx = (int) Math.round((x - imageCenter.x) * cos - (y - imageCenter.y) * sin) + imageCenter.x + rotateXOffset,
          ry = (int) Math.round((x - imageCenter.x) * sin + (y - imageCenter.y) * cos) + imageCenter.y + rotateYOffset;
      // resultOrigin is both input and output: its starting values act as the first minima, so a
      // caller passing (0,0) never gets a positive origin.
      resultOrigin.y = Math.min(resultOrigin.y, ry);
      resultOrigin.x = Math.min(resultOrigin.x, rx);
      yMax = Math.max(yMax, ry);
      xMax = Math.max(xMax, rx);
    }
    // A negative origin widens the extent by its magnitude, so the size covers everything from the
    // origin to the farthest corner.
    if(resultOrigin.x < 0)
      xMax -= resultOrigin.x;
    if(resultOrigin.y < 0)
      yMax -= resultOrigin.y;
    // xMin and yMin are reused here as the result size, not as minima.
    yMin = Math.abs(yMax);
    xMin = Math.abs(xMax);
    return new Dimension(xMin, yMin);
  }

  
  /**
   * Sizes an int strip of up to bufferHeightPixels rows of bufferWidthPixels, bounded by the
   * rotateDibMaxBufferSize setting in megabytes. Example: a setting of 16 is 16777216 bytes; /4
   * per int /2000 wide gives 2097 rows, capped to a height of 1500, so 3000000 ints. On
   * OutOfMemoryError the byte budget is halved and the allocation retried. The error is rethrown
   * only once a pass had fewer than one row to allocate.
   */
  private static final int[] allocIntBuffer(int bufferWidthPixels, int bufferHeightPixels, String pSource) {
    int bufferSizeBytes = PropertyAccess.getIntProperty(ViewerSettings.rotateDibMaxBufferSize, pSource) * 1024 * 1024;
    int[] buffer = null;
    try {
      // releaseResources and prepareResources bracket the allocation; the finally makes
      // prepareResources run even when the error is rethrown.
      ServerJarLocator.releaseResources();
      while(buffer == null) {
        int rowsThisTime = Math.min(bufferSizeBytes / 4 / bufferWidthPixels, bufferHeightPixels);
        int pixelsThisTime = rowsThisTime * bufferWidthPixels;
        try {
          buffer = new int[pixelsThisTime];
        } catch(OutOfMemoryError oom) {
          if(rowsThisTime < 1) {
            throw oom;
          }
          bufferSizeBytes /= 2;
        }
      }
    } finally {
      ServerJarLocator.prepareResources();
    }
    return buffer;
  }

  /**
   * Byte counterpart of allocIntBuffer; one byte per pixel, so the row count skips the division by
   * 4.
   */
  private static final byte[] allocByteBuffer(int bufferWidthPixels, int bufferHeightPixels, String pSource) {
    int bufferSizeBytes = PropertyAccess.getIntProperty(ViewerSettings.rotateDibMaxBufferSize, pSource) * 1024 * 1024;
    byte[] buffer = null;
    try {
      ServerJarLocator.releaseResources();
      while(buffer == null) {
        // Example: 16 MB budget and 4000-byte rows gives 4194 rows, capped by bufferHeightPixels.
        int rowsThisTime = Math.min(bufferSizeBytes / bufferWidthPixels, bufferHeightPixels);
        int pixelsThisTime = rowsThisTime * bufferWidthPixels;
        try {                
          buffer = new byte[pixelsThisTime];
        } catch(OutOfMemoryError oom) {
          if(rowsThisTime < 1) {
            throw oom;
          }
          bufferSizeBytes /= 2;
        }
      }
    } finally {
      ServerJarLocator.prepareResources();
    }
    return buffer;
  }

  /**
   * Rotates a byte image by exactly 90 or 270 degrees. It copies strips of source columns into the
   * buffer as output lines, appends each strip to a temporary file in output order, then reads the
   * file back into a new RamLineBytes with line count and line length swapped. Any other angle
   * writes nothing, and the read-back then finds no data. Returns null when cancelled or on any
   * Throwable.
   */
  public static RamLineBytes rotateRightAngleBytes(double rotationAngle, RamLineBytes sourceImage, Component callerComponent, String pSource, StatusListener2 listener, String monitorKey, String statusMessageOverride, boolean pAllowScaled) {
    cancelled = false;
    boolean cancelMonitoring = cancelled;
    String tmpFile = null;
    DataSink raFile = null;
    DataSink fis = null;
    try {
      // The source's line count becomes the output line length, and its line length becomes the
      // output line count.
      int sourceWidth = sourceImage.getLineCount();
      int sourceHeight = sourceImage.getLineLength();

      if(listener != null && listener != null) {
        // The busy message is shown only when a listener is given; without an override the fixed
        // string used throughout this class is shown.
        if(statusMessageOverride != null) {
          ThreadUtil.showBusyMessage(true, statusMessageOverride);
        } else {
          ThreadUtil.showBusyMessage(true, "1050");
        }
        // Event type 9 is sent once before work, type 4 carries progress and type 10 is sent from
        // the finally block.
        StatusEvent se = new StatusEvent(callerComponent, 9, "");
        listener.statusChanged(se);
      }

      int bufferWidth = sourceWidth;
      int bufferHeight = sourceHeight;
      byte[] rowCache = null;
      int statusPercentage = 0;
      StatusEvent se = new StatusEvent(callerComponent, 4, statusPercentage);

      int writeBufferSize = (int) (bufferHeight / 10.0D);
      // A fresh temporary file from the CacheManager, opened for writing and positioned at its
      // start so strips are appended in order.
      tmpFile = CacheManager.getInstance(pSource).nextTempFileName();
      raFile = StreamFactory.getInstance().openFile(tmpFile, true, false, 0, false, pSource);
      raFile.seek(0);


      int writePosition = -1;
      se.setProgress(statusPercentage += 1);
      if(listener != null) {
        listener.statusChanged(se);
      }
      // Evaluated once here; the right-angle loops test this snapshot and never read cancelled
      // again.
      boolean cancelOperation = cancelled && lastSource == monitorKey;
      byte[] buffer = allocByteBuffer(sourceWidth, sourceHeight, pSource);
      // The buffer holds numPixelsPerRead output lines of sourceWidth bytes, i.e. that many source
      // columns per pass.
      int numPixelsPerRead = buffer.length / sourceWidth; //每次读取的数据量
      int numSegments = sourceHeight / numPixelsPerRead; // number of passes

      byte[] sourceRow = null;
      // 270 degrees: strips advance from column 0 upward. Example: 10 columns, 4 per pass gives
      // strips 0-3, 4-7 and 8-9, the last one clipped by the check below.
      if(rotationAngle == 270.0D) {
        int xStart = 0;            
        int loop = 0;
        while(xStart < sourceHeight && !cancelOperation) {
          int xEnd = numPixelsPerRead;
          if(xEnd + xStart > sourceHeight) {
            xEnd = sourceHeight - xStart;
          }
          xEnd += xStart;
          for(int y = 0; y < sourceWidth; y += 1) {
            sourceRow = sourceImage.readBytes(y, xStart, xEnd);
            for(int x = 0; x < xEnd - xStart && !cancelOperation; x += 1) {
              // Output line x of the strip takes source line y at position sourceWidth-1-y, so
              // source line order is reversed along each output line.
              int index = sourceWidth * x + (sourceWidth - 1 - y);
              if(buffer.length > index) {
                buffer[index] = sourceRow[x];
              }
            }
          }
          // Only the filled part is written, which matters for the shorter last strip.
          raFile.write(buffer, 0, (xEnd - xStart) * sourceWidth);
          // Progress is strip index over numSegments; the first strip reports 0. Example: 10
          // columns in strips of 4 gives numSegments 2, and the third strip reports 100.
          statusPercentage = (loop > 0 ? loop * 100 / numSegments : 0);
          se.setProgress(statusPercentage);
          if(listener != null) {
            listener.statusChanged(se);
          }
          xStart += numPixelsPerRead;
          loop++;
        }
      } else if(rotationAngle == 90.0D) {
        // Example: 10 columns, 4 per pass gives x = 6, 2, then -2, which clips to columns 0-1
        // (xEnd 2, x 0); the next x of -4 ends the loop.
        int x = sourceHeight - numPixelsPerRead;
        int loop = 0;
        while(x + numPixelsPerRead > 0 && !cancelOperation) {
          int xEnd = numPixelsPerRead;
          if(x < 0) {
            xEnd = xEnd + x;
            x = 0;
          }
          xEnd += x;
          for(int y = 0; y < sourceWidth && !cancelOperation; y += 1) {
            sourceRow = sourceImage.readBytes(y, x, xEnd);
            for(int idx = xEnd - x - 1; idx >= 0 && !cancelOperation; idx -= 1) {
              // Within a strip the highest column lands on the first output line, and each source
              // line y keeps its position along the output line.
              int index = (xEnd - x - idx - 1) * sourceWidth + y;
              try {
                if(buffer.length > index) {
                  buffer[index] = sourceRow[idx];
                }
              } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
              }
            }
          }
          raFile.write(buffer, 0, bufferWidth * (xEnd - x));
          statusPercentage = (loop > 0 ? loop * 100 / numSegments : 0);
          se.setProgress(statusPercentage);
          if(listener != null) {
            listener.statusChanged(se);
          }
          x -= numPixelsPerRead;
          loop++;
        }
      }
      if(!cancelOperation) {
        raFile.close();
        // The temporary file is reopened for reading after the write stream is closed.
        fis = StreamFactory.getInstance().openFile(tmpFile, false, true, 100 * 1024, false, pSource);
        // The new image keeps the source's memory limit, row offset, rotation, flip and scale;
        // only its dimensions are swapped.
        RamLineBytes rotImage = new RamLineBytes(bufferHeight, bufferWidth, sourceImage.getMemoryLimit(), pSource, false, sourceImage.getRowOffset(), pAllowScaled);
        rotImage.setTransform(sourceImage.getRotation(), sourceImage.getFlip(), sourceImage.getScale());
        byte[] lineRead = new byte[sourceWidth];

        // Reads back bufferHeight lines of sourceWidth bytes, in the same order the strips were
        // written.
        for(int y = 0; y < bufferHeight; y += 1) {
          fis.read(lineRead);
          rotImage.writeLine(y, lineRead);
        }
        fis.close();
        // On success the temporary file is removed here, after a complete read-back.
        if(FileUtils.exists(tmpFile, pSource)) {
          FileUtils.deleteFile(tmpFile, pSource);
        }
        return rotImage;
      }
      // Reached only when cancelled; no image is built.
      return null;
    } catch(Throwable e) {
      e.printStackTrace();
      discardTempFile(fis != null ? fis : raFile, tmpFile, pSource);
      return null;
    } finally {
      // Clears the busy message and sends event 10 whether the call succeeded, failed or was
      // cancelled, but only when a listener was given.
      if(listener != null) {
        ThreadUtil.showBusyMessage(false, "");
        StatusEvent se = new StatusEvent(callerComponent, 10, "");
        listener.statusChanged(se);
      }
    }             
  }

  /**
   * Int-pixel counterpart of rotateRightAngleBytes for CacheImage, with the same strip order for
   * 90 and 270 degrees. The temporary file is first filled with a full image of zero ints and then
   * overwritten from its start. Returns null when cancelled or on any Throwable.
   */
  public static final CacheImage rotateRightAngleInts(double rotationAngle, CacheImage sourceImage, Component callerComponent, String pSource, StatusListener2 listener, String monitorKey, String statusMessageOverride, boolean pAllowScaled) {
    cancelled = false;
    boolean cancelMonitoring = cancelled;
    String tmpFile = null;
    DataSink raFile = null;
    DataSink fis = null;
    try {
      // getHeight is treated as the number of rows read with readInts, and getWidth as the number
      // of columns.
      int sourceWidth = sourceImage.getHeight();
      int sourceHeight = sourceImage.getWidth();

      if(listener != null && listener != null) {
        if(statusMessageOverride != null) {
          ThreadUtil.showBusyMessage(true, statusMessageOverride);
        } else {
          ThreadUtil.showBusyMessage(true, "1050");
        }
        StatusEvent se = new StatusEvent(callerComponent, 9, "");
        listener.statusChanged(se);
      }

      int bufferWidth = sourceWidth;
      int bufferHeight = sourceHeight;
      int[] rowCache = null;
      int statusPercentage = 0;
      StatusEvent se = new StatusEvent(callerComponent, 4, statusPercentage);

      int writeBufferSize = (int) (bufferHeight / 10.0D);
      tmpFile = CacheManager.getInstance(pSource).nextTempFileName();
      raFile = StreamFactory.getInstance().openFile(tmpFile, true, false, 0, false, pSource);
      // pre-fill the temporary file with empty rows
      int[] rowData = new int[bufferWidth];
      for(int i = 0; i < bufferWidth; i++)
        rowData[i] = 0;
      // Writes bufferHeight rows of bufferWidth zero ints, so the file already has the full result
      // size before seek(0) rewinds it for the strip writes.
      for(int i = 0; i < bufferHeight; i += 1) {
        raFile.writeInts(rowData);
      }
      raFile.seek(0);


      int writePosition = -1;
      se.setProgress(statusPercentage += 1);
      if(listener != null) {
        listener.statusChanged(se);
      }
      boolean cancelOperation = cancelled && lastSource == monitorKey;
      int[] buffer = allocIntBuffer(sourceWidth, sourceHeight, pSource);
      int numPixelsPerRead = buffer.length / sourceWidth; //每次读取的数据量
      int numSegments = sourceHeight / numPixelsPerRead; // number of passes

      int[] sourceRow = null;
      if(rotationAngle == 270.0D) {
        int xStart = 0;            
        int progressLoop = 0;
        while(xStart < sourceHeight && !cancelOperation) {
          int xEnd = numPixelsPerRead;
          if(xEnd + xStart > sourceHeight) {
            xEnd = sourceHeight - xStart;
          }
          xEnd += xStart;
          for(int y = 0; y < sourceWidth; y += 1) {
            // CacheImage.readInts is given xEnd - 1 as its last argument, where the byte path
            // passes xEnd; the returned row is indexed from 0 for column xStart.
            sourceRow = sourceImage.readInts(y, xStart, xEnd - 1);
            for(int x = 0; x < xEnd - xStart && !cancelOperation; x += 1) {
              int index = sourceWidth * x + (sourceWidth - 1 - y);
              if(buffer.length > index) {
                buffer[index] = sourceRow[x];
              }
            }
          }
          // writeIntRange writes only the filled ints of the strip.
          raFile.writeIntRange(buffer, 0, (xEnd - xStart) * sourceWidth);
          statusPercentage = (progressLoop > 0 ? progressLoop * 100 / numSegments : 0);
          se.setProgress(statusPercentage);
          if(listener != null) {
            listener.statusChanged(se);
          }
          xStart += numPixelsPerRead;
          progressLoop++;
        }
      } else if(rotationAngle == 90.0D) {
        int x = sourceHeight - numPixelsPerRead;
        int progressLoop = 0;
        while(x + numPixelsPerRead > 0 && !cancelOperation) {
          int xEnd = numPixelsPerRead;
          if(x < 0) {
            xEnd = xEnd + x;
            x = 0;
          }
          xEnd += x;
          for(int y = 0; y < sourceWidth && !cancelOperation; y += 1) {
            sourceRow = sourceImage.readInts(y, x, xEnd - 1);
            for(int idx = xEnd - x - 1; idx >= 0 && !cancelOperation; idx -= 1) {
              int index = (xEnd - x - idx - 1) * sourceWidth + y;
              try {
                if(buffer.length > index) {
                  buffer[index] = sourceRow[idx];
                }
              } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
              }
            }
          }
          raFile.writeIntRange(buffer, 0, (xEnd - x) * sourceWidth);
          statusPercentage = (progressLoop > 0 ? progressLoop * 100 / numSegments : 0);
          se.setProgress(statusPercentage);
          if(listener != null) {
            listener.statusChanged(se);
          }
          x -= numPixelsPerRead;
          progressLoop++;
        }
      }
      if(!cancelOperation) {
        raFile.close();
        fis = StreamFactory.getInstance().openFile(tmpFile, false, true, 100 * 1024, false, pSource);
        // The result keeps the source's mode and direct flag, with width and height swapped.
        CacheImage rotImage = new CacheImage(bufferHeight, bufferWidth, sourceImage.getMode(), pSource, false, sourceImage.isDirect(), pAllowScaled);
        // Offsets and tile values are copied from the source; the last two transform arguments are
        // passed as 0.
        rotImage.setTransform(sourceImage.getOffsetX(), sourceImage.getOffsetY(), sourceImage.getTileX(), sourceImage.getTileY(), 0, 0);
        int[] lineRead = new int[sourceWidth];

        for(int y = 0; y < bufferHeight; y += 1) {
          fis.readInts(lineRead);
          rotImage.writeRow(y, lineRead);
        }
        fis.close();
        if(FileUtils.exists(tmpFile, pSource)) {
          FileUtils.deleteFile(tmpFile, pSource);
        }
        return rotImage;
      }
      return null;
    } catch(Throwable e) {
      e.printStackTrace();
      discardTempFile(fis != null ? fis : raFile, tmpFile, pSource);
      return null;
    } finally {
      if(listener != null) {
        ThreadUtil.showBusyMessage(false, "");
        StatusEvent se = new StatusEvent(callerComponent, 10, "");
        listener.statusChanged(se);
      }
    }             
  }

  /**
   * Rotates an int image by any angle about rotationCenter. It maps each non-zero source pixel
   * forward into a box and writes it to an int buffer, or to a temporary file when the source is
   * file-backed or the buffer can't be allocated. Returns the source itself for a zero turn with
   * no offset, a new CacheImage otherwise, and null when cancelled or on an Exception.
   */
  public static final CacheImage rotateIntImage(double rotationAngle, CacheImage sourceImage, Component callerComponent, String pSource, Point rotationCenter, boolean dimensionsAlreadySet, int rotateXOffset, int rotateYOffset, StatusListener2 listener, Dimension boxSize, String monitorKey, String statusMessageOverride, boolean pAllowScaled) {
    cancelled = false;
    boolean cancelMonitoring = cancelled;
    DataSink raFile = null;
    String tmpFile = null;
    try {
      // Brings the angle into [0, 360): -90 becomes 270 and 450 becomes 90, so the exact-zero test
      // below also catches whole turns.
      while(rotationAngle >= 360D)
        rotationAngle -= 360D;

      while(rotationAngle < 0D)
        rotationAngle += 360D;

      // No copy is made here; the caller gets the same object back.
      if(rotationAngle == 0D && rotateXOffset == 0 && rotateYOffset == 0)
        return sourceImage;

      int sourceWidth = sourceImage.getHeight();
      int sourceHeight = sourceImage.getWidth();
      int bufferWidth = sourceImage.getStoredHeight();
      int bufferHeight = sourceImage.getStoredWidth();
      double angle = toRadians(rotationAngle);
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      int xMin = 0;
      int yMin = 0;
      // By default the box is the stored size, with width and height taken as swapped.
      int BoxWidth = bufferHeight;
      int BoxHeight = bufferWidth;
      Point rotDifferential = new Point(0, 0);

      if(listener != null && listener != null) {
        if(statusMessageOverride != null) {
          ThreadUtil.showBusyMessage(true, statusMessageOverride);
        } else {
          ThreadUtil.showBusyMessage(true, "1050");
        }
        StatusEvent se = new StatusEvent(callerComponent, 9, "");
        listener.statusChanged(se);
      }

      // With dimensionsAlreadySet the box is the full rotated bounds, and rotDifferential receives
      // the (non-positive) origin used below to shift pixels into the box.
      if(dimensionsAlreadySet) {
        Dimension rotDim = rotatedBounds(rotationAngle, new Dimension(sourceHeight, sourceWidth), rotationCenter, rotDifferential, rotateXOffset, rotateYOffset);
        BoxWidth = rotDim.width;
        BoxHeight = rotDim.height;
      } else if(boxSize != null) {
        Point rotDifferential2 = new Point(0, 0);
        Dimension rotDim = rotatedBounds(rotationAngle, new Dimension(sourceHeight, sourceWidth), rotationCenter, rotDifferential2, rotateXOffset, rotateYOffset);
        double adjust = (double) boxSize.width / (double) (rotDim.width + rotDifferential2.x);
        BoxHeight = sourceWidth - rotDifferential2.y;
        rotDifferential.y = rotDifferential2.y;
      }

      int[] buffer = null;
      int[] tmpBuffer;
      boolean outputToFile = false;
      int bufferSize = BoxHeight * BoxWidth;

      int statusPercentage = 0;
      StatusEvent se = new StatusEvent(callerComponent, 4, statusPercentage);

      int writeBufferSize = (int) (BoxHeight / 10.0D);

      // File-backed sources always go to a temporary file; others try a memory box first.
      if(sourceImage.isFileBacked()) {
        outputToFile = true;
      } else {
        try { 
          ServerJarLocator.releaseResources();
          buffer = new int[bufferSize];
          for(int i = 0; i < bufferSize; i++)
            buffer[i] = WHITE_RGB;
        } catch(OutOfMemoryError oom) {
          jiLogManager.handleException(pSource, oom);
          outputToFile = true;
        } finally {
          ServerJarLocator.prepareResources();
        }
      }

      if(outputToFile) {
        tmpFile = CacheManager.getInstance(pSource).nextTempFileName();
        raFile = StreamFactory.getInstance().openFile(tmpFile, true, false, 0, false, pSource);

        // tmpBuffer ends up holding zeros, since the second loop overwrites the first.
        tmpBuffer = new int[BoxWidth];
        for(int i = 0; i < BoxWidth; i++)
          tmpBuffer[i] = WHITE_RGB;

        for(int i = 0; i < BoxWidth; i++)
          tmpBuffer[i] = 0;

        // Extends the file to BoxHeight rows of BoxWidth ints, so the random-access writes below
        // always land inside it.
        for(int i = 0; i < BoxHeight; i += 1) {
          raFile.writeInts(tmpBuffer);
        }
      }


      int[] pixelRead = new int[1];
      int writePosition = -1;
      se.setProgress(10);
      if(listener != null) {
        listener.statusChanged(se);
      }
      boolean cancelOperation = cancelled && lastSource == monitorKey;

      // Source rows are taken bottom-up: y = 0 reads the last row. The vertical flip in the
      // position formula below restores the orientation.
      for(int y = 0; (double) y < sourceWidth && !cancelOperation; y += 1) {
        int[] sourceRow = sourceImage.readRow((sourceWidth - 1 - y));
        int originX = rotationCenter.x,
                    originY = rotationCenter.y;

        // Each source pixel is sampled at x and x+0.5. The two samples can round to different
        // target pixels, which fills gaps that a single forward sample per pixel leaves at odd
        // angles.
        for(double x = 0; x < sourceHeight && !cancelOperation; x += .5D) {
          pixelRead[0] = sourceRow[(int) x];
          // Zero pixels are skipped, so the target keeps its initial value there: WHITE_RGB in
          // memory, 0 in the file.
          if(pixelRead[0] != 0) {
            int sx = (int) Math.round((x - originX) * cos -
                                         ((double) y - originY) * sin + originX - rotDifferential.x + rotateXOffset);
            int sy = (int) Math.round((x - originX) * sin +
                                         ((double) y - originY) * cos + originY - rotDifferential.y + rotateYOffset);
            // Without dimensionsAlreadySet, points outside the box are dropped. With it, every
            // point goes on to the range check on the position.
            if(dimensionsAlreadySet || !dimensionsAlreadySet && sx >= 0 && sy >= 0 && sx < BoxWidth && sy < BoxHeight) {
              // Flips the row: example BoxWidth 100, BoxHeight 50, sx 10, sy 20 gives
              // (50-20)*100+10 = 3010. sy = 0 lands past the end and is dropped by the bounds
              // check.
              int position = (BoxHeight - sy) * BoxWidth + sx;
              // skip repeated writes to the same pixel
              if(position != writePosition) {
                writePosition = position;
                if(writePosition > -1 && writePosition < bufferSize) {
                  if(outputToFile) {
                    // Ints are 4 bytes wide in the file, so the pixel index is scaled to a byte
                    // offset.
                    raFile.seek(writePosition * 4);
                    raFile.writeIntRange(pixelRead, 0, 1);
                  } else {
                    buffer[writePosition] = pixelRead[0];
                  }
                }
              }
            }
          }
          // Rechecked after every sample, so a cancel takes effect within the current row.
          cancelOperation = cancelled && lastSource == monitorKey;
        }
        // Adds 10 each time y is a multiple of writeBufferSize; the guard avoids a modulo by zero
        // when BoxHeight is below 10.
        if(writeBufferSize > 0 && y % writeBufferSize == 0) {
          statusPercentage += 10;
          se.setProgress(statusPercentage);
          if(listener != null) {
            listener.statusChanged(se);
          }
        }
      }
      if(!cancelOperation) {
        if(outputToFile) {
          raFile.close();
          // The write stream is closed and the file reopened for reading from its start.
          raFile = StreamFactory.getInstance().openFile(tmpFile, false, true, 100 * 1024, false, pSource);
        }
        // The result has the box's dimensions and keeps the source's mode, direct flag, offsets
        // and tiles.
        CacheImage rotImage = new CacheImage(BoxHeight, BoxWidth, sourceImage.getMode(), pSource, false, sourceImage.isDirect(), pAllowScaled);
        rotImage.setTransform(sourceImage.getOffsetX(), sourceImage.getOffsetY(), sourceImage.getTileX(), sourceImage.getTileY(), 0, 0);

        if(outputToFile) {
          int[] lineRead = new int[BoxWidth];
          for(int y = 0; y < BoxHeight; y++) {
            raFile.readInts(lineRead);
            rotImage.writeRow(y, lineRead);
          }
        } else {
          // Memory path: the whole box is handed over in one block.
          rotImage.writeBlock(0, buffer, BoxWidth, BoxHeight);
        }

        if(outputToFile) {
          raFile.close();
          if(FileUtils.exists(tmpFile, pSource)) {
            FileUtils.deleteFile(tmpFile, pSource);
          }
        }
        return rotImage;
      }
    } catch(Exception e) {
      e.printStackTrace();
      discardTempFile(raFile, tmpFile, pSource);
      return null;
    } finally {
      if(listener != null) {
        ThreadUtil.showBusyMessage(false, "");
        StatusEvent se = new StatusEvent(callerComponent, 10, "");
        listener.statusChanged(se);
      }
    }             
    // Reached only when the loop was cancelled.
    return null;
  }

  /*
   Source pixels with value 0 are skipped, so the fill colour stays in their place
   in the result buffer.
  */
  public static final RamLineBytes rotateBytesAt(double rotationAngle, RamLineBytes sourceImage, Component callerComponent, String pSource, Point rotationCenter, boolean keepCompositeSize, int rotateXOffset, int rotateYOffset, byte fillColour, StatusListener2 listener, Dimension boxSize, String monitorKey, String statusMessageOverride) {
    // Pixels only: no shapes or aperture, and shape rectangles are not kept.
    return rotateBytesFull(rotationAngle, sourceImage, null, null, callerComponent, pSource, false, rotationCenter, keepCompositeSize, rotateXOffset, rotateYOffset, fillColour, listener, boxSize, monitorKey, statusMessageOverride);
  }

  /**
   * Keeps the full rotated bounds with no offset, fill 0, no listener and no box size, so no busy
   * message or progress is shown.
   */
  public static final RamLineBytes rotateShapes(double rotationAngle, RamLineBytes sourceImage, PolygonShape[] polygonsEntity, Rectangle aperture, Component callerComponent, String pSource, boolean rotateShapeRects, Point rotationCenter, String monitorKey) {
    return rotateShapesAt(rotationAngle, sourceImage, polygonsEntity, aperture, callerComponent, pSource, rotateShapeRects, rotationCenter, true, 0, 0, (byte)0, null, null, monitorKey);
  }

  /**
   * Like rotateBytesAt, but also moves the given polygons and always passes the class's fixed busy
   * message.
   */
  public static final RamLineBytes rotateShapesAt(double rotationAngle, RamLineBytes sourceImage, PolygonShape[] polygonsEntity, Rectangle aperture, Component callerComponent, String pSource, boolean rotateShapeRects, Point rotationCenter, boolean keepCompositeSize, int rotateXOffset, int rotateYOffset, byte fillColour, StatusListener2 listener, Dimension boxSize, String monitorKey) {
      return rotateBytesFull(rotationAngle, sourceImage, polygonsEntity, aperture, callerComponent, pSource, rotateShapeRects, rotationCenter, keepCompositeSize, rotateXOffset, rotateYOffset, fillColour, listener, boxSize, monitorKey, "1050");
  }

  /**
   * Main byte-image rotation. It normalises the angle, sizes the box, optionally moves polygon
   * points into the rotated space in place, then maps non-zero pixels forward into a
   * fillColour-initialised buffer or temporary file. With the rotateRightAngleDirect setting,
   * exact 90 and 270 turns are built by rotateRightAngleBytes instead. Returns the source for a
   * zero turn with no offset, null when cancelled or on an Exception.
   */
  public static final RamLineBytes rotateBytesFull(double rotationAngle, RamLineBytes sourceImage, PolygonShape[] polygonsEntity, Rectangle aperture, Component callerComponent, String pSource, boolean rotateShapeRects, Point rotationCenter, boolean keepCompositeSize, int rotateXOffset, int rotateYOffset, byte fillColour, StatusListener2 listener, Dimension boxSize, String monitorKey, String statusMessageOverride) {
    boolean cancelMonitoring = false;
    DataSink raFile = null;
    String tmpFile = null;
    try {
      cancelled = false;
      cancelMonitoring = cancelled;
      while(rotationAngle >= 360D)
        rotationAngle -= 360D;

      while(rotationAngle < 0D)
        rotationAngle += 360D;

      if(rotationAngle == 0D && rotateXOffset == 0 && rotateYOffset == 0)
        return sourceImage;

      // Lines are rows: the line count is the source height in rows and the line length is the
      // number of pixels per row.
      int sourceWidth = sourceImage.getLineCount();
      int sourceHeight = sourceImage.getLineLength();
      // bufferWidth, the scaled line count, is the height against which polygon y coordinates are
      // flipped below.
      int bufferWidth = sourceImage.getScaledLineCount();
      int bufferHeight = sourceImage.getScaledLength();
      if(listener != null) {
        if(statusMessageOverride != null) {
          ThreadUtil.showBusyMessage(true, statusMessageOverride);
        } else {
          ThreadUtil.showBusyMessage(true, "1050");
        }
        StatusEvent se = new StatusEvent(callerComponent, 9, "");
        listener.statusChanged(se);
      }
      double angle = toRadians(rotationAngle);
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      int xMin = 0;
      int yMin = 0;
      Point rotDifferential = new Point(0, 0);
      Point procDifferential = new Point(0, 0);
      // Without keepCompositeSize or boxSize, the result keeps the source's dimensions and pixels
      // rotated outside them are clipped.
      Dimension boxDim = new Dimension(sourceHeight, sourceWidth);
      // keepCompositeSize sizes the box to the full rotated bounds and records their origin in
      // rotDifferential for shifting pixels.
      if(keepCompositeSize) {
        boxDim = rotatedBounds(rotationAngle, new Dimension(sourceHeight, sourceWidth), rotationCenter, rotDifferential, rotateXOffset, rotateYOffset);
        if(aperture != null) {
          Point aperturePos = new Point(aperture.x, sourceWidth - (aperture.y + aperture.height));
          int boxWidth = (int) (aperture.x * sourceImage.getScale());
          int boxHeight = (int) (aperture.y * sourceImage.getScale());
          // The aperture's rotated bounds set procDifferential, which is then made relative to the
          // aperture's corner; only polygon points use it.
          Dimension shapeBoundRot = rotatedBounds(rotationAngle, new Dimension(aperture.x + aperture.width, aperture.y + aperture.height), rotationCenter, procDifferential, rotateXOffset, rotateYOffset);
          procDifferential.x = procDifferential.x - aperture.x;
          procDifferential.y = procDifferential.y - aperture.y;
        }
      } else if(boxSize != null) {
        Point rotDifferential2 = new Point(0, 0);
        Dimension rotDim = rotatedBounds(rotationAngle, new Dimension(sourceHeight, sourceWidth), rotationCenter, rotDifferential2, rotateXOffset, rotateYOffset);
        double adjust = (double) boxSize.width / (double) (rotDim.width + rotDifferential2.x);
        boxDim.height = boxDim.height - rotDifferential2.y;
        rotDifferential.y = rotDifferential2.y;
      }
      int BoxWidth = boxDim.width;
      int BoxHeight = boxDim.height;
      byte[] buffer = null;
      byte[] tmpBuffer = null;
      boolean outputToFile = false;
      int bufferSize = BoxWidth * BoxHeight;

      int statusPercentage = 10;
      StatusEvent se = new StatusEvent(callerComponent, 4, 0);

      // With BoxHeight below 9 this is 0, and since y is a double the modulo below gives NaN
      // instead of throwing, so no progress steps are sent.
      int writeBufferSize = (int) (BoxHeight / 9.0D);
      if(sourceImage.isFileBacked()) {
        outputToFile = true;
      } else {
        try { 
          ServerJarLocator.releaseResources();
          buffer = new byte[bufferSize];
          // Pre-filling with fillColour is what leaves skipped zero pixels showing the fill
          // colour.
          for(int i = 0; i < bufferSize; i++)
            buffer[i] = fillColour;
        } catch(OutOfMemoryError oom) {
          jiLogManager.handleException(pSource, oom);
          outputToFile = true;
        } finally {
          ServerJarLocator.prepareResources();
        }

      }
      boolean rotate90 = false;
      if(ViewerSettings.getBoolean(pSource, ViewerSettings.rotateRightAngleDirect)) {
        // Only exact 90 and 270 turns qualify, after normalisation, so 450 counts as 90. The file
        // path is turned off because rotateRightAngleBytes builds the result itself.
        if(rotationAngle == 90.0D || rotationAngle == 270.0D) {
          rotate90 = true;
          outputToFile = false;
        }
      }
      if(outputToFile) {
        tmpFile = CacheManager.getInstance(pSource).nextTempFileName();

        raFile = StreamFactory.getInstance().openFile(tmpFile, true, false, 0, false, pSource);

        tmpBuffer = new byte[BoxWidth];
        for(int i = 0; i < BoxWidth; i++)
          tmpBuffer[i] = fillColour;

        // The file gets BoxHeight rows of fillColour, matching the memory buffer's start state, so
        // seeks below land inside it.
        for(int i = 0; i < BoxHeight; i += 1) {
          raFile.writeBytes(tmpBuffer);
        }
      }


      byte[] pixelRead = new byte[1];
      int writePosition = -1;

      if(polygonsEntity != null) {
        int tempOffset = 0;
        // Derived from the first point of the first polygon, so polygonsEntity[0] must be non-null
        // with at least one point; otherwise the exception ends the call with null.
        int sliceWidth = (int) polygonsEntity[0].getPoint(tempOffset).xCoord / 2;
        for(int s = 0; s < polygonsEntity.length; s++) {
          PolygonShape src = polygonsEntity[s];
          if(src != null) {
            PolygonShape polygon = new PolygonShape();
            Rectangle bounds = polygon.getBounds();
            int nSlices = src.size();
            // Loops over every point of the polygon.
            for(int interleave = 0; interleave < nSlices; interleave++) {
              // the source point is modified in place
              LongPoint pt = src.getPoint(interleave);
              // Points are shifted left by sliceWidth and flipped against the scaled line count
              // before rotation.
              pt.xCoord -= sliceWidth;
              pt.yCoord = bufferWidth - pt.yCoord - tempOffset;
              int rx = (int) Math.round((pt.xCoord - rotationCenter.x) * cos -
                                           (pt.yCoord - rotationCenter.y) * sin) + rotationCenter.x - procDifferential.x + rotateXOffset;
              int ry = (int) Math.round((pt.xCoord - rotationCenter.x) * sin +
                                           (pt.yCoord - rotationCenter.y) * cos) + rotationCenter.y - procDifferential.y + rotateYOffset;
              // Outside keepCompositeSize, points falling outside the box are dropped, so a
              // polygon can come back with fewer points.
              if(keepCompositeSize || rx >= 0 && ry >= 0 && rx < BoxWidth && ry < BoxHeight) {
                polygon.addPoint(rx, ry);
              }
            }
            // The caller's array slot is replaced, so callers read the moved polygons from the
            // array they passed in.
            polygonsEntity[s] = polygon;
          }
        }
      }

      se.setProgress(statusPercentage);
      if(listener != null) {
        listener.statusChanged(se);
      }
      writePosition = -1;
      boolean cancelOperation = cancelled && lastSource == monitorKey;
      if(!rotate90) {
        for(double y = 0; y < sourceWidth && !cancelOperation; y += 1) {
          byte[] sourceRow = sourceImage.readLine((int) (sourceWidth - y - 1.0D)); // rows are read bottom-up
          int originX = rotationCenter.x,
                        originY = rotationCenter.y;
          // Same half-step forward mapping as rotateIntImage: each byte is sampled at x and x+0.5.
          for(double x = 0; x < sourceHeight && !cancelOperation; x += .5D) {
            pixelRead[0] = sourceRow[(int) x];
            if(pixelRead[0] != 0) {
              int sx = (int) Math.round((x - originX) * cos -
                                           (y - originY) * sin) + originX - rotDifferential.x + rotateXOffset;
              int sy = (int) Math.round((x - originX) * sin +
                                           (y - originY) * cos + originY - rotDifferential.y + rotateYOffset);

              // keepCompositeSize skips the box test; the position range check still drops
              // anything outside the buffer.
              if(keepCompositeSize || sx >= 0 && sy >= 0 && sx < BoxWidth && sy < BoxHeight) {
                int position = (BoxHeight - sy) * BoxWidth + sx;
                // skip repeated writes to the same pixel
                if(position != writePosition) {
                  writePosition = position;
                  if(writePosition > -1 && writePosition < bufferSize) {
                    if(outputToFile) {
                      // One byte per pixel, so the pixel index is the file offset.
                      raFile.seek(writePosition);
                      raFile.write(pixelRead, 0, 1);
                    } else {
                      buffer[writePosition] = pixelRead[0];
                    }
                  }
                }
              }
            }
            cancelOperation = cancelled && lastSource == monitorKey;
          }
          if(y % writeBufferSize == 0) {
            statusPercentage += 10;
            se.setProgress(statusPercentage);
            if(listener != null) {
              listener.statusChanged(se);
            }
          }
        }
      }
      // With rotate90 the pixel loop never runs, so this is the value read before it.
      if(cancelOperation) {
        return null;
      } else {
        if(outputToFile) {
          raFile.close();
          raFile = StreamFactory.getInstance().openFile(tmpFile, false, true, 100 * 1024, false, pSource);
        }
        RamLineBytes rotImage = null;
        if(!rotate90) {
          rotImage = new RamLineBytes(BoxHeight, BoxWidth, sourceImage.getMemoryLimit(), pSource, rotateShapeRects, sourceImage.getRowOffset(), false);
        } else {
          // The result's size comes from rotateRightAngleBytes, which runs without a listener and
          // resets cancelled itself.
          rotImage = rotateRightAngleBytes(rotationAngle, sourceImage, callerComponent, pSource, null, "0", null, false);
        }
        // The colour model, transform, background, repeat and enabled state are copied from the
        // source on every path.
        rotImage.setColorModel(sourceImage.getColorModel());
        rotImage.setTransform(sourceImage.getRotation(), sourceImage.getFlip(), sourceImage.getScale());
        rotImage.setBackgroundColor(sourceImage.getBackgroundColor());
        rotImage.setRepeat(sourceImage.getRepeat());
        rotImage.setEnabled(sourceImage.isEnabled());

        if(outputToFile) {
          byte[] lineRead = new byte[BoxWidth];
          for(int y = 0; y < BoxHeight; y++) {
            raFile.read(lineRead);
            rotImage.writeLine(y, lineRead);
          }
        } else if(!rotate90) {
          // Memory path: all BoxHeight lines are written in one call; with rotate90 the image is
          // already filled.
          rotImage.writeLines(0, buffer, BoxWidth, BoxHeight);
        }

        if(outputToFile) {
          raFile.close();
          if(FileUtils.exists(tmpFile, pSource)) {
            FileUtils.deleteFile(tmpFile, pSource);
          }
        }
        return rotImage;
      }
    } catch(Exception e) {
      e.printStackTrace();
      discardTempFile(raFile, tmpFile, pSource);
      return null;
    } finally {
      // The busy message is cleared whether or not a listener was given; the closing event goes
      // only to a listener.
      ThreadUtil.showBusyMessage(false, "");
      if(listener != null) {
        StatusEvent se = new StatusEvent(callerComponent, 10, "");
        listener.statusChanged(se);
      }
    }             
  }


}
