/*
 * Declares the get and set calls for viewer preferences: window and display geometry, colours,
 * icon metrics, text, named and lettered flags and counts, and office and spreadsheet options.
 * Implementations such as PreferenceStore decide where values live. The documented getters below
 * return dflt when unset, and most of the others take the same kind of parameter.
 */
package app.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public interface ViewerSettings {

	/**
	 * PreferenceStore implements reset, save and clear as no-ops, so callers cannot count on them
	 * to persist or discard values.
	 */
	void reset();
	void save();

	void clear();

	/** Reads the stored values again. */
	void load();

	/**
	 * Named flags are addressed by a string, unlike the lettered accessors below.
	 */
	void setNamedFlag(String flagName, boolean value);
	boolean isNamedFlag(String flagName, boolean dflt);

	void setBounds(Rectangle rect); 

	Rectangle getBounds();

	void setWindowBounds(Rectangle rect); 

	Rectangle getWindowBounds(); 
	
	void setLeft(int value);
	
	int getLeft(int dflt);
	
	void setTop(int value);
	
	int getTop(int dflt);
	
	void setRight(int value); 
	
	int getRight(int dflt);
	
	void setOrigin(Point point); 
	Point getOrigin(Point dflt);

	/**
	 * setFlagA is write-only in this interface.
	 */
	void setFlagA(boolean flag); 
	
	void setCountA(int value);
	int getCountA(int dflt);

	void setCountB(int value); 
	int getCountB(int dflt); 

	void setFlagB(boolean flag);
	boolean isFlagB(boolean dflt);
	
	void setFlagC(boolean flag);
	
	boolean isFlagC(boolean dflt);
	
	void setFlagD(boolean flag);
	boolean isFlagD(boolean dflt);
	

	void setFlagE(boolean flag);
	boolean isFlagE(boolean dflt); 

	void setCountC(int value);
	int getCountC(int dflt); 

	void setFlagF(boolean value);
	boolean isFlagF(boolean dflt);

	void setCountD(int value);
	int getCountD(int dflt);

	void setCountE(int value); 
	int getCountE(int dflt);

	void setFlagG(boolean flag);
	boolean isFlagG(boolean dflt);

	/**
	 * getCountF, isFlagH, isFlagI, isFlagJ, getCountH, getCountI, isFlagK, isFlagL and isFlagM
	 * take no dflt, so each implementation chooses the value for an unset entry.
	 */
	int getCountF(); 
	void setCountF(int value);
	/**
	 * getCountG and getCountI are read-only here.
	 */
	int getCountG(int dflt);
	boolean isFlagH(); 
	void setFlagH(boolean flag);
	
	boolean isFlagI(); 
	void setFlagI(boolean flag);
	
	boolean isFlagJ();
	
	int getCountH(); 
	void setCountH(int value);
	
	int getCountI(); 
	
	void setFlagJ(boolean flag);
	boolean isFlagK();
	void setFlagK(boolean flag);
	void setFlagL(boolean flag);
	boolean isFlagL();
	
	void setFlagM(boolean flag);
	boolean isFlagM();

	void setDisplaySize(Dimension size);
	Dimension getDisplaySize(Dimension dflt);
	
	void setMinimumSize(Dimension size); 
	Dimension getMinimumSize(Dimension dflt);
	
	void setForeground(Color color);
	Color getForeground(Color dflt);
	
	void setBackground(Color color);
	Color getBackground(Color dflt);

	void setIconWidth(int value);
	int getIconWidth(int dflt);
	
	void setIconHeight(int value);
	int getIconHeight(int dflt);
	
	void setIconSpacing(int value);
	int getIconSpacing(int dflt);
	
	void setFlagN(boolean flag);
	boolean isFlagN(boolean dflt);

	void setFlagO(boolean flag);
	boolean isFlagO(boolean dflt);

	void setFlagP(boolean flag);
	boolean isFlagP(boolean dflt);
	
	void setFlagQ(boolean flag);
	boolean isFlagQ(boolean dflt); 
	
	void setFlagR(boolean flag); 
	boolean isFlagR(boolean dflt); 

	void setFlagS(boolean flag); 
	boolean isFlagS(boolean dflt);  

	void setFlagT(boolean flag); 
	boolean isFlagT(boolean dflt); 
	
	void setFlagU(boolean flag); 
	boolean isFlagU(boolean dflt); 
	void setFlagV(boolean flag); 
	boolean isFlagV(boolean dflt); 
	/**
	 * isFlagW and isFlagX have no single-flag setter in this interface.
	 */
	void setFlagPair(boolean flag1, boolean flag2);
	boolean isFlagW(boolean dflt);
	boolean isFlagX(boolean dflt);
	
	String getText(); 
	void setText(String text);
	
	boolean isFlagY(boolean dflt);
	void setFlagY(boolean flag);
	
	boolean isFlagZ(boolean dflt);
	void setFlagZ(boolean flag);
	
	/**
	 * The Aa to Aj getters and setters are declared interleaved and out of step, so match pairs by
	 * name rather than by position; isFlagAj is read-only.
	 */
	boolean isFlagAa(boolean dflt);
	boolean isFlagAb(boolean dflt);
	
	void setFlagAa(boolean flag);
	boolean isFlagAc(boolean dflt);
	
	void setFlagAb(boolean flag);
	boolean isFlagAd(boolean dflt);
	
	void setFlagAc(boolean flag);
	boolean isFlagAe(boolean dflt);
	
	void setFlagAd(boolean flag);
	boolean isFlagAf(boolean deflt);
	
	void setFlagAe(boolean flag);
	boolean isFlagAg(boolean dflt);
	
	void setFlagAf(boolean flag);
	boolean isFlagAh(boolean dflt);
	
	void setFlagAg(boolean flag);
	boolean isFlagAi(boolean dflt);
	
	void setFlagAh(boolean flag);
	boolean isFlagAj(final boolean dflt);
	
	void setFlagAi(boolean flag);

	/** The office filter's smoothing preference (dflt when unset). */
	boolean getBooleanSetting(boolean dflt);
	void setBooleanSetting(boolean value);

	/** The office filter's resolution preference, in dpi (dflt when unset). */
	int getIntSetting(int dflt);
	void setIntSetting(int value);

	/** A named flag; false when unset. */
	boolean isFlagSet(String flagName);

	/** A named number; unset gives the built-in default of the name (0 for an unknown name). */
	long getLong(String key);

	/** The memory limit (bytes) of a rendered page; 0 when unset. */
	long getMemoryLimit();

	/** The spreadsheet view preferences: sheet mode, hidden cells, grid lines, recalculation. */
	boolean isSheetModeDefault();
	/**
	 * setForceRecalcOption is write-only here.
	 */
	void setSheetModeDefault(boolean value);
	boolean isHiddenCellsDefault();
	void setHiddenCellsDefault(boolean value);
	boolean getShowGridlinesOption();
	void setShowGridlinesOption(boolean value);
	void setForceRecalcOption(boolean value);
}
