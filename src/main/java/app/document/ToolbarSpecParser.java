package app.document;

import java.awt.Dimension;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import app.graphic.ToolbarItem;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;

/**
 * Row 0 of toolbarspec is the button size and row 1 the image size; every later row is one item.
 * In docroundtripinfo, row 0 is skipped and rows 1 onward become the first items. For example, 7
 * spec rows and 3 round-trip rows give 5 + 2 = 7 items, with the round-trip items at index 0 and
 * 1.
 */
public final class ToolbarSpecParser {
	/*
	 * Builds the toolbar items from a toolbar spec and an optional round trip spec.
	 */
	public static final ToolbarItem[] parseToolbarSpecs(
			String[][] toolbarspec, String[][] docroundtripinfo,
			Dimension docbuttonsize, Dimension documgsize,
			Vector disabledcommands, String clientId) {

		ToolbarItem[] tbitems = null;

		int rowskipper = 2;// skip size of button and size of imgs
		int lim = toolbarspec.length - rowskipper;
		int limsplits = 0;
		int i;

		try {

			// add in splitter rows to the row count
			if (docroundtripinfo != null) {
				// The Math.max keeps an empty round-trip array from giving a negative count.
				limsplits = Math.max(docroundtripinfo.length - 1, 0);
			}
			tbitems = new ToolbarItem[lim + limsplits];

			// We require that the first row be sent as the toolbar button width.
			// Same for the image size width.
			if (docbuttonsize != null) {
				// The caller's Dimension objects are written in place. Unparsable sizes become 0.
				docbuttonsize.width = ViewerUtil.parseInt(toolbarspec[0][0], 0);
				docbuttonsize.height = ViewerUtil.parseInt(toolbarspec[0][1], 0);
			}
			if (documgsize != null) {
				documgsize.width = ViewerUtil.parseInt(toolbarspec[1][0], 0);
				documgsize.height = ViewerUtil.parseInt(toolbarspec[1][1], 0);
			}

			if (docroundtripinfo != null) {
				for (i = 0; i < limsplits; i++) {

					tbitems[i] = parseToolbarItem(docroundtripinfo, i, 1,
							disabledcommands, clientId);

				}
			}

			for (i = 0; i < lim; i++) {
				tbitems[i + limsplits] = parseToolbarItem(toolbarspec, i,
						rowskipper, disabledcommands, clientId);
			}

		} catch (Exception ex) {
			// On failure the array returned may be partly filled. It is null if the failure came
			// before allocation, for example with fewer than 2 spec rows.
			ex.printStackTrace();
		}

		return tbitems;
	}

	/**
	 * build a ToolbarItem from a series of rows in a spec.
	 * 
	 * @param spec
	 *            : specification array
	 * @param i
	 *            : index within array to change.
	 * @param rowskipper
	 *            : size of the header for the spec.
	 */
	public static final ToolbarItem parseToolbarItem(String[][] spec, int i,
			int rowskipper, Vector disabledCommands, String clientId) {

		int j = 0;
		ToolbarItem tbitem = null;

		StringTokenizer stoker = null; // used to further parse a command

		String sval = null; // general storage of a potentially string

		try {

			tbitem = new ToolbarItem();

			// make sure we have a sensible command
			tbitem.itemId = spec[i + rowskipper][j];
			// Column 0 is the command, lowercased. Its prefix sets springy, custom or disabled.
			if (tbitem.itemId != null) {
				tbitem.itemId = tbitem.itemId.toLowerCase(Locale.ENGLISH);
				if (tbitem.itemId.startsWith("springy"))
					tbitem.springy = true;
				if (tbitem.itemId.startsWith("custom"))
					tbitem.custom = true;
				if (tbitem.itemId.startsWith("disabled"))
					tbitem.alwaysDisabled = true;
				// the second column holds the comma separated attributes of
				// the command.
				stoker = new StringTokenizer(spec[i + rowskipper][j + 1],
						",");

				// sanity check is stoker is empty
				if (stoker != null && stoker.countTokens() > 0) {

					tbitem.customId = ViewerUtil.parseInt(stoker.nextToken(), 1); // short
																		// cmd
																		// indx
					if (tbitem.custom == true) {// this way we can support multiple
											// custom commands.
						tbitem.itemId = tbitem.itemId + ""
								+ tbitem.customId;
						tbitem.itemId = tbitem.itemId
								.toLowerCase(Locale.ENGLISH);
					} // end if custom command
					tbitem.resourceIndex = ViewerUtil.parseInt(stoker.nextToken(), 1); // long
																		// cmd
																		// indx
					tbitem.resourceId = ViewerUtil.parseInt(stoker.nextToken(), 1); // group
																		// id

					tbitem.setVisible(ViewerUtil.parseInt(stoker.nextToken(), 0) == 0
							? false
							: true); // visible

					// enable command
					tbitem.defaultState = ViewerUtil.parseInt(stoker.nextToken(), 0) != 0;
					// enable in one-page mode, default False
					tbitem.requiresFileAccess = ViewerUtil.parseInt(stoker.nextToken(), 0) != 0;

					// button style: 2 if set, else 1
					int bd = ViewerUtil.parseInt(stoker.nextToken(), 0);
					if (bd != 0) {
						tbitem.initState = 2;
					} else {
						tbitem.initState = 1;
					}

					// help text for button (special case '-' means prepend
					// "help" to command name
					sval = ViewerUtil.decodeToken(stoker.nextToken()); // help
																// text
																// for
																// button
					if (sval.equals("-")) {
						// "-" gives "help" plus the command, e.g. "helpprint".
						tbitem.helpRaised = "help" + tbitem.itemId;// default
					} else {
						tbitem.helpRaised = sval;
					}

					// help text for status (special case '-' means no text)
					sval = ViewerUtil.decodeToken(stoker.nextToken()); // help
																// text
																// for
																// status
																// area
					if (!sval.equals("-")) {
						tbitem.helpInset = sval;
					}

					tbitem.toggle = ViewerUtil.parseInt(stoker.nextToken(), 0) != 0;

					tbitem.separateEnable = ViewerUtil.parseInt(stoker.nextToken(), 0) != 0;

					try {
						if (stoker.hasMoreTokens())
							tbitem.friendlyName = ViewerUtil.decodeToken(stoker.nextToken());
					} catch (Exception ex) {
						jiLogManager.handleException(clientId, ex);
					}

					// override default /disabled features from server!
					if (disabledCommands != null
							&& tbitem.friendlyName != null
							&& disabledCommands.contains(tbitem.friendlyName
									.toLowerCase(Locale.ENGLISH))) {
						tbitem.setVisible(false);
					}

				} // end if there are command tokens

			} // end if valid command

		} catch (Exception ex) {
			jiLogManager.handleException(clientId, ex);

		}

		return tbitem;
	}

}
