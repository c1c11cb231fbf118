/*
 * A SortedStringList of decimal long values kept in ascending numeric order; poll takes the
 * smallest or returns null when empty.
 */
package app.util;

public 
class BoundedSortedList
extends SortedStringList
{
	//
	// Constructors.
	public BoundedSortedList(int boundedSize)
	{
		super(boundedSize);
	}


	@Override
	public void insertSorted(String newValue)
	{
		int j=0;
		// Every entry must parse as a long, or NumberFormatException is thrown. Equal values go
		// after existing ones: inserting 20 into [10, 20, 30] stops at index 2.
		long keyTime = Long.parseLong(newValue);
		long keyTest = 0;

		//
		// Find the position of the first key greater than the new value.
		for(j=0; j<list.size(); j++){
			keyTest = Long.parseLong(list.get(j).toString());
			if(keyTime < keyTest){
				break;
			}
		}

		list.insertAt(newValue, j);
	}

	@Override
	public String poll()
	{
		String firstItem = null;

		if(list.size() > 0){
			firstItem = list.get(0).toString();
			list.removeAt(0);
		}

		return firstItem;
	}



}
