/*
 * A PropertyMapBase built with the base class's read-only flag set, and reporting isReadOnly as
 * true.
 */
package app.util;

public 
class ReadOnlyPropertyMap
    extends PropertyMapBase
{
    private static final long serialVersionUID = 1L;

    ///////////////////////////////////////////////////////////////
    //
    //  Constructors
    //
    //
    
    public ReadOnlyPropertyMap()
    {
        super(true);// ro = true
    }

    @Override
    protected boolean isReadOnly()
    {
        return true;
    }
}
