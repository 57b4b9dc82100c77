/*
 * Deserializes suggest-query JSON into the given response class with a plain Gson. Any parse error
 * is printed, and null is returned in its place.
 */
package com.ellaza.android.query.bean;

import com.google.gson.Gson;
import com.ellaza.android.query.bean.request.QueryRequest;
import com.ellaza.android.query.bean.response.QueryResponse;

/**
 * Json推荐查询解析
 * 
 */
public class SuggestJsonParser<T extends QueryResponse> {

	public T Parse(String data, Class<T> clazz, final QueryRequest request)
	{		
		T response = null;
		Gson gson = new Gson();
		try{
			response = gson.fromJson(data, clazz);
        }catch (Exception e)
        {
			e.printStackTrace();
        }
		return response;
	}

}
