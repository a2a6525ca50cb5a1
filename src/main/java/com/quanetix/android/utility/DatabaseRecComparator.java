/*
 * Adapts DatabaseRec.compareTo to Comparator; each argument must be a DatabaseRec, or the cast
 * throws.
 */
package com.quanetix.android.utility;

import java.util.Comparator;

public class DatabaseRecComparator
implements Comparator<Object>
{
	public int compare( Object o1, Object o2 )
	{
		return ((DatabaseRec)o1).compareTo( (DatabaseRec)o2 );
	}
}
