/*
 * Keeps raw item specs for three toolbar groups (1, 2, 3) and turns each group into a layout table
 * and a CustomPageSource. It then hands each group's defaults, plus that table, to
 * ToolbarSpecParser to build ToolbarItems. Calls must come in order: addItem queues spec strings,
 * loadLayouts parses every group and stores layouts, groups and labels, and then buildItems,
 * getItems, getGroup and getLabels read the stored results. The label vectors are shared by all
 * three groups, so their indices run on across main, page and annot items in that order. reset
 * empties and drops all of this state.
 */
package app.document;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import app.graphic.ToolbarItem;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Collects configured item specs for three groups (1 main, 2 page, 3 annot) and turns each group
 * into a layout table and a PageSource, and (getItems) into the entries of a menu. Group numbers
 * outside 1 to 3 are ignored or return null.
 */
public class ToolbarLayout implements MenuSource {
	//layouts built from the configured items
	private String[][] mainLayout   = null; //indicates order and order in which buttons should be shown in toolbar
	/**
	 * Each of these three tables stays null until loadLayouts builds it, and is null again
	 * whenever the group had no items or any of its items was rejected.
	 */
	private String[][] pageLayout   = null; //indicates order and order in which buttons should be shown in pagebar
	private String[][] annotLayout  = null; //indicates order and order in which buttons should be shown in annotbar
	
