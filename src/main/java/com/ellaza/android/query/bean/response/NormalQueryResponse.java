/*
 * Search result that interprets its raw status code by mode. getStatusCode maps the code from
 * QueryResponse to three outcomes, succeed 0, none 1 and error -1, and a different set of raw
 * codes counts for each outcome online and offline. getStatusInfo turns that outcome into a
 * message. Keyword and city are not stored here but read from the NormalQueryRequest.Parameters
 * given to setParameters, and many fields are transient, so serializers that honor the modifier
 * skip them.
 */
package com.ellaza.android.query.bean.response;

import com.ellaza.android.query.bean.CityDistributionObj;
import com.ellaza.android.query.bean.DistrictDistributionObj;
import com.ellaza.android.query.bean.DistrictObj;
import com.ellaza.android.query.bean.DistrictSwapResult;
import com.ellaza.android.query.bean.NearbyParamObject;
import com.ellaza.android.query.bean.PageNumInfo;
import com.ellaza.android.query.bean.PoiObj;
import com.ellaza.android.query.bean.ProvinceDistributionObj;
import com.ellaza.android.query.bean.SimpleCityObj;
import com.ellaza.android.query.bean.SortOrFilter;
import com.ellaza.android.query.bean.request.NormalQueryRequest;

import java.util.List;

public class NormalQueryResponse extends QueryResponse<NormalQueryRequest> {
    /**
     * Raw codes compared against super.getStatusCode(); SUCCESS and STATUS_CODE_NONE share the
     * value 1, so a raw 1 means success while a mapped 1 means no result.
     */
    public static final int UNKNOWN_ERROR = 0;
    public static final int SUCCESS = 1;
    public static final int PARAMETER_ERROR = 2;
    public static final int ACTION_ERROR = 3;
    public static final int COOKIE_ERROR = 4;
    public static final int NO_RESULT = 5;
    public static final int QUERY_JSON_ERROR = 10;
    /**
     * Mapped outcomes returned by getStatusCode.
     */
    public static final int STATUS_CODE_ERROR = -1;
    public static final int STATUS_CODE_NONE = 1;
    public static final int STATUS_CODE_SUCCEED = 0;
    /**
     * 在线离线标志
     */
    private transient boolean online = true;
    /**
     * Transient link back to the request's parameters, set through setParameters.
     */
    private transient NormalQueryRequest.Parameters parameters;
    
    /**
     * online starts true, so a response counts as online unless setOnline(false) is called.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public int getStatusCode() {
        int statusCode = super.getStatusCode();
        int readStatusCode = -1;
        // Examples: online raw 1 or 4 gives 0, offline raw 0 gives 0, online raw 5 or offline raw
        // 2 gives 1, and anything else, such as online raw 0 or 2, gives -1.
        if ((isOnline() && (SUCCESS == statusCode || COOKIE_ERROR == statusCode)) ||
                (!isOnline() && STATUS_CODE_SUCCEED == statusCode)) {
            readStatusCode = STATUS_CODE_SUCCEED;
        } else if ((isOnline() && NO_RESULT == statusCode) || (!isOnline() && PARAMETER_ERROR == statusCode)) {
            readStatusCode = STATUS_CODE_NONE;
        } else {
            readStatusCode = STATUS_CODE_ERROR;
        }
        return readStatusCode;
    }

    @Override
    public String getStatusInfo() {
        String info = "正常";
        // Chooses the message by the mapped code but puts the raw code in its text, e.g. online
        // raw 3 maps to -1 and yields the online-failure message ending in 3; mapped 0 keeps the
        // default text.
        if (STATUS_CODE_ERROR == getStatusCode()) {
            
            if (isOnline()) {
                info = "在线搜索失败，错误码：" + super.getStatusCode();
            } else {
                info = "离线搜索失败，错误码：" + super.getStatusCode();
            }
        } else if (STATUS_CODE_NONE == getStatusCode()) {
            info = "没结果";
        }
        return info;
    }

    public static final String POI_STYPE_NORMAL = "normal";
    public static final String POI_STYPE_PIC_STAR_PRICE = "pic_star_price";
    public static final String POI_STYPE_BRADN = "brand";
    public static final String POI_STYPE_PARK = "park";
    public static final String POI_STYPE_GASSTATION = "gasstation";

    /**
     * Of the fields below, isNearby, nearbyParam, total, pois, corrections and topicName are not
     * transient; the rest are, like online and parameters.
     */
    private int isNearby;
    private NearbyParamObject nearbyParam;
    /**
     * Starts as an empty PageNumInfo rather than null; getPageNumInfo and setPageNumInfo read and
     * replace this field despite its name.
     */
    private PageNumInfo total = new PageNumInfo();
    private List<PoiObj> pois;
    private transient DistrictObj currentDistrict;
    private List<String> corrections;
    private transient DistrictSwapResult districtSwap;
    private transient List<CityDistributionObj> cities;
    private transient List<ProvinceDistributionObj> provinces;
    private transient List<DistrictDistributionObj> distributions;
    private transient List<SimpleCityObj> suggestCities;
    private transient String poiStyle;
    private transient String filter;
    /**
     * Explicitly null until setSortOrFilter is called.
     */
    private transient List<SortOrFilter> sortOrFilter = null;
    private String topicName;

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

    public PageNumInfo getPageNumInfo() {
        return total;
    }

    public void setPageNumInfo(PageNumInfo pnInfo) {
        this.total = pnInfo;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<SortOrFilter> getSortOrFilter() {
        return sortOrFilter;
    }

    public void setSortOrFilter(List<SortOrFilter> sortOrFilter) {
        this.sortOrFilter = sortOrFilter;
    }

    /**
     * @return the poiStyle
     */
    public String getPoiStyle() {
        return poiStyle;
    }

    /**
     * Private, and read only by getKeyWord and getCity.
     */
    private NormalQueryRequest.Parameters getParameters() {
        return parameters;
    }

    /**
     * @return the keyword
     */
    public String getKeyWord() {
        // setParameters must have been called first, since parameters starts null; the value is
        // whatever that Parameters object holds at call time.
        return getParameters().getKeywords();
    }

    public String getCity() {
        return getParameters().getCity();
    }

    /**
     * @return the topicName
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * @param topicName the topicName to set
     */
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        // Shows the mapped status, not the raw one, e.g. online raw 4 prints 0.
        return "NormalQueryResponse [isOnline()=" + isOnline() + ", getStatusCode()=" + getStatusCode() + "]";
    }

    public void setParameters(NormalQueryRequest.Parameters parameters) {
        this.parameters = parameters;
    }

}
