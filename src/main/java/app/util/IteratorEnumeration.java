/*
 * Adapts an Iterator to Enumeration, forwarding hasMoreElements to hasNext and nextElement to
 * next; the Collection constructor takes the collection's iterator once, when constructed.
 */
package app.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Allows iterator to be used as enumeration.
 */
public class IteratorEnumeration implements Enumeration {
    private Iterator iterator;

    public IteratorEnumeration(Collection c) {
        iterator = c.iterator();
    }
    
    public IteratorEnumeration(Iterator i) {
        iterator = i;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public Object nextElement() {
        return iterator.next();
    }

} // end IteratorEnumeration
