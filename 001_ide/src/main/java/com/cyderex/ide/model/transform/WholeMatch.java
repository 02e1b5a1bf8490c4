/*
 * Wraps a whole non-null string as a match that starts at index 0 and ends at the string's length,
 * with equality and hash code taken from the string alone.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;

public final class WholeMatch extends SplitMatcher.AbstractMatch {
	
	private final String string;

	public static WholeMatch of(final String string)
	{
		// Null is rejected here, so end(), equals and hashCode never see a null string.
		Preconditions.checkNotNull(string);
		return new WholeMatch(string);
	}
	
	private WholeMatch(final String string) {this.string = string;}

	@Override
	public String get() {return string;}

	@Override
	public int start() {return 0;}

	@Override
	public int end() {return string.length();}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
			return true;
		if ( ! (obj instanceof WholeMatch))
			return false;
		
		final WholeMatch that = (WholeMatch)obj;
		return string.equals(that.string);
	}
	
	@Override
	public int hashCode() {return string.hashCode();}
}
