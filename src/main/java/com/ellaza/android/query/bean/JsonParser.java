/*
 * Turns JSON text into a response of the requested class with Gson and attaches the originating
 * request to it. Normal-query responses get a Gson with custom PageNumInfo and PoiObj adapters,
 * and every other class uses a default Gson. ParseSuggest swallows parse errors instead of
 * throwing.
 */
package com.ellaza.android.query.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ellaza.android.query.bean.request.NormalQueryRequest;
import com.ellaza.android.query.bean.request.QueryRequest;
import com.ellaza.android.query.bean.response.NormalQueryResponse;
import com.ellaza.android.query.bean.response.QueryResponse;

import java.lang.reflect.Type;

public class JsonParser<T extends QueryResponse> {

	/**
	 * Json的解析
	 * 
	 * @param data
	 *            需要被解析的Json数据
	 * @param clazz
	 *            数据类型
	 * @return 该类型对象
	 */
	public T Parse(String data, Class<T> clazz, final QueryRequest request) {
		Gson gson = null;
		if (clazz.equals(NormalQueryResponse.class)) {
			gson = new GsonBuilder().registerTypeAdapter(
					PageNumInfo.class, new JsonDeserializer<PageNumInfo>() {

						@Override
						public PageNumInfo deserialize(JsonElement json, Type typeOfT,
								JsonDeserializationContext context)
								throws JsonParseException {
							// Needs a NormalQueryRequest with a current executor, or the cast or
							// call fails mid-parse. The JSON gives only the total count; for
							// example, total 25 with page size 10 and page 2 becomes
							// PageNumInfo(10, 25, 2).
							NormalQueryRequest nRequest = (NormalQueryRequest)request;
							int totleCount = json.getAsInt();
							NormalQueryRequest.Parameters par = nRequest.getCurrentExecutor().getOnlineParameters();
							return new PageNumInfo(par.getPageSize(), totleCount, par.getPageNum());
						}
					}).registerTypeHierarchyAdapter(PoiObj.class,
					new JsonDeserializer<PoiObj>() {
						// A separate Gson is used because deserializing through context would
						// re-enter this same hierarchy adapter. Every PoiObj or subtype field is
						// read as exactly PoiObj.
						private Gson poiGson = new Gson();
						@Override
						public PoiObj deserialize(JsonElement json, Type typeOfT,
								JsonDeserializationContext context)
								throws JsonParseException {
							return poiGson.fromJson(json, PoiObj.class);
						}
					}).create();
		} else {
			gson = new Gson();
		}
		T response = null;
		
		// Parse errors propagate from here. For empty input Gson returns null, and the next line
		// then throws NullPointerException.
		response = gson.fromJson(data, clazz);
		response.setCurrentRequest(request);	
		
		return response;
	}
	
	/**
	 * Does not attach the request; on any parse failure it prints the stack trace and returns
	 * null.
	 */
	public T ParseSuggest(String data, Class<T> clazz, final QueryRequest request) {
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
