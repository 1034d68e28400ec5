/*
 * Rule judging an item using the current criterion and its predecessor.
 */
package com.zenridex.collection.query.specification;

import com.zenridex.collection.query.criteria.Criteria;

public interface Specification<T>{

	public boolean match(T item, Criteria<T> current, Criteria<T> previous);
	
}
