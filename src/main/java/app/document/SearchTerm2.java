/*
 * Extends a search term with an integer value and with marked and searching flags. The value is
 * part of equality, so two terms with equal superclass state but values 3 and 4 are unequal.
 * getParent returns a new copy, not a stored parent.
 */
package app.document;

import app.filter.search.SearchNode;

public class SearchTerm2 extends SearchTerm {
    private int value;
    private boolean searching;
    boolean marked = false;

	public SearchTerm2(String text, int value) {
		super(text);
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

    public void setValue(int newValue)
    {
        value = newValue;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean flag) {
        marked = flag;
    }

    /** Marks the term as being searched for on the server. */
    public void setSearching(boolean flag) {
        searching = flag;
    }

	@Override
	public boolean equals(  Object param )
	{
		if ( param == null )
			return false;

		if ( !(param instanceof SearchTerm2) )
			return false;

		if ( !super.equals( param ) )
			return false;

		SearchTerm2 match = (SearchTerm2)param;

        if (value != match.value) {
            return false;
        }

        return true;
	}

	@Override
	public SearchNode getParent()
	{
        // The copy takes the label and the value, and carries four superclass flags across by
        // pairing each getter with a setter, so changing the copy leaves this term untouched.
        SearchTerm2 duplicate = new SearchTerm2( this.getLabel(), this.value);
        duplicate.setCaseSensitive( this.isExpanded() );
        duplicate.setWholeWord( this.isSelected() );
        duplicate.setMultiple( this.isVisible() );
        duplicate.setEncodeOnWire( this.isLeaf() );

		return duplicate;
	}

    @Override
    public String toString() {
        return super.toString() + ": " + value;
    }

}
