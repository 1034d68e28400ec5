package com.zenridex.collection.query.order;

import java.util.Comparator;
import java.util.List;

import com.zenridex.collection.query.criteria.Criteria;

/**
 * Sorts a list in place by one public field, in the field's natural order. Null values come
 * first in ascending order and last in descending order.
 */
public class OrderCriteria{

	private String property;
	private Order order;
	
	public OrderCriteria(String property, Order order){
		this.property = property;
		this.order = order;
	}
	
	public void sort(List<?> items){
		sortItems(items);
	}
	
	private <T> void sortItems(List<T> items){
		java.util.Collections.sort(items, new Comparator<T>(){
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(T left, T right){
				Object leftValue = Criteria.valueOf(left, property);
				Object rightValue = Criteria.valueOf(right, property);
				int result;
				if(leftValue == null){
					result = (rightValue == null) ? 0 : -1;
				} else if (rightValue == null){
					result = 1;
				} else {
					result = ((Comparable) leftValue).compareTo(rightValue);
				}
				return (order == Order.DESC) ? -result : result;
			}
			
		});
	}
	
}
