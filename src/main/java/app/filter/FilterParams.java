package app.filter;

import java.util.Map;

/**
  * Provide access to function parameters for a filter implementation.
  */
public interface FilterParams
{
    /**
      * Get the current parameters for the filter implementation.
      * @return A map of name:value pairs.
      */
    Map<String,String> getParameters();
    
    /**
      * Get the default parameters for the filter implementation.
      * @return A map of name:value pairs.
      */
    Map<String,String> getDefaults();
    
    /**
     * Get the option values for the parameters.
     * @return A map of string pairs.
     */
    Map<String,String> getOptionMap();
}
