/*
 * Static helpers for comparing, printing, converting and concatenating arrays.
 */
package app.util;

public 
class ArrayUtils
{
	/**
	 * Two null arrays are equal and one null is not. Otherwise the lengths must match, and
	 * elements are compared pairwise, with null equal only to null, stopping at the first
	 * mismatch. Different lengths leave equal false.
	 */
	public static boolean arraysEqual(Object[] a1, Object[] a2)
	{
		boolean equal = false;

		if(a1 == null && a2 == null){
			equal = true;
		}
		else if(a1 == null || a2 == null){
			equal = false;
		}
		else if(a1.length == a2.length){
			equal = true;
			for(int j=0; j<a1.length; j++){
				if(a1[j] == null){
					equal = (a2[j] == null);
				}
				else if(a2[j] == null){
					equal = false;
				}
				else{
					equal = a1[j].equals(a2[j]);
				}
				if(!equal){
					break;
				}
			}
		}

		return equal;
	}


    /**
     * Formats as [a, b, null] through String.valueOf on each element; a null array gives null and
     * an empty one gives [].
     */
    public static final String arrayToString(Object[] valueArray)
    {
        if(valueArray == null){
            return null;
        }
        StringBuffer buf = new StringBuffer("[");
        for(int j=0; j<valueArray.length; j++){
            if(j > 0){ buf.append(", "); }
            buf.append(valueArray[j]);
        }
        buf.append("]");
        return buf.toString();
    }


    public static Object toStringArray(Object[] args)
    {
		String[] stringArray = new String[args.length];
		for(int j=0; j<args.length; j++){
			if(args[j] == null){
				stringArray[j] = null;
			}
			else{
				stringArray[j] = args[j].toString();
			}
		}
		return stringArray;
	}


	/**
	 * Example: [a] with name n and value v gives a new array [a, n, v]; the input array is not
	 * modified.
	 */
	public static String[] appendPair(String[] args, String name, String value)
	{
		String[] pair = new String[2];
		pair[0] = name;
		pair[1] = value;
		return concatArrays(args, pair);
	}


	public static String[] concatArrays(String[] a1, String[] a2)
	{
		String[] merged = new String[a1.length + a2.length];
		System.arraycopy(a1, 0, merged, 0, a1.length);
		System.arraycopy(a2, 0, merged, a1.length, a2.length);
		return merged;
	}


}
