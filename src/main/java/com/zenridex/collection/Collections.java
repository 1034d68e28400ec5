package com.zenridex.collection;

import java.util.List;

import com.zenridex.collection.matcher.Matcher;
import com.zenridex.collection.matcher.custom.Contains;
import com.zenridex.collection.query.criteria.Criteria;
import com.zenridex.collection.query.criteria.CriteriaList;
import com.zenridex.collection.query.specification.Specification;

/**
 * Queries over a list: Collections.from(list).where("Field", matcher).first().
 */
public class Collections{

	public static <T> Query<T> from(List<T> items){
		return new Query<T>(items);
	}
	
	public static Matcher contains(Object expected){
		return new Contains(expected);
	}
	
	/**
	 * The items of a list and the criteria they must all meet, in list order.
	 */
	public static class Query<T>{
		
		private List<T> items;
		private CriteriaList<T> criterias = new CriteriaList<T>();
		
		private Query(List<T> items){
			this.items = items;
		}
		
		public Query<T> where(String property, Matcher matcher){
			criterias.add(new Criteria<T>(property, matcher, new And<T>()));
			return this;
		}
		
		/**
		 * The first item meeting every criterion, or null when none does.
		 */
		public T first(){
			for(T item : items){
				if(criterias.match(item)){
					return item;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Joins a criterion to the one before it: both must match.
	 */
	private static class And<T> implements Specification<T>{
		
		public boolean match(T item, Criteria<T> current, Criteria<T> previous){
			return previous.match(item) && current.match(item);
		}
		
	}
	
}
