/*
 * Builds two URLs for a suggest request from the same annotated fields. getKeywordServiceUrl
 * targets the search service and uses every annotated field through the inherited getQueryParams.
 * getSuggestServiceUrl targets search/suggest and uses only the fields whose
 * needConnectToSuggestURL is true. Both start from GlobalConfig.BASE_QUERY_URL, and execute skips
 * the inherited HTTP path by handing this request to a new SuggestQueryExecutor.
 */
package com.ellaza.android.query.bean.request;

import android.content.Context;

import com.ellaza.android.query.GlobalConfig;
import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.response.SuggestQueryResponse;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SuggestRequest extends QueryRequest<SuggestQueryResponse> {

	/**
	 * Not URL-encoded, so the value enters both URLs exactly as set.
	 */
	@QueryRequestParam(value = "city", needEncode = false)
	private String city;
	/**
	 * Required, because a null value makes either URL builder throw; it is UTF-8 URL-encoded, so
	 * the text a b is sent as a+b.
	 */
	@QueryRequestParam(value = "keywords", allowNull = false, needEncode = true)
	private String keywords;

	/**
	 * Sent only in the search URL, and left out when null.
	 */
	@QueryRequestParam(value = "location", needConnectToSuggestURL = false)
	private String location;
	/**
	 * A primitive int is never null, so page_size always appears in the search URL, as page_size=0
	 * when unset.
	 */
	@QueryRequestParam(value = "page_size", needConnectToSuggestURL = false)
	private int pageSize;

	/**
	 * Not annotated, so neither URL includes it; the same holds for dataType and searchNum.
	 */
	private NetMode netMode;

	public String getLocation() {
		return location;
	}

	public NetMode getNetMode() {
		return netMode;
	}

	public void setNetMode(NetMode netMode) {
		this.netMode = netMode;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	private int dataType;

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * A second setter for the same pageSize field as setPageSize.
	 */
	public void setPage_size(int pageSize) {
		this.pageSize = pageSize;
	}

	private long searchNum = 0;

	public long getSearchNum() {
		return searchNum;
	}

	public void setSearchNum(long searchNum) {
		this.searchNum = searchNum;
	}

	public SuggestRequest(Context context) {
		super(context);
		setServiceName("search/suggest");
	}

	/**
	 * Replaced by a fresh executor on each execute call.
	 */
	SuggestQueryExecutor excuter;

	@Override
	public void execute() {
		excuter = new SuggestQueryExecutor();
		excuter.setSuggestRequest(this);
		excuter.execute();
	}

	/**
	 * These maps belong to this class and are separate from the private maps of the same names in
	 * QueryRequest, which getKeywordServiceUrl still uses through getQueryParams.
	 */
	private Map<String, Object> queryParams;
	private Map<String, Object> applayParams;

	/**
	 * 只收集需要拼接到提示url的参数
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getQuerySuggestParams() {

		if (queryParams == null) {
			queryParams = new HashMap<String, Object>();
		}
		queryParams.clear();

		if (applayParams != null && applayParams.size() != 0) {
			queryParams.putAll(applayParams);
		}

		// Only this class's own fields are scanned, and of them only city and keywords pass the
		// needConnectToSuggestURL check below.
		Field[] fields = getClass().getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field field : fields) {
				QueryRequestParam reqParam = field.getAnnotation(QueryRequestParam.class);
				if (null == reqParam) {
					continue;
				} else {
					if (reqParam.needConnectToSuggestURL()) {
						try {
							field.setAccessible(true);
							Object paramValue = field.get(this);
							if (paramValue == null) {
								if (reqParam != null && !reqParam.allowNull()) {
									throw new RuntimeException("请求参数" + field.getName() + "不可以为空");
								} else {
									continue;
								}
							}
							// Both fields that reach this point are Strings, so the default {0}
							// pattern just inserts their text.
							String paramValueStr = MessageFormat.format(reqParam.paramFormat(), paramValue);
							if (!reqParam.isMd5()) {
								if (reqParam.needEncode()) {
									paramValueStr = URLEncoder.encode(paramValueStr, "utf-8");
								}
							}
							queryParams.put(reqParam.value(), paramValueStr);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
		return queryParams;
	}

	/**
	 * 获取搜索的url
	 * 
	 * @return
	 */
	public String getKeywordServiceUrl() {
		String serviceName = "search";
		StringBuilder sb = new StringBuilder(MessageFormat.format("{0}/{1}", GlobalConfig.BASE_QUERY_URL, serviceName));

		// Includes location and page_size too, e.g. city X, keywords a b, page size 10 and no
		// location give search?city=X&keywords=a+b&page_size=10, in HashMap order.
		Map<String, Object> queryParams = getQueryParams();
		if (queryParams == null || queryParams.size() == 0) {

		} else {
			sb.append("?");
			Iterator<java.util.Map.Entry<String, Object>> paramsIterator = queryParams.entrySet().iterator();
			while (paramsIterator.hasNext()) {
				java.util.Map.Entry<String, Object> next = paramsIterator.next();
				sb.append(next.getKey()).append("=").append(next.getValue()).append("&");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 获取提示url
	 * 
	 * @return
	 */
	public String getSuggestServiceUrl() {
		String serviceName = "search/suggest";
		StringBuilder sb = new StringBuilder(MessageFormat.format("{0}/{1}", GlobalConfig.BASE_QUERY_URL, serviceName));
		// The same values give search/suggest?city=X&keywords=a+b, with no page_size or location.
		Map<String, Object> queryParams = getQuerySuggestParams();
		if (queryParams == null || queryParams.size() == 0) {

		} else {
			sb.append("?");
			Iterator<java.util.Map.Entry<String, Object>> paramsIterator = queryParams.entrySet().iterator();
			while (paramsIterator.hasNext()) {
				java.util.Map.Entry<String, Object> next = paramsIterator.next();
				sb.append(next.getKey()).append("=").append(next.getValue()).append("&");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
