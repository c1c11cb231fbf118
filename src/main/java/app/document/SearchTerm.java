package app.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.filter.search.SearchNode;

/**
 * Defines a search term and is used by the application to handle data passed
 * from the search dialog.
 */

public class SearchTerm implements SearchNode, Serializable {
  
  private String text;
  private boolean caseSensitive;
  private boolean wholeWord;
  private boolean encodeOnWire;
  private boolean multiple;

  /**
   * Constructs search term.
   *
   * @param searchTerm search term string
   */
  public SearchTerm(final String searchTerm) {
    this.text = searchTerm;
  }

  /**
   * Handles breakdown, where a search term is encapsulated in quotes.
   *
   * @return matching terms
   */
  @Override
  public final String[] getKeywords() {
    // Null text yields null, while empty or all-space text yields an empty array.
    if (text == null) {
      return null;
    }

    final int IDLE_STATE = 0;
    final int QUOTED_STRING_STATE = 1;
    final int UNQUOTED_STRING_STATE = 2;

    int state = IDLE_STATE;
    int tokenPosition = 0;

    List tokenList = new ArrayList();

    char prevToken = '\0', activeToken;

    // Only the space character separates words, e.g. foo "bar baz" qux gives foo, bar baz and qux.
    for (int i = 0; i < text.length(); i++) {
      activeToken = text.charAt(i);

      switch (state) {
        case IDLE_STATE:
          if (activeToken == '"') {
            state = QUOTED_STRING_STATE;
            tokenPosition = i + 1;
          } else if (activeToken == ' ') {
            // whitespace - do nothing
          } else {
            state = UNQUOTED_STRING_STATE;
            tokenPosition = i;
          }

          break;
          case QUOTED_STRING_STATE:
            // A quote right after a backslash does not close the term, and escaped quotes are
            // unescaped, so "a \"b\"" gives a "b".
            if (activeToken == '"' && prevToken != '\\') {
              state = IDLE_STATE;

              if (tokenPosition < text.length()) {
                tokenList.add(text.substring(tokenPosition, i).replaceAll(
                    "\\\\\"", "\""));
              }
            }

            break;
          case UNQUOTED_STRING_STATE:
            // A quote inside an unquoted word stays part of that word.
            if (activeToken == ' ') {
              state = IDLE_STATE;
              tokenList.add(text.substring(tokenPosition, i).replaceAll(
                  "\\\\\"", "\""));
            }

          default:
      }

      prevToken = activeToken;
    }

    // An unclosed quote or a last word with no trailing space runs to the end of the text.
    if (state == QUOTED_STRING_STATE || state == UNQUOTED_STRING_STATE) {
      tokenList.add(text.substring(tokenPosition).replaceAll("\\\\\"", "\""));
    }

    return (String[]) tokenList.toArray(new String[0]);
    
  }

  /**
   * Set to true if to match case-sensitive search.
   * @param flag flag set if to match case in search
   */
  public final void setCaseSensitive(final boolean flag) {
    this.caseSensitive = flag;
  }

  /**
   * Set to true if to search for whole words.
   * @param flag flag set if to match whole words
   */
  public final void setWholeWord(final boolean flag) {
    this.wholeWord = flag;
  }

  /**
   * Set to true if the term is to be encoded on the wire.
   * @param flag encode on wire flag
   */
  public final void setEncodeOnWire(final boolean flag) {
    this.encodeOnWire = flag;
  }

  /** From SearchNode, returns encode on wire option. */
  @Override
  public final boolean isLeaf() {
    return encodeOnWire;
  }

  /** From SearchNode, returns text label. */
  @Override
  public final String getLabel() {
    return text;
  }

  /** From SearchNode, returns case sensitive flag. */
  @Override
  public final boolean isExpanded() {
    return caseSensitive;
  }

  /** From SearchNode, returns whole word flag. */
  @Override
  public final boolean isSelected() {
    return wholeWord;
  }

  /** From SearchNode, returns multiple flag. */
  @Override
  public final boolean isVisible() {
    return multiple;
  }

  /**
   * Set to true if to search for multiple words.
   * @param flag multiple words flag
   */
  public final void setMultiple(final boolean flag) {
    this.multiple = flag;
  }

  /**
   * Search contains any text.
   * @return true if there's text
   */
  public final boolean hasText() {
    if (text == null) {
      return false;
    }

    return text.length() > 0;
  }

  /** From SearchNode, returns a copy of this term. */
  @Override
  public SearchNode getParent() {
    // The copy carries all four flags, encodeOnWire included.
    SearchTerm parent = new SearchTerm(text);
    parent.setCaseSensitive(caseSensitive);
    parent.setWholeWord(wholeWord);
    parent.setMultiple(multiple);
    parent.encodeOnWire = encodeOnWire;    
    
    return parent;    
  }

  @Override
  public boolean equals(Object o) {
    // Any SearchNode with the same label and the same three flags is equal; encodeOnWire is not
    // compared.
    if (!(o instanceof SearchNode))
      return false;
    SearchNode term = (SearchNode) o;
    if (text == null ? term.getLabel() != null : !text.equals(term.getLabel()))
      return false;
    if (caseSensitive != term.isExpanded())
      return false;
    if (multiple != term.isVisible())
      return false;
    if (wholeWord != term.isSelected())
      return false;
    
    return true;
  }

  @Override
  public int hashCode() {
    int result = text == null ? 0 : text.hashCode();
    result = 31 * result + (caseSensitive ? 1 : 0);
    result = 31 * result + (multiple ? 1 : 0);
    result = 31 * result + (wholeWord ? 1 : 0);
    return result;
  }
  
  @Override
  public String toString() {
    return text + ": caseSensitive=" + caseSensitive + ": wholeWord=" + wholeWord + ": encodeOnWire=" + encodeOnWire + 
        ": multiple=" + multiple;
  }
}
