/*
 * Two sharpness constants whose level starts at 1 and can be changed globally.
 */
package app.util;

public enum Sharpness {
	
	SHARP (1),
	SHARPER (1);
	
	private int level;

	Sharpness(int level) {
		this.level = level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

}
