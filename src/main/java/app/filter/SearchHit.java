package app.filter;

import java.awt.Rectangle;

/**
 * A block of text found on a page: its bounds, the words it holds and the text just before and
 * after it.
 */
public class SearchHit {

	private Rectangle bounds;
	private String keywords;
	private String prefix;
	private String suffix;

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
