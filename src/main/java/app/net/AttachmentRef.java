/*
 * Splits an attachment reference url into a base url, a list of nested attachment indexes and an
 * optional page number. It then lets a caller walk those indexes one level at a time, using a
 * single cursor that advance moves and the other accessors read.
 */
package app.net;

import java.util.Hashtable;
import java.util.StringTokenizer;

import app.document.ViewerSettings;
import app.util.ViewerUtil;
import app.util.FragmentParams;

import valritor.logging.jiLogManager;

/**
 * Reference to an attachment nested in a parent document.
 * The reference is the parent url with the suffix #attach=x.y...,
 * each index selecting an attachment one level further down,
 * optionally followed by &pageNumber=n, eg:
 * <UUID>#attach=0.0
 * <UUID>#attach=3.2
 * <UUID>#attach=1.2.0.0
 * <UUID>#attach=3.2.1.1&pageNumber=3
 */
public class AttachmentRef
{

	private String baseUrl;
	/**
	 * One entry per dot-separated token, outermost attachment first; for #attach=3.2 this is [3,
	 * 2].
	 */
	private int[] attachmentIndexes;
	private boolean[] attachmentUsed;
	/**
	 * Cursor into attachmentIndexes; it runs from 0 up to the array length, where the walk is
	 * finished.
	 */
	private int currentIndex;
	private int pageNumber;

	private AttachmentRef (String url, int[] indexes, int page)
	{
		pageNumber = page;
		currentIndex = 0;
		attachmentIndexes = indexes;
		attachmentUsed = new boolean [attachmentIndexes.length];
		
		for (int i = 0; i < attachmentUsed.length; i++) {
			attachmentUsed [i] = false;
		}
		
		baseUrl = url;
	}
	
	public String getUrl() {
		return baseUrl;
	}

	public int currentAttachmentIndex() {
		
	  // Only valid while hasMoreAttachments is true; once the cursor reaches the end, the array
	  // access throws.
	  return attachmentIndexes [currentIndex];	
	  
	}
	
	public boolean hasMoreAttachments() {
		
		return currentIndex < attachmentIndexes.length;
		
	}
	
	public void advance() {
		
		if (currentIndex == attachmentIndexes.length) throw new IllegalStateException();
		currentIndex++;
		
	}
	
	/**
	 * Joins the indexes up to and including the cursor with dots; for [3, 2, 1] with the cursor at
	 * 1 the result is base#attach=3.2.
	 */
	public String buildAttachmentUrl() {
		
		StringBuffer referenceUrl = new StringBuffer (baseUrl+"#attach=");
		for (int i = 0; i <= currentIndex; i++) {
			
			if (i > 0) {
				
				if (i > 0) {
					
					referenceUrl.append (".");
					
				}
				
			}
			
			referenceUrl.append (attachmentIndexes [i]);
			
		}
		
		// The page is appended only at the innermost level: with page 3 and the cursor at 2 of [3,
		// 2, 1] this gives base#attach=3.2.1&pageNumber=3.
		if ((currentIndex == attachmentIndexes.length - 1) && (pageNumber != -1)) {
			
			referenceUrl.append ("&pageNumber=").append (pageNumber);

		}
		
		return referenceUrl.toString();
		
	}
	
	public static AttachmentRef parseAttachmentRef (String url, String logSource)
	{
		
		AttachmentRef ref = null;
		
		if (url.indexOf ('#') == -1) {
			
		  return ref;
		   
		}
		
	  Hashtable fragmentData = null;
		int pageNumber = -1;
		String attachmentData = null;
		
		try {
			
			fragmentData = FragmentParams.parseFragmentParams (url);

			attachmentData = (String) fragmentData.get ("pageNumber");

			if (attachmentData != null) {
				
					pageNumber = ViewerUtil.parseIntOrDefault (attachmentData, -1);
				
			}

			attachmentData = (String) fragmentData.get (ViewerSettings.attachmentParameterName.getDefaultValue());

			if (attachmentData != null) {
				
				StringTokenizer tokenizer = new StringTokenizer (attachmentData, ".");
				int indexesLength = tokenizer.countTokens ();
				int[] indexes = new int [indexesLength];
				
				indexesLength--;
				int index = 0;
				while (tokenizer.hasMoreTokens()) {
					
					String indexString = tokenizer.nextToken();
					// A non-numeric token throws NumberFormatException, caught below, so the
					// method then returns null instead of a partial reference.
					indexes [index++] = Integer.parseInt (indexString);
					
				}
				
				ref = new AttachmentRef (url.substring (0, url.indexOf ('#')), indexes, pageNumber);

			}

		}
		catch (NumberFormatException e) {
										
			jiLogManager.logText (logSource, "Invalid attachment reference:  " + attachmentData);
			
		}
		
		return ref;
		
	}
	
}
