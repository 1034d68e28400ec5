/*
 * Decides whether an item passes a list of criteria: an empty list passes, a single criterion
 * decides alone, and longer lists check adjacent pairs.
 */
package com.zenridex.collection.query.criteria;

import java.util.ArrayList;
import java.util.List;

public class CriteriaList<T>{

	private List<Criteria<T>> criterias = new ArrayList<Criteria<T>>();
	
	public void add(Criteria<T> criteria){
		criterias.add(criteria);
	}
	
	public boolean match(T item){
		boolean matched = true;
		if(criterias.size() == 0){
			return matched;
		} else if (criterias.size() == 1){
			return criterias.get(0).match(item);
		} else {
			matched = true;
			Criteria<T> prev;
			Criteria<T> current;
			// Walks pairs from the end: with three criteria, (2,1) then (1,0). After a false, &&
			// skips the remaining specifications.
			for(int idx = criterias.size() - 1; idx > 0; idx--){
				current = criterias.get(idx);
				prev = criterias.get(idx - 1);
				if(matched && current.specification().match(item, current, prev)){
					matched = true;
				} else {
					matched = false;
				}
			}
		}
		return matched;
	}
	
}
