/*
 * One option within a sort or filter group, parsed recursively from org.json. Each object supplies
 * a label from name and a paramValue from value, falling back to name. It is marked default when
 * isDefault equals 1 and keeps a reference back to its group. A categories array recurses with the
 * same root and switches that root to the complex layout, at any depth.
 */
package com.ellaza.android.query.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排序或筛选的选项的对象
 *
 */
public class SortOrFilterOption {

	private String lable;
    public String paramValue;
    private boolean defaultSelected;
    private List<SortOrFilterOption> options;
    private SortOrFilter root;
    
    public String getLable() {
		return lable;
	}
	private void setLable(String lable) {
		this.lable = lable;
	}
	public String getParamValue() {
		return paramValue;
	}
	public void setParamValue(String value) {
		this.paramValue = value;
	}
	public boolean isDefaultSelected() {
		return defaultSelected;
	}
	private void setDefaultSelected(boolean isDefault) {
		this.defaultSelected = isDefault;
	}
	public List<SortOrFilterOption> getOptions() {
		return options;
	}
	private void setOptions(List<SortOrFilterOption> options) {
		this.options = options;
	}
	
	public SortOrFilter getRoot() {
		return root;
	}

	private void setRoot(SortOrFilter root) {
		this.root = root;
	}
	
	public enum TO_BEAN {
		SEARCH {
			@Override
			public SortOrFilterOption beanOf(JSONObject jo, SortOrFilter root) throws JSONException {
				SortOrFilterOption result = new SortOrFilterOption();
				result.setLable(jo.getString("name"));
				
				// Without a value key the name doubles as the value: {"name":"A"} gives label "A"
				// and paramValue "A".
				String value = jo.getString(jo.has("value") ? "value" : "name");
				result.setParamValue(value);
				
				// A missing isDefault reads as 0, so the option is not default-selected.
				result.setDefaultSelected(jo.optInt("isDefault", 0) == 1);
				result.setRoot(root);
				if (jo.has("categories")) {
					// The flag is set before the child list is parsed, so an empty categories
					// array still marks the root complex while leaving options null.
					root.setComplexList(true);
					
					result.setOptions(SortOrFilterOption.TO_BEAN.SEARCH.listOf(jo.getJSONArray("categories"),root));
				}
				return result;
			}
		};
		public List<SortOrFilterOption> listOf(JSONArray ja, SortOrFilter root) throws JSONException {
			List<SortOrFilterOption> result;
			// Returns null for an empty array, matching SortOrFilter's listOf.
			if (ja.length() == 0) {
				result = null;
			} else {
				result = new ArrayList<SortOrFilterOption>();
				for (int i = 0; i < ja.length(); i++) {
					SortOrFilterOption beanOf = beanOf(ja.getJSONObject(i), root);
					result.add(beanOf);
				}
			}
			return result;
		}

		abstract public SortOrFilterOption beanOf(JSONObject jo, SortOrFilter root) throws JSONException;
	}

}
