package app.filter;

/**
  * Labels for the filter.
  */
public interface LabelSource
{
    /**
      * Gets the label for the specified code.
      *
      * @param   code            The code to get the label for.
      *
      * @return                  The label.
      */
    public String getLabel(int code);
    
    /**
      * Gets the name for this filter.
      *
      * @return                  The name.
      */
    public String getName();
}
