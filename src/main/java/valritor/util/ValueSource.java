package valritor.util;

/**
 * Marker for classes that provide values; StringSource narrows it to strings.
 */
public interface ValueSource
{
}
