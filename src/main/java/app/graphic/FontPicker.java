/*
 * Wraps a modal font dialog: chooseFont logs the incoming font, list item and source when enabled,
 * then opens the dialog. Afterwards it copies the chosen font and the dialog's outcome flags,
 * source and index into fields. Read the getters after chooseFont returns.
 */
package app.graphic;

import java.awt.Font;
import java.awt.Rectangle;

import valritor.logging.jiLogManager;

public class FontPicker
{
	static Font[] fontCache = null;
	boolean okPressed = false;
	boolean previewed = false;
	String fontSource = null;
	boolean fontFromList = false;
	int fontIndex;

	/**
	 * Shows a modal font dialog and returns the chosen font, or null if an error occurred.
	 * The dialog's other results are available through the getters afterwards.
	 */
	public font.FontSpec chooseFont(app.image.ImageViewer parent, String logWindowName, Font f, String gw, font.FontSpec fl, Rectangle tr, String fontSource, double d, boolean b)
	{
		try
		{
			Object[] fontDesc = null;
			// The flag b controls all logging, both before and after the dialog.
			if (b)
			{
				if (f != null)
					jiLogManager.logText(logWindowName, "Font in: " + f.toString());
				if (fl != null)
					jiLogManager.logText(logWindowName, "Fontlist item: " + fl);
				jiLogManager.logText(logWindowName, "Font source in: " + fontSource);
			}
			FontDialog fontDlg = new FontDialog(ui.awt.ComponentUtils.getContainingFrame(parent), logWindowName, f, fl, tr, parent, fontSource, d, b);
			// Because the dialog is modal, this call blocks until it closes, so the reads below
			// see the final choices.
			fontDlg.setVisible(true);
			font.FontSpec newText =null;
			newText = fontDlg.getChosenFont();
			okPressed = fontDlg.isOkPressed();
			// The parameter fontSource shadows the field, so the explicit this stores the dialog's
			// source rather than the incoming one.
			this.fontSource = fontDlg.getFontSource();
			fontFromList = fontDlg.isFontFromList();
			fontIndex = fontDlg.getFontIndex();
			if (b)
			{
				jiLogManager.logText(logWindowName, "Chosen font source: " + this.fontSource);				
				if (newText != null)
					jiLogManager.logText(logWindowName, "Chosen font: " + newText.toString());
			}
			previewed = fontDlg.isPreviewed();
			fontDesc = null;
			return newText;
		} catch (Exception e)
		{
			// Any exception is printed and returns null; fields assigned before it keep their new
			// values.
			e.printStackTrace();
			return null;
		}
	}

	public boolean isFontFromList()
	{
		return fontFromList;
	}

	public boolean isOkPressed()
	{
		return okPressed;
	}

	public boolean isPreviewed()
	{
		return previewed;
	}

	public String getFontSource()
	{
		return fontSource;
	}

	public int getFontIndex()
	{
		return fontIndex;
	}
}