	//default layout items
	private static String[][] defaultMainItems = { 
		{"22", "19"}, 
		{"20", "17"}, 
	    {"link", "0, 1, 55, 0, 1, 0, 1, 1245, 1245, 1, 0", "0, 0"},
       	{"spacer", "0, 0, 0,  0, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
	    {"annedit", "0, 1, 39,  0, 1, 1, 1, 431, 432, 0, 1", "0, 1"},
       	{"spacer", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
       	{"firstd", "0, 1, 43,  1, 0, 1, 1, 98, 98, 1, 1", "0, 1"},
	    {"prevd", "0, 1, 38,  1, 0, 1, 1, 97, 97, 1, 1", "0, 1"},
	    {"nextd", "0, 1, 37,  1, 0, 1, 1, 96, 96, 1, 1", "0, 1"},
	    {"lastd", "0, 1, 42,  1, 0, 1, 1, 99, 99, 1, 1", "0, 1"},
		{"spacer", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
        {"saverotation", "0, 1, 58, 0, 0, 1, 1, 1521, 1521, 1, 0", "0, 1"},
        {"open", "0, 1, 0,  1, 0, 1, 1, 101, 101, 1, 0", "0, 1"},
        {"close", "0, 1, 1,  1, 0, 0, 1, 102, 102, 0, 0", "0, 1"},
       	{"save", "0, 1, 2,  1, 0, 0, 1, 104, 104, 1, 0", "0, 1"},
        {"saveattachments", "0, 1, 56, 0, 0, 0, 1, 1310, 1310, 1, 0", "0, 1"},
        {"viewinnativeapp", "0, 1, 57, 0, 0, 0, 1, 1375, 1375, 1, 0", "0, 1"},
       	{"spacer", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
       	{"print", "0, 1, 3,  1, 0, 0, 1, 367, 367, 1, 0", "0, 1"},
       	{"spacer", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
        {"crop", "0, 1, 30, 0, 1, 0, 1, 107, 107, 0, 0", "0, 0"},
        {"undo", "0, 1, 31, 0, 0, 0, 1, 108, 108, 0, 1", "0, 0"},
   		{"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 0"},
       	{"zoomarea", "0, 1, 4,  1, 1, 0, 1, 106, 106, 0, 0", "0, 1"},
		{"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
       	{"zoomin", "0, 1, 5,  1, 0, 0, 1, 114, 114, 0, 0", "0, 1"},
       	{"zoomout", "0, 1, 6,  1, 0, 0, 1, 115, 115, 0, 0", "0, 1"},
        {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
		{"magnify", "0, 1, 7,  1, 1, 0, 1, 119, 120, 0, 0", "0, 1"},
		{"zoom100", "0, 1, 8,  1, 0, 0, 1, 121, 121, 0, 0", "0, 1"},
		{"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
        {"ftow", "0, 1, 9,  1, 1, 1, 1, 116, 116, 0, 0", "0, 1"},
        {"ftoh", "0, 1, 10, 1, 1, 1, 1, 117, 117, 0, 0", "0, 1"},
	    {"best", "0, 1, 11, 1, 1, 1, 1, 118, 118, 0, 0", "0, 1"},
	    {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
	    {"rotr", "0, 1, 12, 1, 0, 0, 1, 122, 122, 0, 0", "0, 1"},
	    {"rotl", "0, 1, 13, 1, 0, 0, 1, 123, 123, 0, 0", "0, 1"},
	    {"rotv", "0, 1, 40, 1, 0, 0, 1, 548, 548, 0, 0", "0, 1"},
        {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
	    {"fliph", "0, 1, 14, 0, 1, 0, 1, 124, 125, 0, 0", "0, 1"},
	    {"flipv", "0, 1, 15, 0, 1, 0, 1, 126, 127, 0, 0", "0, 1"},
        {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
		{"invert", "0, 1, 16, 1, 1, 1, 1, 128, 129, 0, 0", "0, 1"},
        {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
        {"adjustimage", "0, 1, 54, 0, 0, 0, 1, 1031, 1031, 0, 0", "0, 1"},
        {"spacersmall", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
	    {"help", "0, 1, 41,  1, 0, 1, 1, 553, 553, 1, 0", "0, 1"},
        {"springy", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
	    {"newwin", "0, 1, 17, 1, 1, 0, 1, 130, 130, 1, 0", "0, 0"}
	};

	/**
	 * Same row shape as defaultMainItems: two leading two-cell rows, then one three-cell row per
	 * item holding a name, a comma-separated spec and an attribute pair. These rows are passed
	 * unchanged to ToolbarSpecParser.
	 */
	private static String[][] defaultPageItems = { 
		{"22", "19"}, 
		{"20", "17"}, 
		{"page", "0, 1, 18, 1, 1, 0, 0, 136, 136, 0, 0", "0, 1"},
        {"thumbs", "0, 1, 19, 1, 1, 0, 1, 131, 131, 0, 0", "0, 0"},
        {"twopage", "0, 1, 20, 1, 1, 0, 1, 137, 137, 0, 0", "0, 0"},
        {"thumbsleft", "0, 1, 21, 1, 1, 0, 1, 132, 132, 0, 0", "0, 1"},
        {"thumbsbottom", "0, 1, 22, 1, 1, 0, 1, 133, 133, 0, 0", "0, 0"},
		{"thumbsright", "0, 1, 23, 1, 1, 0, 1, 134, 134, 0, 0", "0, 0"},
		{"thumbstop", "0, 1, 24, 1, 1, 0, 1, 135, 135, 0, 0", "0, 0"},		
		{"springy", "0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"},
		{"adjust", "0, 1, 32, 1, 1, 0, 1, 148, 148, 1, 0", "0, 0"},
        {"savemode", "0, 1, 59, 0, 1, 0, 0, 1697, 1697, 1, 0", "0, 0"},
        {"burnmode", "0, 1, 60, 0, 1, 0, 1, 1696, 1696, 1, 0", "0, 0"},		
        {"batchmode", "0, 1, 61, 0, 1, 0, 0, 1766, 1766, 1, 0", "0, 0"},
		{"fnmode", "0, 1, 36, 0, 0, 0, 1, 0, 0, 1, 0", "0, 0"}
	};
	
	/**
	 * Annotation specs carry a twelfth token, a name after the eleven numeric ones, which the main
	 * and page specs lack; the parser receives them as they are.
	 */
	private static String[][] defaultAnnotItems = {
		{"22", "19"},
		{"33", "17"},
		{"annrestore", "0, 3, 1,   1, 0, 0, 1, 448, 448, 0, 1, restore", "0, 0"},  
		{"annload", "0, 3, 29,  0, 0, 0, 1, 1767, 1767, 0, 1, burn", "0, 0"},  
		{"annburn", "0, 3, 27,  0, 0, 0, 1, 1063, 1063, 0, 1, burn", "0, 0"},  
		{"annsave", "0, 3, 19,  1, 0, 0, 1,433, 433, 0, 1, save", "0, 0"},
		{"spacersmall", "0, 0, 1,   1, 1, 0, 1, 0, 0, 0, 1", "0, 1"},
		{"anndelete", "0, 3, 28,  0, 0, 0, 1, 451, 451, 0, 1, delete", "0, 0"},
		{"annselect", "0, 3, 18,  1, 1, 0, 1, 449, 449, 0, 1, select", "0, 0"},
		{"annline", "0, 3, 12,  1, 1, 0, 1, 446, 446, 0, 1, LINE", "0, 0"},
		{"annarrow", "0, 3, 11,  1, 1, 0, 1, 445, 445, 0, 1, ARROW", "0, 0"},
		{"anntext", "0, 3, 7,   1, 1, 0, 1, 442, 442, 0, 1, TEXT", "0, 0"},
		{"anntext2", "0, 3, 20,  1, 1, 0, 1, 443, 443, 0, 1, SOLIDTEXT", "0, 0"},
		{"annnote", "0, 3, 6,   1, 1, 0, 1, 441, 441, 0, 1, NOTE", "0, 0"},
		{"annhighlight", "0, 3, 3,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHT", "0, 0"},
		{"annhyperlink", "0, 3, 21,  1, 1, 0, 1, 435, 435, 0, 1, HYPERLINK", "0, 0"},
		{"annhighlightpoly", "0, 3, 2,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHTPOLY", "0, 0"},
		{"annrectangle", "0, 3, 16,  1, 1, 0, 1, 439, 439, 0, 1, RECTANGLE", "0, 0"},
		{"annsquare", "0, 3, 24,   1, 1, 0, 1, 782, 782, 0, 1, SQUARE", "0, 0"},
		{"annredact", "0, 3, 4,   1, 1, 0, 1, 436, 436, 0, 1, REDACT", "0, 0"},
		{"annredactpoly", "0, 3, 9,   1, 1, 0, 1, 436, 436, 0, 1, REDACTPOLY", "0, 0"},
		{"annpoly", "0, 3, 5,   1, 1, 0, 1, 437, 437, 0, 1, POLY", "0, 0"},
		{"annpolyopen", "0, 3, 14,  1, 1, 0, 1, 438, 438, 0, 1, OPENPOLY", "0, 0"},
		{"annoval", "0, 3, 17,  1, 1, 0, 1, 440, 440, 0, 1, OVAL", "0, 0"},
		{"anncircle", "0, 3, 25,   1, 1, 0, 1, 783, 783, 0, 1, CIRCLE", "0, 0"},
		{"annfreehand", "0, 3, 13,  1, 1, 0, 1, 447, 447, 0, 1, FREEHAND", "0, 0"},
		{"annstamp", "0, 3, 8,   1, 1, 0, 1, 444, 444, 0, 1, STAMP", "0, 0"},
		{"annruler", "0, 3, 22,   1, 1, 0, 1, 780, 780, 0, 1, RULER", "0, 0"},
		{"annangle", "0, 3, 23,   1, 1, 0, 1, 781, 781, 0, 1, ANGLE", "0, 0"}
	};
	
	/**
	 * Each element is one raw comma-separated spec string added by addItem; it only takes effect
	 * on the next loadLayouts.
	 */
	private Vector mainItems    = new Vector(); //items to be shown in toolbar
	private Vector pageItems    = new Vector(); //items to be shown in pagebar
	private Vector annotItems   = new Vector(); //items to be shown in annotbar
	
	/**
	 * Normalized first token of every accepted spec across all three groups, in the order
	 * loadLayouts parses them; a spec's position here is the labelIndex written into its custom
	 * row and read back by getLabel.
	 */
	private Vector labels = new Vector();
	/**
	 * Normalized label (third token) of every accepted spec from all three groups, not only the
	 * main one; getItems looks up custom item menu text here.
	 */
	private Vector mainLabels = new Vector();
	/**
	 * Holds the normalized tooltip (fourth token) of every accepted spec from all three groups,
	 * filled through addCustomItem's locTips parameter.
	 */
	private Vector pageLabels = new Vector();
	
	/**
	 * Set by loadLayouts, null when the group had no queued items, and read through getGroup.
	 */
	PageSource mainGroup;
	PageSource pageGroup;
	PageSource annotGroup;
	
	public ToolbarLayout() {
	}

	/**
	 * Returns null for a group other than 1 to 3. The stored layout may be null, in which case the
	 * parser gets the defaults with a null table.
	 */
	ToolbarItem[] buildItems(int group, Dimension size,Dimension maxSize, Vector footer, String name){
		ToolbarItem[] items = null;
		
		switch (group) {
			case 1      : 
				items = ToolbarSpecParser.parseToolbarSpecs(defaultMainItems,  mainLayout,
		                size, maxSize, footer, name);
				break;
			case 2      :
				items = ToolbarSpecParser.parseToolbarSpecs(defaultPageItems,  pageLayout,
		                size, maxSize, footer, name);
				break;
			case 3			:
				items = ToolbarSpecParser.parseToolbarSpecs(defaultAnnotItems,  annotLayout,
		                size, maxSize, footer, name);
				break;
		}
		return items;
	}

	/**
	 * The group's items as the entries of a menu: every button a plain entry (level 0), labelled by
	 * the text of its help (a custom button by its label), and the spacers separators.
	 */
	public ToolbarItem[] getItems(int group) {
		// Passes null for size, maximum size, footer and name; only the parsed item data is used
		// here.
		ToolbarItem[] items = buildItems(group, null, null, null, null);
		// The null test in the loop condition covers unknown groups, for which the result stays
		// null.
		for (int i = 0; items != null && i < items.length; i++) {
			items[i].resourceId = 0;
			// For a custom item the menu text comes from mainLabels at its customId, so mainLabels
			// must still hold the labels from the last loadLayouts, or Vector.elementAt throws an
			// index error.
			items[i].menuText = items[i].custom ? (String) mainLabels.elementAt(items[i].customId) : items[i].helpRaised;
			items[i].separator = isSpacer(items[i]);
		}
		return items;
	}

	/** Whether the item is a gap between buttons (a springy item or a spacer), not a button. */
	static boolean isSpacer(ToolbarItem item) {
		// For example itemId "spacersmall" matches by prefix, and any item flagged springy counts
		// whatever its id.
		return item.springy || item.itemId.startsWith("spacer");
	}

	public void reset(){
		// Empties the label vectors before dropping them, so a caller still holding a vector from
		// getLabels sees it empty rather than stale.
		clearCaches();
		if ( mainItems   != null ) 	mainItems.clear();
		if ( pageItems   != null )	pageItems.clear();
		if ( annotItems   != null )	annotItems.clear();
		
		// After this nulling, loadLayouts leaves every layout and group null and getLabels returns
		// null; addItem must not be called afterwards, since the item vectors are gone.
		mainItems    = null;
		pageItems    = null;
		annotItems  = null;
		mainLayout   = null;
		pageLayout   = null;
		annotLayout  = null;
		labels       = null;
		mainLabels   = null;
		pageLabels   = null;
		mainGroup    = null;
		pageGroup    = null;
		annotGroup	= null;
	}
	
	/**
	 * Exceptions while clearing are logged and swallowed so that reset and loadLayouts carry on.
	 */
	private final void clearCaches() {
		try {
			if ( this.mainLabels != null ) 	this.mainLabels.clear();
			if ( this.pageLabels != null ) 	this.pageLabels.clear();
			if ( this.labels != null ) 	this.labels.clear();
		} catch ( Exception ex ) {
			jiLogManager.handleException(null, ex);
		}
	}
	
	public final void loadLayouts(){
		// Clearing first makes loadLayouts repeatable: without it a second call would append every
		// label again and shift all label indices.
		clearCaches();
		// Groups are built main, page, annot, and the shared label vectors fill in that order, so
		// annot labels follow the page ones.
		Object[] objs = buildGroup(mainItems, 1);
		if(objs.length == 2) {
			mainGroup = (PageSource) objs[0];
			mainLayout = (String[][]) objs[1];
		}

		objs = buildGroup(pageItems, 2);
		if(objs.length == 2) {
			pageGroup = (PageSource) objs[0];
			pageLayout = (String[][]) objs[1];
		}
		
		objs = buildGroup(annotItems, 3);
		if(objs.length == 2) {
			annotGroup = (PageSource) objs[0];
			annotLayout = (String[][]) objs[1];
		}
	}

    /**
     * Returns {pageSource, layout}; both are null when items is null or empty. The layout has one
     * more row than items, since row 0 is the header from fillDefaultHeader.
     */
    private Object[] buildGroup(Vector items, int group){
    	PageSource pageSource = null;
    	
    	try {			
			String[][] layout;
		    if(items != null) {
   		        int count = items.size();
				if(count > 0) {
					layout = new String[count + 1][3];
		            ArrayList indices = new ArrayList();
		            ArrayList titles = new ArrayList();

					int pCount = parseItems(
							mainLabels, pageLabels, 
							count, labels, layout, 
							items, indices, titles
					);
							
					// A rejected spec leaves its row with null cells, so the whole table is
					// dropped rather than handed on half-filled. Example: three specs where the
					// second has four tokens give pCount 2 and count 3, so layout becomes null.
					if(pCount != count) 
						layout = null;
						
					// Built even when the layout was dropped; it receives only the specs that had
					// a sixth token, as label indices and titles.
					pageSource = new CustomPageSource(
							indices,  
							titles,
							group
		            );
				} else {
					layout = null;
				}
			} else {
				layout = null;
			}
	    	return new Object[] {pageSource, layout};
    	}catch(Exception e) {
    		// On any exception the method returns null instead of the two-element array.
    		e.printStackTrace();
			return null;
		}
 	}

	//fill the header row of the layout
 	public void fillDefaultHeader(String defLocLayout[][]){
		// Row 0 matches the first row of each default table.
		defLocLayout[0][0] = "22";
		defLocLayout[0][1] = "19";
	}

	//add custom spec to the layout
	public void addCustomItem(Vector locLabels,
 							Vector locTips,
							String[][] locLayout, 
							int index, 
							int labelIndex, 
 							String updateVal, 
 							String locLabel, 
 							String toolTip, 
 							String vis) 
 	{
 		// locLabels and locTips grow by one element per accepted spec, in step with the labels
 		// vector filled by parseItems.
 		locLabels.addElement(ViewerUtil.normalize(locLabel));
  		locTips.addElement(ViewerUtil.normalize(toolTip));
 		
		//visibility flag, visible unless stated otherwise
		int vlb = 1;
		// A null vis keeps the item visible; a given one sets the flag to 1 or 0.
		if(vis!=null) {
			vlb =(ViewerUtil.parseBooleanOr(vis, false)?1:0);
		}
		
		// Row index + 1 skips the header row, so spec i of the group lands in row i + 1 whatever
		// other specs were rejected.
		locLayout[index + 1][0] = "custom";
		// Builds an 11-token spec. Example: labelIndex 5, index 2, updateVal "300", vis "false"
		// gives "5,2,0,0,0,0,1,300,300,0,0".
		locLayout[index + 1][1]     = "" + labelIndex;
		locLayout[index + 1][1]    += "," + index;
		locLayout[index + 1][1]    += ",0";
		locLayout[index + 1][1]    += "," + vlb;// visible (the parser's fourth token)
		locLayout[index + 1][1]    += ",0";
		
		// The same visibility flag goes into the sixth token as well.
		locLayout[index + 1][1]    += "," + vlb;
		locLayout[index + 1][1]    += ",1";
		// updateVal fills both the eighth and ninth tokens and is copied as given, including any
		// spaces it had in the source spec.
		locLayout[index + 1][1]    += "," + updateVal;
		locLayout[index + 1][1]    += "," + updateVal;
		locLayout[index + 1][1]    += ",0";
		locLayout[index + 1][1]    += ",0";
		//attributes string
		locLayout[index + 1][2] = "0, 1";
	}
	
	//parse the configured items; each item is name, update value, label, tooltip, visibility and an optional title
	public int parseItems(Vector mainLabels, Vector pageLabels,
		int num, Vector labels, String[][] layout, Vector items,
		List<Integer> indices, List<String> titles)	{
		
		String itemSpecs;
		String updateVal;
		int labelNo;
		String locLabel, toolTip, tableName;
		StringTokenizer tokenizer;
		String vis;
		// Counts accepted specs; the caller compares it with num to detect rejects.
		int count=0;			
        
		// The header is written even when num is 0.
		fillDefaultHeader(layout);
		if(num > 0)	{
			for (int i = 0; i < num; ++i) {
				itemSpecs = (String) items.elementAt(i);					
				// StringTokenizer skips empty fields, so "a,,b" yields two tokens, and it does not
				// trim, so spaces stay inside each token.
				tokenizer = new StringTokenizer(itemSpecs, ",");
                if (tokenizer   != null &&
                        ( tokenizer.countTokens() == 5||tokenizer.countTokens() == 6) ) {             
                    tableName = tokenizer.nextToken();
					updateVal=tokenizer.nextToken();
                    locLabel = tokenizer.nextToken();
                    toolTip = tokenizer.nextToken();
					vis=tokenizer.nextToken();
                    labels.addElement(ViewerUtil.normalize(tableName));
                    // labelNo is the index in the shared labels vector, so for the page group it
                    // continues after the main group's labels.
                    labelNo = labels.size() - 1;                     
                    //optional title of the item
					if(tokenizer.countTokens() == 1) {
						String mainPageLabel = tokenizer.nextToken();
						titles.add(ViewerUtil.normalize(mainPageLabel));
						indices.add(Integer.valueOf(labelNo));	
					}
					
					// Passes i, not count, so the row index follows the spec's position in items.
					addCustomItem (mainLabels, pageLabels, layout, i,   labelNo,   updateVal, locLabel, toolTip, vis);
						
					++count;
				}
			}
		}
        return count;
	}
	//utility functions
		
  	public void addItem(String label, int group) {
  		// Group numbers other than 1 to 3 are dropped without notice.
  		if(group== 1){
			mainItems.addElement(label);
		} else if(group== 2)
			pageItems.addElement(label);
		else if(group==3)
			annotItems.addElement(label);
	}
	
	public String getLabel(int i) {
		// Lower-cases the stored name; an index outside labels makes Vector.elementAt throw
		// ArrayIndexOutOfBoundsException.
		return ((String)labels.elementAt(i)).toLowerCase();
	}
	
	public Vector getLabels(int group) {
		// Group 3 has no vector of its own: its labels and tooltips are appended to the main and
		// page vectors, so it gets null here.
		switch(group) {
			case 1: 
				return mainLabels;
			case 2: 
				return pageLabels;
			default :
				return null;
		}
	}

	public PageSource getGroup(int group){
		if(group==1) return mainGroup;
		if(group==2) return pageGroup;
		if(group==3) return annotGroup;
		return null;
	}
}
