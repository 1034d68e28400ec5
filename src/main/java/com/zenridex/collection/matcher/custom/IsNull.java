/*
 * Matcher that accepts only null and rejects every other value.
 */
package com.zenridex.collection.matcher.custom;

import com.zenridex.collection.matcher.Matcher;

public class IsNull implements Matcher{

	public boolean match(Object value){
		return value == null;
	}
	
}
