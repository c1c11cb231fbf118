/*
 * Holds one named data item with an optional display label and translation details, and offers
 * read-only views of it, including boolean and int conversion.
 */
package app.util;

public class LabelledData {

	private String dataName;
	private String dataItem;
	private String translationKey;
    private String labelText;    
    private int translationIndex;
    private int translationCode;
    
	/**
	 * Builds an entry with no translation: index and code -1 and key null.
	 */
	public static LabelledData create( String dataName, String dataItem, String labelText ) {
        return new LabelledData(dataName, dataItem, -1, -1, null, labelText);
    }

    public LabelledData( String dataName, String dataItem, int translationIndex, int translationCode, String translationKey, String labelText ) {
		this.dataName = dataName;
		this.dataItem = dataItem;
        this.translationIndex = translationIndex;
        this.translationCode = translationCode;
        this.labelText = labelText;
        this.translationKey = translationKey;
	}

	public String getDataName() {
		return dataName;
    }

    /**
     * -1 is the absent marker, as set by create.
     */
    public boolean hasTranslationCode() {
        return ( translationCode != -1 );
    }
    
    /**
     * Returns the translation code; -1 indicates not present.
     */
    public int getTranslationCode() {
        return translationCode;
    }

    public int getTranslationIndex() {
        return translationIndex;
    }

    public String getTranslationKey() {
        return translationKey;
    }

	public String getDataItem() {
		return dataItem;
    }
    
    /**
     * Falls back to the raw data item when no label was given.
     */
    public String getLabelText() {
        if ( labelText == null ) {
            return dataItem;
        }
        return labelText;
    }    
	
	/**
	 * Evaluates boolean value of string corresponding value.
	 */
	public boolean isTrue() {
		// Exact, case-sensitive match: "TRUE" or a null item gives false.
		return "true".equals( dataItem );		
	}

	/**
	 * Converts data item string to int.
	 */
	public int getDataItemAsInt() {
		// Returns -1 when dataItem is null or not a decimal integer, after printing the stack
		// trace, so a stored "-1" cannot be told from a failure.
		int index = -1;
		try {
			index = Integer.parseInt( dataItem ); 
		} catch ( NumberFormatException nfe )	{
            nfe.printStackTrace();
		}
		return index;
	}
	
	@Override
	public String toString()
	{
		return "jiLabelledData [dataName=" + dataName + ", dataItem=" + dataItem
				+ ", translationCode=" + translationCode + ", translationKey="
				+ translationKey + ", labelText=" + labelText + "]";
	}

	public String toShortString()
	{
		return "[dataName=" + dataName + ", dataItem=" + dataItem + "]";
	}


}
