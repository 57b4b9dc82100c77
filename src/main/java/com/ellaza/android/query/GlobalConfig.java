/*
 * Query settings shared across the module: a base search URL plus relative service paths for each
 * kind of search. Interface fields are implicitly public static final, so the system property is
 * read once at class load, and setting it later changes nothing.
 */
package com.ellaza.android.query;

public interface GlobalConfig {
    /**
     * 检索请地址（系统属性 ellaza.query.url 给出时用它，例如本机的检索服务）
     */
    String BASE_QUERY_URL = System.getProperty("ellaza.query.url", "http://query.example/search2015");
    /**
     * service:普通查询
     */
    String NORMAL_QUERY = "search";
    /**
     * service:周边查询
     */
    String AROUND_QUERY = "search/around";
    /**
     * service:建议查询
     */
    String SUGGEST_QUERY = "search/suggest";
    /**
     * service:车载首页配置查询
     */
    String TOPICCONFIG_QUERY = "search/topicconfig";
    /**
     * service:车载远程服务查询
     */
    String CARTOPIC_QUERY = "search/cartopic";
    /**
     * service: 车载远程服务品牌查询
     */
    String CARTOPIC_BRAND = "search/cartopicbrand";
    /**
     * service:美食、停车、加油，支持美食细分品类。
     */
    String CATERTOPIC_QUERY = "search/catertopic";
    /**
     * service: 车载远程服务专题类别查询，可以用于取代车载首页查询。
     */
    String TOPIC_CATEGORY = "search/topiccategory";
}
