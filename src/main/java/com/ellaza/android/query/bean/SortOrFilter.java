/*
 * Builds sort and filter groups from org.json data. TO_BEAN.SEARCH.listOf maps an array to groups,
 * each taking its label from name, its paramName, and options parsed from content with the group
 * passed as their root. Options that nest categories switch the group's isComplexList to true
 * while parsing runs. Every setter except setComplexList is private, so only this parser fills the
 * other fields.
 */
package com.ellaza.android.query.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排序或筛选的对象
 * 
 * <li> 结构中的 isComplexList 字段用于确定排序筛选列表数据结构类型: 
 * 	<li>	true
 * 			<li>   positiveBtnTxt
 * 			<li>     level1 [
 * 			<li>       level2 [
 * 			<li>       ]
 * 			<li>       level2 [
 * 			<li>       ]
 * 			<li>     ]
 * <li>		false
 * 			<li> 	 positiveBtnTxt
 * 			<li>     level1 [
 * 			<li>     ]
 *  
 */
public class SortOrFilter {
	
	private boolean isComplexList = false;
	
    private String lable;
    private String paramName;
    private List<SortOrFilterOption> options;
  
    
    public String getLable() {
        return lable;
    }
    
    private void setLable(String name) {
        this.lable = name;
    }

   
    public String getParamName() {
		return paramName;
	}

	private void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public List<SortOrFilterOption> getOptions() {
        return options;
    }

	private void setOptions(List<SortOrFilterOption> options) {
        this.options = options;
    }

	public boolean isComplexList() {
		return isComplexList;
	}

	public void setComplexList(boolean isComplexList) {
		this.isComplexList = isComplexList;
	}

	/**
	 * Each enum constant supplies beanOf for one JSON layout, and listOf is shared by all of them.
	 */
	public enum TO_BEAN {
		SEARCH {
			@Override
			public SortOrFilter beanOf(JSONObject jo) throws JSONException {
				SortOrFilter result = new SortOrFilter();
				// getString and getJSONArray throw JSONException when name, paramName or content
				// is missing, which aborts the whole listOf call.
				result.setLable(jo.getString("name"));
				result.setParamName(jo.getString("paramName"));
				result.setOptions(SortOrFilterOption.TO_BEAN.SEARCH.listOf(jo.getJSONArray("content"), result));
				return result;
			}
		};
		public List<SortOrFilter> listOf(JSONArray ja) throws JSONException {
			List<SortOrFilter> result;
			// An empty array yields null rather than an empty list, so callers must check for
			// null.
			if (ja.length() == 0) {
				result = null;
			} else {
				result = new ArrayList<SortOrFilter>();
				for (int i = 0; i < ja.length(); i++) {
					SortOrFilter beanOf = beanOf(ja.getJSONObject(i));
					result.add(beanOf);
				}
			}
			return result;
		}

		abstract public SortOrFilter beanOf(JSONObject jo) throws JSONException;
	}
}
