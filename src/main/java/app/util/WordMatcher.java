/*
 * Tests whether text equals any one of its words, ignoring case; SAVABLE accepts both spellings.
 * Text that TextUtil.isEmpty reports as empty never matches.
 */
package app.util;

import valritor.util.TextUtil;

public class WordMatcher
{
    public static final WordMatcher SAVABLE = new WordMatcher(new String [] { "savable", "saveable" });
    public static final WordMatcher BURNABLE = new WordMatcher("burnable");
    public static final WordMatcher BURN = new WordMatcher("burn");

    private String [] words;

    public WordMatcher(String [] words) { this.words = words; }
    public WordMatcher(String text) { this (new String [] { text }); }

    public boolean matches(String text)
    {
	if (TextUtil.isEmpty(text))
	    return false;

	// Whole-word comparison only, so "burnable" does not match BURN.
	for (String word : words) {
	    if (word.equalsIgnoreCase(text))
		return true;
	}

	return false;
    }
}
