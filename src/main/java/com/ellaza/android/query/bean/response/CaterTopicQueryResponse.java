/*
 * Same shape as the car-topic response but with CaterTopicPoi entries: nearby flag and parameters,
 * total, sort options, POI list and current district, each behind a getter and setter.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.CaterTopicPoi;
import com.ellaza.android.query.bean.DistrictObj;
import com.ellaza.android.query.bean.NearbyParamObject;
import com.ellaza.android.query.bean.SortObj;

import java.util.List;

public class CaterTopicQueryResponse extends QueryResponse {

	/**
	 * An int flag, stored and returned exactly as given with no conversion.
	 */
	private int isNearby;
	private NearbyParamObject nearbyParam;
	private int total;
	private List<SortObj> sorts;
	/**
	 * Nothing creates this list, so getPois returns null until setPois is called; the same applies
	 * to sorts.
	 */
	private List<CaterTopicPoi> pois;
	private DistrictObj currentDistrict;
	
	public int getIsNearby() {
		return isNearby;
	}
	public void setIsNearby(int isNearby) {
		this.isNearby = isNearby;
	}
	public NearbyParamObject getNearbyParam() {
		return nearbyParam;
	}
	public void setNearbyParam(NearbyParamObject nearbyParam) {
		this.nearbyParam = nearbyParam;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<SortObj> getSorts() {
		return sorts;
	}
	public void setSorts(List<SortObj> sorts) {
		this.sorts = sorts;
	}
	public List<CaterTopicPoi> getPois() {
		return pois;
	}
	public void setPois(List<CaterTopicPoi> pois) {
		this.pois = pois;
	}
	public DistrictObj getCurrentDistrict() {
		return currentDistrict;
	}
	public void setCurrentDistrict(DistrictObj currentDistrict) {
		this.currentDistrict = currentDistrict;
	}

		
}
