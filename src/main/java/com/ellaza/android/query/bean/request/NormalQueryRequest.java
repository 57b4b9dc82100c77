/*
 * Collects search criteria into a mutable Parameters set and runs each set through a new
 * QueryExecutor appended to queryExecutorList. Every setter goes through getParameters(). Once
 * execute() has cleared the pending set, getParameters() clones the criteria of the newest
 * executor that is not running, so each query starts from the previous one. execute() places the
 * set in the executor's online or offline slot according to netMode. It then either replays a
 * response cached under an equal Parameters or starts the executor. Paging and sort() act only
 * after lastResponse has been set.
 */
package com.ellaza.android.query.bean.request;

import android.content.Context;
import android.graphics.Point;

import com.ellaza.android.query.bean.CityDistributionObj;
import com.ellaza.android.query.bean.DistrictDistributionObj;
import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.PageNumInfo;
import com.ellaza.android.query.bean.SimpleCityObj;
import com.ellaza.android.query.bean.SortOrFilterOption;
import com.ellaza.android.query.bean.response.NormalQueryResponse;
import com.ellaza.navi.RouteBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class NormalQueryRequest extends QueryRequest<NormalQueryResponse> {
	/**
	 * Decides which executor slot execute() fills and which slot getParameters() prefers to clone;
	 * it also sets the online flag on every parameter set handed out, so a change reaches the next
	 * set and its cache key.
	 */
	private NetMode netMode = NetMode.ONLINE_FIRST;
	private boolean allowParticipate = true;
	/**
	 * Responses cached by Parameters equality; entries are only added, and a key changed after it
	 * is stored can no longer be found because HashMap looks it up by hashCode.
	 */
	private Map<Parameters, NormalQueryResponse> historyResponse = new HashMap<Parameters, NormalQueryResponse>();
	public static final String SORT_DEFAULT = "default";
	public static final String SORT_DISTANCE = "distance";
	public static final String SORT_PRICE = "price";
	public static final String SORT_ENVIRONMENT = "environment";
	public static final String SORT_SERVICE = "service";
	private boolean executing;
	private NormalQueryResponse lastResponse;
	public static final String SEARCH_NORMAL = "normal";
	public static final String SEARCH_FROM_CORRECTION = "from_correction";
	public static final String SEARCH_FROM_IMPORTANT_JUMP = "from_important_jump";
	public static final String SEARCH_FROM_DISTRIBUTION = "from_distribution";
	public static final String SEARCH_FROM_DISTRIBUTION_JUMP = "from_distribution_jump";
	public static final String SEARCH_FROM_SUGGEST = "from_suggest";
	public static final String SEARCH_FROM_KEYWORD = "for_keywords";
	public static final String SEARCH_FROM_ROUND = "for_around";
	
	private boolean nearby;//是否是搜索附近
	/**
	 * Free key-value store for callers; it is not part of Parameters, so it is neither cloned into
	 * later queries nor part of the cache key.
	 */
	private HashMap<String, Object> callerParam = new HashMap<String, Object>();
	/**
	 * Executors in start order, newest last; getCurrentExecutor and getLastExecutor look only at
	 * the last entry, and getParameters searches the list from the end.
	 */
	private List<QueryExecutor> queryExecutorList = new ArrayList<QueryExecutor>();
	
	public NormalQueryRequest(Context context) {
		super(context);
		setServiceName("search");
	}

	public void putCallerParam(String k,Object v){
		callerParam.put(k,v);
	}
	public Object getCallerParam(String k){
		return callerParam.get(k);
	}
	
	/**
	 * 设置服务类型编号
	 * 
	 * @param typeId
	 * 
	 */
	public void setTypeId(String typeId) {
		// Like the other setters, this writes into the pending set from getParameters(), so after
		// an execute() it edits a copy of the last finished query rather than a blank set.
		getParameters().setTypeId(typeId);
	}

	/**
	 * @param keywords
	 *            设置关键字
	 * 
	 */
	public void setKeywords(String keywords) {
		getParameters().setKeywords(keywords);
	}

	/**
	 * 设置城市代码
	 * 
	 * @param cityCode
	 * 
	 */
	public void setCityCode(int cityCode) {
		getParameters().setCityCode(cityCode);
	}
	
	public void setSortByDistance(boolean isSortByDistance) {
		getParameters().setSortByDistance(isSortByDistance);
	}
	
	/**
	 * 设置城市名(必须)
	 * 
	 * @param city
	 *            城市名
	 * 
	 */
	public void setCity(String city) {
		getParameters().setCity(city);
	}

	/**
	 * 分页大小
	 * 
	 * @param pageSize
	 *            页面大小
	 * 
	 */
	public void setPageSize(int pageSize) {
		getParameters().setPageSize(pageSize);
	}

	/**
	 * 页号，从1开始
	 * 
	 * @param pageNum
	 * 
	 */
	public void setPageNum(int pageNum) {
		getParameters().setPageNum(pageNum);
	}

	/**
	 * 设置搜索位置
	 * 
	 * @param location
	 * 
	 */
	public void setLocation(Point location) {
		getParameters().setLocation(location);
	}
	
	
	/**
	 * 设置搜索展现的语言
	 * @param language
	 */
	public void setLanguage(int language) {
		getParameters().setLanguage(language);
	}
	
	
	public void setNetMode(NetMode netMode) {
		this.netMode = netMode;
	}
	
	/**
	 * Stores a response for replay; execute() answers from it without starting an executor
	 * whenever its pending set equals this key.
	 */
	public void cacheHistoryResponse(Parameters parameters,NormalQueryResponse response){
		historyResponse.put(parameters, response);
	}
	public boolean isAllowParticipate() {
		return allowParticipate;
	}
	public void setAllowParticipate(boolean allowParticipate) {
		this.allowParticipate = allowParticipate;
	}
	/**
	 * 查询下一页
	 * @return 
	 */
	public boolean nextPage() {
		// Needs a lastResponse carrying page info, and reads the current page from that response
		// rather than from the pending set.
		boolean next = false;
		NormalQueryResponse lastResponse = getLastResponse();
		 if ( lastResponse == null)	return next;
		PageNumInfo pageNumInfo = lastResponse.getPageNumInfo();
		if (pageNumInfo == null) return next;
		int pageNum = pageNumInfo.getPageNum();
		int pageCount = pageNumInfo.getPageCount();
		// The check rejects the last page and any page of 0 or below: page 2 of 5 becomes 3 and a
		// query runs, while page 5 of 5 returns false with nothing sent.
		if (pageNum > 0 && pageNum < pageCount) {
			getParameters().setPageNum(++pageNum);
			execute();
			next = true;
			
		}
		return next;
	}
	
	/**
	 * 排序
	 */
	public void sort() {
		// Re-runs the pending set, which holds any options added through selectSortOrFilterOption,
		// but only once a response exists.
		NormalQueryResponse lastResponse = getLastResponse();
		if (lastResponse != null) {
			execute();
		}
	}
	
	/**
	 * 查询上一页
	 * @return
	 */
	public boolean prevPage() {
		boolean prev = false;
		NormalQueryResponse lastResponse = getLastResponse();
		 if ( lastResponse == null)	return prev;
		PageNumInfo pageNumInfo = lastResponse.getPageNumInfo();
		if (pageNumInfo == null) return prev;
		int pageNum = pageNumInfo.getPageNum();
		int pageCount = pageNumInfo.getPageCount();
		// Page 3 of 5 becomes 2 and re-runs; page 1 returns false, as does a response whose page
		// number exceeds its page count.
		if (pageNum > 1 && pageNum <= pageCount) {
			getParameters().setPageNum(--pageNum);
			execute();
			prev = true;
		
		}
		return prev;
	}
	
	public void selectSortOrFilterOption(SortOrFilterOption option) {
		getParameters().putSortOrFilterOption(option);
	}

	public void cancel() {
		QueryExecutor curExecutor = getCurrentExecutor();
		// Only the newest executor can be cancelled, and only while it runs; removing it from the
		// list keeps getParameters from cloning its criteria later.
		if (curExecutor != null && curExecutor.isExecuting()) {
			curExecutor.setExecuting(false);
			queryExecutorList.remove(curExecutor);
		}
	}
	
	private NormalQueryResponse getLastResponse() {
		return lastResponse;
	}
	public void setLastResponse(NormalQueryResponse lastResponse) {
		this.lastResponse = lastResponse;
	}

	@Override
	public void execute() {
		// The set is held locally because both branches below clear the field, so the next setter
		// call starts a new set cloned from the newest finished executor.
		final Parameters parameters = getParameters();
		QueryExecutor executor = new QueryExecutor(this);
		executor.setNetMode(netMode);
		// Only the slot matching netMode is filled here, and for any other mode neither slot is.
		switch (netMode) {
		case ONLINE_FIRST:
			executor.setOnlineParameters(parameters);
			break;

		case OFFLINE_FIRST:
			executor.setOfflineParameters(parameters);
			break;

		default:
			break;
		}
		executor.setAllowParticipate(allowParticipate);
		// Cached responses are matched by Parameters.equals, which also compares city codes,
		// nearby, route and language.
		if (historyResponse.containsKey(parameters)) {
			NormalQueryResponse lastResponse = historyResponse.get(parameters);
			// A cache hit still records an executor, marked not running, so the next
			// getParameters() can clone from it. It then delivers the stored response at once and
			// keeps it as lastResponse for paging.
			executor.setExecuting(false);
			queryExecutorList.add(executor);
			getQueryListener().onResult(lastResponse);
			setLastResponse(lastResponse);
			setParameters(null);
		} else {
			// On a miss the executor is appended before it starts, so getCurrentExecutor and
			// cancel() can see it while it runs.
			setParameters(null);
			queryExecutorList.add(executor);
			executor.execute();
		}
	}
	
	/**
	 * Pending criteria for the next execute(); null right after each execute() and rebuilt lazily
	 * by getParameters().
	 */
	private Parameters parameters;
	// 没有当前参数时，复制最近一个已结束的查询的参数
	private Parameters getParameters() {
		// Rebuilds the pending set only when it is null, walking from the newest executor back to
		// the first one that is not running.
		if (parameters == null) {
			ListIterator<QueryExecutor> it = queryExecutorList.listIterator(queryExecutorList.size());
			while (it.hasPrevious()) {
				QueryExecutor executor = it.previous();
				if (!executor.isExecuting()) {
					Parameters tempParameters = null;
					switch (netMode) {
					case ONLINE_FIRST:
						if (executor.getOnlineParameters() != null) {
							tempParameters = (Parameters) executor.getOnlineParameters().clone();
						} else {
							// When the preferred slot is empty, the other slot is copied instead
							// and its page number is reset to 1, so a change of net mode starts
							// from the first page; the offline case below mirrors this.
							tempParameters = (Parameters) executor.getOfflineParameters().clone();
							tempParameters.setPageNum(1);
						}
						tempParameters.setOnline(true);
						break;

					case OFFLINE_FIRST:
						if (executor.getOfflineParameters() != null) {
							tempParameters = (Parameters) executor.getOfflineParameters().clone();
						} else {
							tempParameters = (Parameters) executor.getOnlineParameters().clone();
							tempParameters.setPageNum(1);
						}
						tempParameters.setOnline(false);
						break;

					// For any other mode tempParameters stays null, so the check below creates an
					// empty set.
					default:
						break;
					}
					setParameters(tempParameters);
					break;
				}
			}
			// Reached with an empty list, with every executor still running, or for an unhandled
			// mode.
			if (parameters == null) {
				Parameters parameters = new Parameters();
				parameters.setOnline(netMode==NetMode.ONLINE_FIRST?true:false);
				setParameters(parameters);
			}
		}
		// Applied on every call, so a set cloned or created earlier follows any later
		// setNetMode().
		parameters.setOnline(netMode==NetMode.ONLINE_FIRST?true:false);
		return parameters;
	}
	
	/**
	 * Returns the newest executor only while it runs; an older running executor is never returned.
	 */
	public QueryExecutor getCurrentExecutor() {
		if (queryExecutorList.size()!=0) {
			QueryExecutor executor = queryExecutorList.get(queryExecutorList.size()-1);
			if (executor!=null&&executor.isExecuting())
			return executor;
		}
		return null;

	}
	
	/**
	 * Returns the newest executor once it has finished, null on an empty list, and throws
	 * RuntimeException while it still runs.
	 */
	public QueryExecutor getLastExecutor() {
		if (queryExecutorList.size()!=0) {
			QueryExecutor executor = queryExecutorList.get(queryExecutorList.size()-1);
			if (executor!=null) {
				  if (executor.isExecuting()){
					  throw new RuntimeException("last executor is executing!");
				  
				  }else {
					 return executor; 
				  }
			}
		}
		return null;

	}

	private void checkExecuting() {
		QueryExecutor curExecutor = getCurrentExecutor();
		if (curExecutor != null) {
			curExecutor.isExecuting();
		}
	}
	

	private void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Mutable criteria of one query; it serves both as executor input and as the historyResponse
	 * key, so equals and hashCode decide when a cached response is reused.
	 */
	public static class Parameters implements Cloneable{
		private boolean isOnline = true;
		private boolean needSort = false;
		/**
		 * QueryRequestParam gives these fields their request names with allowNull and needEncode
		 * flags; the other fields carry no such annotation.
		 */
		@QueryRequestParam(value = "city", allowNull = false, needEncode = true)
		private String city;
		@QueryRequestParam(value = "location", allowNull = false )
		private Point location;

		@QueryRequestParam("page_size")
		private int pageSize;
		@QueryRequestParam(value = "keywords", allowNull = false, needEncode = true)
		private String keywords;
		@QueryRequestParam("page_num")
		private int pageNum = 1;
		
		private int cityCode = 0;//非在线搜索切换城市代码
		private int cityCodeOnline = 0;//在线搜索切换城市代码
		private boolean nearby=false;//是否是搜索附近
		private RouteBase routeInfo=null;
		private boolean routeNearbySeach=false;
		private int language = 0;//搜索语言
		
		/**
		 * 是否需要后台排序数据
		 * @return
		 */
		public boolean isNeedSort() {
			return needSort;
		}
		
		/**
		 * 是否需要后台排序数据
		 * @param needSort
		 */
		public void setNeedSort(boolean needSort) {
			this.needSort = needSort;
		}
		
		public boolean isRouteNearbySeach() {
			return routeNearbySeach;
		}

		public void setRouteNearbySeach(boolean routeNearbySeach) {
			this.routeNearbySeach = routeNearbySeach;
		}

		public RouteBase getRouteInfo() {
			return routeInfo;
		}

		public void setRouteInfo(RouteBase routeInfo) {
			this.routeInfo = routeInfo;
		}

		public int getCityCodeOnline() {
			return cityCodeOnline;
		}

		public void setCityCodeOnline(int cityCodeOnline) {
			this.cityCodeOnline = cityCodeOnline;
		}

		public int getCityCode() {
			return cityCode;
		}

		public void setCityCode(int cityCode) {
			this.cityCode = cityCode;
		}
		
		public Map<String, SortOrFilterOption> getSelectOptions() {
			return selectOptions;
		}

		private Map<String, SortOrFilterOption> selectOptions = new HashMap<String, SortOrFilterOption>();
		
		/**
		 * Options are keyed by the parameter name of their root, so a second option under the same
		 * root replaces the first.
		 */
		public void putSortOrFilterOption(SortOrFilterOption option) {
			selectOptions.put(option.getRoot().getParamName(), option);
		}
	

		private String typeId;

		public String getTypeId() {
			return typeId;
		}

		public void setTypeId(String typeId) {
			this.typeId = typeId;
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

		public Point getLocation() {
			return location;
		}

		public void setLocation(Point location) {
			this.location = location;
		}

		public int getPageNum() {
			return pageNum;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public boolean isOnline() {
			return isOnline;
		}

		public void setOnline(boolean isOnline) {
			this.isOnline = isOnline;
		}
		
		private Set<String> searchTypeCache = new HashSet<String>();
		/**
		 * Null and blank tags are ignored and duplicates collapse in the set; no public method
		 * removes a tag, and clone() copies the set, so tags carry over to later queries.
		 */
		public void addSearchType(String searchType) {
			if(searchType == null 
					|| searchType.trim().equals(""))return;
			searchTypeCache.add(searchType);
		}
		
		private void removeSearchType(String searchType){
			searchTypeCache.remove(searchType);
		}
		
		/**
		 * Returns null when no tag is set; otherwise joins the tags with '|' in HashSet iteration
		 * order, drops the trailing '|', and URL-encodes the result, e.g. normal and for_around
		 * become normal%7Cfor_around or for_around%7Cnormal.
		 */
		public String getSearchTypeStr() throws UnsupportedEncodingException {
			if (searchTypeCache.size()==0) {
				
				return null;
			}
			StringBuilder sb=new StringBuilder();
			for (String str : searchTypeCache) {
				sb.append(str+"|");
			}
			sb.deleteCharAt(sb.length()-1);
			return URLEncoder.encode(sb.toString(),"UTF-8");
			
			
		}
		/**
		 * @return the nearby
		 */
		public boolean isNearby() {
			return nearby;
		}
		/**
		 * 标记为搜索附近
		 */
		public void userNearby() {
			this.nearby = true;
		}

		public int getLanguage() {
			return language;
		}

		public void setLanguage(int language) {
			this.language = language;
		}
		
		@Override
		protected Object clone() {
			Parameters parameters = null;
			try {
				parameters = (Parameters) super.clone();
				parameters.location = this.location == null ? null : new Point(this.location);
				parameters.searchTypeCache = new HashSet<String>(this.searchTypeCache);
				parameters.selectOptions = new HashMap<String, SortOrFilterOption>(this.selectOptions);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		
			return parameters;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Parameters that = (Parameters) o;

			if (isOnline != that.isOnline) return false;
			if (isSortByDistance != that.isSortByDistance) return false;
			if (needSort != that.needSort) return false;
			if (pageNum != that.pageNum) return false;
			if (pageSize != that.pageSize) return false;
			if (cityCode != that.cityCode) return false;
			if (cityCodeOnline != that.cityCodeOnline) return false;
			if (nearby != that.nearby) return false;
			if (routeNearbySeach != that.routeNearbySeach) return false;
			if (language != that.language) return false;
			// RouteBase.equals decides whether two route searches share a cached response.
			if (routeInfo != null ? !routeInfo.equals(that.routeInfo) : that.routeInfo != null) return false;
			if (typeId != null ? !typeId.equals(that.typeId) : that.typeId != null) return false;
			if (keywords != null ? !keywords.equals(that.keywords) : that.keywords != null) return false;
			if (city != null ? !city.equals(that.city) : that.city != null) return false;
			if (location != null ? !location.equals(that.location) : that.location != null) return false;
			if (searchTypeCache != null ? !searchTypeCache.equals(that.searchTypeCache) : that.searchTypeCache != null)
				return false;
			return selectOptions != null ? selectOptions.equals(that.selectOptions) : that.selectOptions == null;

		}

		@Override
		public int hashCode() {
			int result = (isOnline ? 1 : 0);
			result = 31 * result + (typeId != null ? typeId.hashCode() : 0);
			result = 31 * result + (keywords != null ? keywords.hashCode() : 0);
			result = 31 * result + (city != null ? city.hashCode() : 0);
			result = 31 * result + (location != null ? location.hashCode() : 0);
			result = 31 * result + pageNum;
			result = 31 * result + pageSize;
			result = 31 * result + (searchTypeCache != null ? searchTypeCache.hashCode() : 0);
			result = 31 * result + (selectOptions != null ? selectOptions.hashCode() : 0);
			return result;
		}

		private boolean isSortByDistance;
		public boolean isSortByDistance() {
			return isSortByDistance;
		}
		public void setSortByDistance(boolean isSortByDistance) {
			this.isSortByDistance = isSortByDistance;
		}
		
	}

	/**
	 * 设置纠错后的关键字查询
	 * @param correction
	 */
	public void setCorrection(String correction){
		// The keyword is replaced and the correction tag is added to the same pending set, since
		// the second getParameters() call returns the set built by the first.
		getParameters().setKeywords(correction);
		getParameters().addSearchType(SEARCH_FROM_CORRECTION);
	}
	
	/**
	 * 按上一次的条件重新查询
	 * @param oldCity
	 */
	public void setBackCity(String oldCity){
		// Only tags the pending set; city and keywords keep their current values.
		getParameters().addSearchType(SEARCH_FROM_IMPORTANT_JUMP);
	}
	
	
	public void setDistribution(){
		getParameters().addSearchType(SEARCH_FROM_DISTRIBUTION);
	}
	
	/**
	 * 设置从城市分级索引发起的查询
	 * @param cityDistributionObj
	 */
	public void setDistribution(CityDistributionObj cityDistributionObj){
		// Takes the city name from the distribution object, then tags the search; the overloads
		// below do the same with other sources of the name.
		setCity(cityDistributionObj.getName());
		getParameters().addSearchType(SEARCH_FROM_DISTRIBUTION);
	}
	

	
	/**
	 * 设置从区县分级索引发起的查询
	 * @param disObj
	 */
	public void setDistribution(DistrictDistributionObj disObj){
		setCity(disObj.getName());
		getParameters().addSearchType(SEARCH_FROM_DISTRIBUTION);
		
	}
	
	/**
	 * 设置从区县分级索引查询
	 * @param simpleCityObj
	 */
	public void setDistribution(SimpleCityObj simpleCityObj){
		setCity(simpleCityObj.getSimpleName());
		getParameters().addSearchType(SEARCH_FROM_DISTRIBUTION);
	}
	
	
	/**
	 * 设置从联想建议发起的查询
	 * @param suggest
	 */
	public void setSuggest(String suggest){
		// The suggestion replaces the keywords, and earlier tags stay alongside the suggest tag.
		setKeywords(suggest);
		getParameters().addSearchType(SEARCH_FROM_SUGGEST);
	}
	
	
	
	/**
	 * 设置搜索范围为附近，此时利用设置的关键字
	 */
	public void userNearby(){
		getParameters().userNearby();
	}
	
	/**
	 * 设置按关键字查询
	 */
	public void useKeyword(){
		getParameters().addSearchType(SEARCH_FROM_KEYWORD);
	}
	

	
	/**
	 * 设置在线搜索的城市code，如是在线搜索周边，则在用户请求周边搜索时，城市需要随着周边搜索点变化
	 * 而变化
	 * @param cityCodeOnline
	 */
	public void setCityCodeOnline(int cityCodeOnline) {
		getParameters().setCityCodeOnline(cityCodeOnline);
	}
	
	/**
	 * 是否是路线周边
	 * @param routeNearbySeach
	 */
	public void setRouteNearbySeach(boolean routeNearbySeach) {
		getParameters().setRouteNearbySeach(routeNearbySeach);
	}
	
	/**
	 * 路线信息，当为路线周边时
	 * @param routeInfo
	 */
	public void setRouteInfo(RouteBase routeInfo){
		// The route is part of equals, and clone() shares the same RouteBase instance with later
		// copies.
		getParameters().setRouteInfo(routeInfo);
	}

	
	/**
	 * 是否需要后台排序数据
	 * @param needSort
	 */
	public void setNeedSort(boolean needSort){
		getParameters().setNeedSort(needSort);
	}


}
