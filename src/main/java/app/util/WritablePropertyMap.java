package app.util;

import java.util.Map;

public 
class WritablePropertyMap
extends PropertyMapBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a map from the entries of the provided map.
     *
     * @param baseMap Map<String,String>
     */
    public WritablePropertyMap(Map baseMap)
    {
        // baseMap is expected to hold String keys and values.
        super(baseMap);
    }

    /**
     * Constructs an empty property map
     *
     */
    public WritablePropertyMap()
    {
        super();
    }

    /**
     * Marks this map as writable, unlike ReadOnlyPropertyMap.
     */
    @Override
    protected boolean isReadOnly()
    {
        return false;
    }
}
