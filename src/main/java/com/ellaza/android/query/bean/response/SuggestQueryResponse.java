/*
 * Holds the result of a suggestion query: whether it is online, the online total count, and the
 * suggested POI list. The setter keeps the same list reference that the getter later returns.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.SuggestPoi;

import java.util.List;

public class SuggestQueryResponse extends QueryResponse {
	
	private boolean isOnline;
	private int total; // 在线时数据的总数据量
	private List<SuggestPoi> pois;

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<SuggestPoi> getSuggestPois() {
		return pois;
	}

	public void setSuggestPois(List<SuggestPoi> pois) {
		this.pois = pois;
	}

}
