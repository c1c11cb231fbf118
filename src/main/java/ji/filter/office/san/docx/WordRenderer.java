/*
 * Binds OfficeRenderer to the Word rendering class given by name. It uses the "[MSWord] " log
 * prefix and passes the caller's image decoder, logger, listener and font lookup unchanged.
 */
package ji.filter.office.san.docx;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import app.filter.FontLookup;
import doc.filter.office.OfficeRenderer;
import ji.logging.jiLogger;

public class WordRenderer extends OfficeRenderer {
	
	public WordRenderer(String fileName,MultiFormatImageDecoder factory,jiLogger logger,StatusListener listener,FontLookup options) throws Exception
	{
		super("com.renririx.ooxml.api.WordRenderer","Word renderer",fileName,factory,logger,"[MSWord] ",listener,options);
	}
}
