package app.filter;

/**
  * The filter information interface.
  */
public interface FilterInfo
{
    /**
      * Gets a brief title.
      *
      * @return   The short title text for the filter for display.
      */
    public String getTitle4();
    
    /**
      * Gets a short summary text.
      * 
      * @return   The summary text.
      */
    public String getSummary();
    

    /**
      * Gets help text that describes the functionality of this filter.
      *
      * @return   The help text.
      */
    public String getHelpText();
    
    /**
      * Gets the name of the filter author.
      *
      * @return The author's name.
      */
    public String getAuthor();
    
    /**
      * Gets the icon name.
      *
      * @return The icon name.
      */
    public String getIconName();
}
