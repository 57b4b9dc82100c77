/*
 * Holds a POI query result as a total count and a list of CommonPoi, exposed through getters and
 * setters, beside nearby, district, correction and distribution fields.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.CityDistributionObj;
import com.ellaza.android.query.bean.CommonPoi;
import com.ellaza.android.query.bean.DistrictDistributionObj;
import com.ellaza.android.query.bean.DistrictObj;
import com.ellaza.android.query.bean.DistrictSwapResult;
import com.ellaza.android.query.bean.NearbyParamObject;
import com.ellaza.android.query.bean.ProvinceDistributionObj;
import com.ellaza.android.query.bean.SimpleCityObj;

import java.util.List;

public class PoiQueryResponse extends QueryResponse {

	/**
	 * An int count that stays 0 until setTotal is called.
	 */
	private int total;
	private List<CommonPoi> pois;
	/**
	 * A boolean here, where the keyword and topic responses use an int.
	 */
	private boolean isNearby;
	private NearbyParamObject nearbyParam;
	/**
	 * Corrections below is one String, not the list of strings KeyWordQueryResponse uses.
	 */
	private DistrictObj currentDistrict;
	/**
	 * 搜索纠错
	 */
	private String corrections;
	private DistrictSwapResult districtSwap;
	private List<CityDistributionObj> cities;
	private List<ProvinceDistributionObj> provinces;
	private List<DistrictDistributionObj> distributions;
	private List<SimpleCityObj> suggestCities;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<CommonPoi> getPois() {
		return pois;
	}

	public void setPois(List<CommonPoi> pois) {
		this.pois = pois;
	}
}
