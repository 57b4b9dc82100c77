package com.ellaza.android.query.bean;

/**
 * desc: 结果数据类型
 *
 */
public  enum DataType {
    /**
     * type:0<br> 直接数据<br>
     */
    Direct(0),
    /**
     * type:1<br> 搜索结果和纠错城市<br>
     */
    ResultAndCorrection(1),
    /**
     * type:2<br> 区域结果<br>
     */
    District(2),
    /**
     * type:3<br> 城市区域结果<br>
     */
    CityDistrict(3),
    /**
     * type:4<br> 纠错城市<br>
     */
    CorrectionCity(4),
    /**
     * type:5<br> 查询纠错<br>
     */
    CorrectionQuery(5),
    /**
     * type:6<br> 城市结果<br>
     */
    CityResult(6),
    /**
     * type:7<br> 纠错城市<br>
     */
    CityCity(7),
    /**
     * type:8<br> 纠错城市<br>
     */
    KeywordsCity(8),
    /**
     * type:9<br> 不带纠错<br>
     */
    CityResultMode(9),
    /**
     * type:10<br> 餐饮专题<br>
     */
    CaterTopic(10),
    /**
     * type:11<br> //车载专题<br>
     */
    CarTopic(11),
    /**
     * type:15<br> //推荐查询<br>
     */
    Suggest(15),
    /**
     * type:16<br> //城市推荐<br>
     */
    CitySuggest(16),
    /**
     * type:17<br> //推荐纠错<br>
     */
    QuerySuggestCorrection(17);

    /**
     * Numeric code for each type; the codes skip 12 to 14.
     */
    private int typeCode;
    DataType(int typeCode){
        this.typeCode = typeCode;
    }

    /**
     * Returns the fixed code, not the ordinal. For example, Suggest is ordinal 12 but code 15.
     */
    public int getTypeCode() {
        return typeCode;
    }
}
