/*
 * Result of a keyword search: total, nearby flag and parameters, POIs, the current district,
 * corrections, a district swap, city, province and district distributions, suggested cities, a
 * filter string and a topic name. Every field is a plain property with a getter and setter and no
 * logic. Unlike NormalQueryResponse, no field is transient, and total is a plain int rather than a
 * PageNumInfo.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.CityDistributionObj;
import com.ellaza.android.query.bean.DistrictDistributionObj;
import com.ellaza.android.query.bean.DistrictObj;
import com.ellaza.android.query.bean.DistrictSwapResult;
import com.ellaza.android.query.bean.NearbyParamObject;
import com.ellaza.android.query.bean.PoiObj;
import com.ellaza.android.query.bean.ProvinceDistributionObj;
import com.ellaza.android.query.bean.SimpleCityObj;

import java.util.List;

public class KeyWordQueryResponse extends QueryResponse{

    

    /**
     * Explicitly 0, which matches the int default, so total reads 0 when never set.
     */
    private int total=0;
    private int isNearby;
    private NearbyParamObject nearbyParam;
    /**
     * Null until setPois is called; nothing here substitutes an empty list, so readers must check
     * for null.
     */
    private List<PoiObj> pois;
    private DistrictObj currentDistrict;
    /**
     * 搜索纠错
     */
    private List<String> corrections;
    /**
     * A single object, not a list like the three distribution fields that follow.
     */
    private DistrictSwapResult districtSwap;
    /**
     * City, province and district distributions are kept as three separate lists, each null until
     * set.
     */
    private List<CityDistributionObj> cities;
    private List<ProvinceDistributionObj> provinces;
    private List<DistrictDistributionObj> distributions;
    private List<SimpleCityObj> suggestCities;
    /**
     * Held as one String, while NormalQueryResponse also carries a SortOrFilter list beside its
     * filter string.
     */
    private String filter;
    private String topicName;
    
    public int getTotal() {
        return total;
    }
    public void setTotal(int total) {
        this.total = total;
    }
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
    public List<PoiObj> getPois() {
        return pois;
    }
    public void setPois(List<PoiObj> pois) {
        this.pois = pois;
    }
    public DistrictObj getCurrentDistrict() {
        return currentDistrict;
    }
    public void setCurrentDistrict(DistrictObj currentDistrict) {
        this.currentDistrict = currentDistrict;
    }
    
    /**
     * Returns the list of correction strings as set, or null; PoiQueryResponse keeps corrections
     * as one String instead.
     */
    public List<String> getCorrections() {
        return corrections;
    }
    public void setCorrections(List<String> corrections) {
        this.corrections = corrections;
    }
    
    public DistrictSwapResult getDistrictSwap() {
        return districtSwap;
    }
    public void setDistrictSwap(DistrictSwapResult districtSwap) {
        this.districtSwap = districtSwap;
    }
    public List<CityDistributionObj> getCities() {
        return cities;
    }
    public void setCities(List<CityDistributionObj> cities) {
        this.cities = cities;
    }
    public List<ProvinceDistributionObj> getProvinces() {
        return provinces;
    }
    public void setProvinces(List<ProvinceDistributionObj> provinces) {
        this.provinces = provinces;
    }
    public List<DistrictDistributionObj> getDistributions() {
        return distributions;
    }
    public void setDistributions(List<DistrictDistributionObj> distributions) {
        this.distributions = distributions;
    }
    public List<SimpleCityObj> getSuggestCities() {
        return suggestCities;
    }
    public void setSuggestCities(List<SimpleCityObj> suggestCities) {
        this.suggestCities = suggestCities;
    }
    public String getFilter() {
        return filter;
    }
    public void setFilter(String filter) {
        this.filter = filter;
    }
    public String getTopicName() {
        return topicName;
    }
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
    
    
    
  
    
}
