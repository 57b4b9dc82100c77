/*
 * Enumerates request data types, each with a fixed integer code; the codes skip values, and
 * KEYWORDONLY uses Integer.MAX_VALUE.
 */
package com.ellaza.android.query.bean.request;

public enum DataType {
	NORMAL(0),
	ADJUST(1),
	CITY_DISTRIBUTE(3),
	ADJUST_CITY_DISTRIBUTE(4),
	RELATE_CITY_JUMP(8),
	OUTSTANDING_CITY(9),
	KEYWORD_CITY(16),
	ADJUST_SUGGEST_CITY(17),
	KEYWORDONLY(Integer.MAX_VALUE);
	
	
	
	private int value;
	
	private DataType(int value){
		this.value=value;
	}
	public int getValue() {
		return value;
	}
	
	
}
