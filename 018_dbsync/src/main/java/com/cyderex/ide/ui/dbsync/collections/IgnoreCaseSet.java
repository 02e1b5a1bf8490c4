/*
 * String set whose contains and remove ignore case: the inherited set keeps each string as it was
 * added, while a parallel set holds upper-cased copies used for lookups.
 */
package com.cyderex.ide.ui.dbsync.collections;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Ignore case for string values. 
 */
public class IgnoreCaseSet extends HashSet<String> {
    private static final long     serialVersionUID = 1L;

    private Set<String>           upperCaseValues  = new HashSet<String>();

    @Override
    public boolean contains( Object obj ) {
        if( obj == null )
            return false;
        return upperCaseValues.contains( obj.toString().toUpperCase() );
    }


    @Override
    public boolean add( String str ) {
        if( str == null )
            return false;
        super.add( str );
        // Returns false for a case variant already present, yet the variant is still stored;
        // adding "Id" then "ID" gives size 2.
        return upperCaseValues.add( str.toUpperCase() );
    }
 
    @Override
    public boolean remove( Object obj ) {
        if( obj == null )
            return false;
        String str = obj.toString();
        if( !upperCaseValues.contains( str.toUpperCase() ) )
            return false;
        upperCaseValues.remove( str.toUpperCase() );
        int oldSize = size();
        // Removes every case variant from the stored strings, so remove("id") drops both "Id" and
        // "ID".
        for( Iterator<String> iterator = iterator(); iterator.hasNext(); ) {
            if( str.equalsIgnoreCase( iterator.next() ) ) {
                iterator.remove();
            }
        }
        if( oldSize != size() )
            return true;
        else
            return false;
    }

}
