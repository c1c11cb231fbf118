package valritor.util;

//
// Interface for classes providing string values.
//
public interface StringSource extends ValueSource {
	/**
	 * Narrows the value source contract to strings; each element the iterator yields is one string
	 * value.
	 */
	public java.util.Iterator<String> values();
}
