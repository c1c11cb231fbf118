package app.filter;

/**
  * A marker interface for filters.
  */
public interface FilterMarker
{
}
