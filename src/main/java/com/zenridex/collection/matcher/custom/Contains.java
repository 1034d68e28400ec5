package com.zenridex.collection.matcher.custom;

import java.util.Collection;

import com.zenridex.collection.matcher.Matcher;

/**
 * Matches a collection holding an element equal to the expected one; null and any value that is
 * not a collection fail.
 */
public class Contains implements Matcher{

	private Object expected;
	
	public Contains(Object expected){
		this.expected = expected;
	}
	
	public boolean match(Object value){
		if(value instanceof Collection){
			return ((Collection<?>) value).contains(expected);
		}
		return false;
	}
	
}
