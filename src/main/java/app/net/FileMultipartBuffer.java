/*
 * Buffers multipart parts without keeping their bytes: each part gets a discarding sink, and
 * saveTo hands the part's stream to the listener, cast to PageStreamTask, for copying.
 */
package app.net;

import java.io.File;

import app.io.TeeInputStream;
import ji.net.multipart.AbstractPartFactory;
import ji.net.multipart.MultipartPart;
import ji.net.multipart.StatusListener2;
import ji.net.multipart.PartSink;

import valritor.logging.jiLogManager;

public class FileMultipartBuffer extends AbstractPartFactory
{
private File directory;
private String logPrefix;
public FileMultipartBuffer(File dir,
						   StatusListener2 listener,
						   String prefix)
	{
	super(listener, prefix);
	directory = dir;
	logPrefix = prefix;
	// mkdirs also creates missing parents; construction fails only if the directory still does not
	// exist afterwards.
	if(!directory.exists() && !directory.isDirectory())
		{
		directory.mkdirs();
		if(!directory.exists())
			{
			throw new IllegalStateException("Unable use create buffer area in " +
										    directory.getAbsolutePath());
			}
		}
	}
@Override
public PartSink createSink(MultipartPart part) 
  {
  return new NullMultipartPart(false, this);
  }
public void saveTo(MultipartPart part,
				   long bytesToWrite,
				   TeeInputStream teeStream)
  {
  // Any exception, a failed cast included, is logged under the prefix and not rethrown.
  try
    {
    PageStreamTask psm_task = (PageStreamTask)listener;
    psm_task.copyStream(part, bytesToWrite, teeStream);
    }
  catch(Exception ex)
    {
    jiLogManager.handleException(logPrefix, ex);
    }
  }
}
