package com.zenridex.collection.query.criteria;

import java.lang.reflect.Field;

import com.zenridex.collection.matcher.Matcher;
import com.zenridex.collection.query.specification.Specification;

/**
 * Tests one public field of an item, named exactly as declared, with a matcher. The specification
 * says how this criterion joins the one listed before it.
 */
public class Criteria<T>{

	private String property;
	private Matcher matcher;
	private Specification<T> specification;
	
	public Criteria(String property, Matcher matcher, Specification<T> specification){
		this.property = property;
		this.matcher = matcher;
		this.specification = specification;
	}
	
	public boolean match(T item){
		return matcher.match(valueOf(item, property));
	}
	
	public Specification<T> specification(){
		return specification;
	}
	
	/**
	 * Reads the public field by reflection; a missing field is a programming error.
	 */
	public static Object valueOf(Object item, String property){
		try {
			Field field = item.getClass().getField(property);
			return field.get(item);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("No public field " + property + " in " + item.getClass().getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot read field " + property + " of " + item.getClass().getName(), e);
		}
	}
	
}
