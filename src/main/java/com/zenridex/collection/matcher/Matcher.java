/*
 * Contract for a predicate that decides whether one value matches.
 */
package com.zenridex.collection.matcher;

public interface Matcher{
	
	public boolean match(Object value);

}
