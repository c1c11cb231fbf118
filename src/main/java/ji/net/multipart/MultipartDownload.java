/*
 * Reads a multipart HTTP response into a MultipartParser, then lets the user save each child of
 * the parsed root to a chosen file. readFeedback must run before finish, which calls
 * getRoot().getChildren() directly. For each child, finish asks for a path and writes the part,
 * asking again after a missing-file failure until a write succeeds or the user cancels.
 */
package ji.net.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import app.document.Document2;
import app.graphic.DialogBox;
import app.graphic.Dialogs;
import ji.http.HttpMessage;
import app.io.ByteSinkStream;
import app.io.DataSink;
import app.io.StreamFactory;
import app.net.FeedbackConnection;
import app.net.FeedbackReader;
import ji.res.Messages;
import app.util.ViewerUtil;
import ji.v1event.StatusListener2;

import valritor.logging.jiLogManager;

/*
 * Downloads multipart message responses
 */
public class MultipartDownload extends FeedbackReader
{
	protected StatusListener2 progress;
	
	protected MultipartParser parser;
	private long size;
	private HttpMessage response;
	
	private boolean parsed;
	
	// -----------------------------------------------------------------------------
	public MultipartDownload(FeedbackConnection acon, HttpMessage aresponse
			, PartFactory reader, StatusListener2 astatus, String aname)
	{
		// The response is kept so readFeedback can give its headers to the parser.
		super(acon, aresponse.getContentType(), aname);
		response = aresponse;
		size = 0;
		parsed = false;
		progress = astatus;
		parser = new MultipartParser(reader, logger, aname);
	}
	
	// -----------------------------------------------------------------------------
	public MultipartPart getRoot()
	{
		return parser.getRootPart();
	}
	
	// -----------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see app.net.FeedbackReader#readFeedback(java.io.InputStream)
	 */
	@Override
	public void readFeedback(InputStream astream) throws Exception
	{
		// The root flag makes the parser read the nested parts as well as the root.
		parser.parse(response, astream, true);
	}
	
	// -----------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see app.net.FeedbackReader#isComplete()
	 */
	@Override
	public boolean isComplete()
	{
		MultipartPart lroot = getRoot();
		
		if(lroot == null)
		{
			// No root means parsing has produced nothing yet.
			return false;
		}
		return lroot.isEmpty();
	}
	
	// -----------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see app.net.FeedbackReader#finish()
	 */
	@Override
	public void finish() throws Exception
	{
		// prompt for save file
		Document2 ldoc = ViewerUtil.findDocument(logSource);
		DialogBox lbox = new DialogBox(logSource);
		MultipartPart[] lparts = getRoot().getChildren();
		
		if(lparts != null)
		{
			String li = null;
			String lentry = null;
			File lfile = null;
			
			for(int i=0;i < lparts.length; i++)
			{
				li = lbox.selectFile(4, lentry, lparts[i].getFileName(), null, ldoc, logSource);
				
				// A cancelled dialog or null path skips this part.
				if(!lbox.isCancelled() && (li != null))
				{
					// write file
					lfile = new File(li);
					
					// False comes only after a FileNotFoundException already shown to the user, so
					// another path is requested; other exceptions leave finish.
					while(!writeToFile(lfile, lparts[i], ldoc, logSource))
					{
						// on cancel/null, ignore file
						li = lbox.selectFile(4, lentry, lparts[i].getFileName(), null, ldoc, logSource);
						
						if(lbox.isCancelled() || (li == null))
						{
							break;
						}
						lfile = new File(li);
					}
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------
	// returns true if the part was written
	private boolean writeToFile(File afile, MultipartPart acontent, Document2 adoc, String aid)
		throws Exception
	{
		// Returns true only when the part was written and closed; a FileNotFoundException shows a
		// message and returns false.
		DataSink lsink = null;
		OutputStream lstream = null;
		boolean lready = false;
		
		try
		{
			// write sink
			lsink = StreamFactory.getInstance().openChecked(afile.getAbsolutePath(), true, true, 256, true, aid, false);
			lstream = new ByteSinkStream(lsink);
			acontent.writeHeaders(lstream, aid);
			lstream.flush();
			lstream.close();
			// Nulling the closed stream and sink stops the finally block from closing them again.
			lstream = null;
			lsink = null;
			lready = true;
		}
		catch(FileNotFoundException fnfe)
		{
			jiLogManager.handleException(aid, fnfe);
			
			String lmsg = Messages.formatMessage(1509, aid, new String[]{afile.getAbsolutePath()})
					+ "\n" + Messages.getMessage(1510, aid);
			
			Dialogs.showMessage(Messages.getMessage(1057, aid), lmsg, adoc, null, adoc, aid, false);
		}
		finally
		{
			try
			{
				// Close errors here are logged, not rethrown.
				if(lstream != null)
				{
					lstream.flush();
					lstream.close();
				}
				if(lsink != null)
				{
					lsink.close();
				}
			}
			catch(Exception echeck2)
			{
				jiLogManager.handleException(logSource, echeck2);
			}
		}
		return lready;
	}
	
	// -----------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see app.net.FeedbackReader#onClose()
	 */
	@Override
	public void onClose()
	{
		MultipartPart lroot = getRoot();
		
		if(lroot != null)
		{
			// The root is disposed before the base close runs.
			lroot.dispose();
		}
		super.onClose();
	}
}
