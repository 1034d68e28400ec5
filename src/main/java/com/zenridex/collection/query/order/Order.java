/*
 * Sort direction: ascending or descending.
 */
package com.zenridex.collection.query.order;

public enum Order{

	ASC,
	DESC
	
}
