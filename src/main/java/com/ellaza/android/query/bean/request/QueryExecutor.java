/*
 * Runs one point-of-interest search through an HTTP endpoint or the on-device PoiQuery engine, can
 * fall back once to the other source, and hands one chosen NormalQueryResponse to the request's
 * listener. execute() starts the source that netMode prefers, and an online start also arms a
 * timer whose expiry forces the other source. Every completion path ends in perfect(): the HTTP
 * callback, the sort/filter config callback, PoiQuery events and the queued offline task.
 * perfect() either starts the fallback through participate() or, once every requested side has
 * answered, lets conclude() pick the response for onComplete(). The callbacks share the two
 * response fields, the requested flags and the static sortOrFilterCache. setNetMode() must be
 * called before execute(), which switches on it.
 */
package com.ellaza.android.query.bean.request;

import android.graphics.Point;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.ellaza.android.net.HttpHandler;
import com.ellaza.android.query.GlobalConfig;
import com.ellaza.android.query.bean.JsonParser;
import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.PageNumInfo;
import com.ellaza.android.query.bean.PoiObj;
import com.ellaza.android.query.bean.SortOrFilter;
import com.ellaza.android.query.bean.SortOrFilterOption;
import com.ellaza.android.query.bean.response.NormalQueryResponse;
import com.ellaza.android.query.net.QueryHttpHandler;
import com.ellaza.android.query.task.ISynTask;
import com.ellaza.android.query.task.TaskManager;
import com.ellaza.android.query.util.StatisticsUtils;
import com.ellaza.android.query.util.Tool;
import com.ellaza.navi.RouteBase;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.SideInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询请求的执行者
 * 
 */
public class QueryExecutor {
	/**
	 * Shared by every executor: sort/filter option lists keyed by the filter string of an online
	 * response. Only a successful requestSortOrFilter() fills it, and isOnlineResponded() and
	 * checkSortOrFilter() read it, so one fetch serves every later executor that sees the same
	 * key.
	 */
	public static Map<String, List<SortOrFilter>> sortOrFilterCache = new HashMap<String, List<SortOrFilter>>();
	/**
	 * Only stores the request. allowParticipate stays false until its setter runs, which disables
	 * any fallback query.
	 */
	public QueryExecutor(NormalQueryRequest queryRequest) {
		this.queryRequest = queryRequest;
	}

	/**
	 * Chooses which source execute() starts and which side conclude() prefers. It is null until
	 * setNetMode() is called.
	 */
	private NetMode netMode;
	// 是否允许参与回应的决定
	private boolean allowParticipate;
	// 请求
	private NormalQueryRequest queryRequest;
	// 在线查询的参数
	private NormalQueryRequest.Parameters onlineParameters = null;
	// 离线查询的参数
	private NormalQueryRequest.Parameters offlineParameters = null;
	// 在线查询的返回值
	private NormalQueryResponse onlineResponse = null;
	/**
	 * Set when onlineQuery() starts. isAllResponded() ignores a side whose flag is still false, so
	 * a query that was never started cannot hold up the conclusion.
	 */
	private boolean onlineRequested = false;
	// 离线查询的返回值
	private NormalQueryResponse offlineResponse = null;
	/**
	 * Same role for the offline side, set by offlineTask().
	 */
	private boolean offlineRequested = false;

	// 执行中标志
	private boolean isExecuting = true;
	// 试图返回的结果是否为在线结果
	private boolean tryReturnOnlineResponse = NetMode.ONLINE_FIRST == netMode;

	/**
	 * Milliseconds before startTiming()'s task forces participation. A value of zero or less
	 * disables the timer.
	 */
	private int timeoutLimit = 5000; // 超时定时器的时长
	/**
	 * cancelTiming() sets the timer and task to null so that startTiming() builds fresh ones,
	 * because a cancelled Timer or TimerTask cannot be scheduled again.
	 */
	private Timer timeoutTimer; // 超时定时器
	private TimerTask timerTask;

	private boolean isAllowParticipate() {
		return allowParticipate;
	}

	/**
	 * participate() sets this to false once the fallback starts, so the second source is queried
	 * at most once per executor.
	 */
	public void setAllowParticipate(boolean allowParticipate) {
		this.allowParticipate = allowParticipate;
	}

	public NetMode getNetMode() {
		return netMode;
	}

	public void setNetMode(NetMode netMode) {
		this.netMode = netMode;
	}

	public boolean isExecuting() {
		return isExecuting;
	}

	public void setExecuting(boolean isExecuting) {
		this.isExecuting = isExecuting;
	}

	public NormalQueryRequest.Parameters getOnlineParameters() {
		return onlineParameters;
	}

	public void setOnlineParameters(NormalQueryRequest.Parameters onlineParameters) {
		this.onlineParameters = onlineParameters;
	}

	public NormalQueryRequest.Parameters getOfflineParameters() {
		return offlineParameters;
	}

	public void setOfflineParameters(NormalQueryRequest.Parameters offlineParameters) {
		this.offlineParameters = offlineParameters;
	}

	/**
	 * 获取参与者的请求时第一个元素
	 * 
	 * @return {@link NormalQueryResponse}总是返回在线查询结果
	 */
	private NormalQueryResponse getFirstResponse() {
		NormalQueryResponse response = onlineResponse;
		switch (netMode) {
		case ONLINE_FIRST:
			response = onlineResponse;
		case OFFLINE_FIRST:
			NormalQueryResponse response2 = offlineResponse;
			break;

		default:
			break;
		}
		return response;
	}

	private boolean participate() {
		return participate(false);
	}

	/**
	 * 参与者开始监视<br>
	 * 只有在允许参与的情况下生效
	 * 
	 * @param focus
	 *            {@code true}则强制参与，否则只有在全部响应且首选结果未成功时才参与
	 * @see #isAllowParticipate()
	 * @return {@code true}若获取了参与资格，否则{@code false}
	 */
	private boolean participate(boolean focus) {
		// perfect() calls this with focus false and the timeout task calls it with focus true.
		// Without focus, every requested side must have answered and the preferred side must lack
		// a status-0 response. Example: ONLINE_FIRST, online answered with a nonzero status,
		// offline never requested; the flag is cleared and offlineTask() runs.
		boolean participate;
		if (!isAllowParticipate()) {// 没有参与权限直接返回{@code false}
			participate = false;
		} else if (focus || isAllResponded()) {// 有参与权限且有以下之一情况：强制参与或有结果返回
			// 非强制参与时，只判断所参与的在线或离线请求是否成功响应
			if (!focus) {
				if (netMode == NetMode.ONLINE_FIRST) {
					if (isOnlineRespondedSess()) {
						return false;
					}
				} else if (isOfflineRespondedSess()) {
					return false;
				}
			}
			// Cleared before the second query starts, so a later perfect() or timer call cannot
			// start it again.
			setAllowParticipate(false);
			switch (netMode) {
			case ONLINE_FIRST:
				// The offline fallback is now running, so the online timeout is no longer needed.
				cancelTiming();
				// 离线的查询参数
				if (offlineParameters == null) {
					// The missing side's parameters are cloned from the existing ones with the
					// online flag flipped.
					offlineParameters = (NormalQueryRequest.Parameters) onlineParameters.clone();
					offlineParameters.setOnline(false);
				}
				// The fallback always starts from the first page, whatever page the preferred
				// query asked for.
				offlineParameters.setPageNum(1);
				offlineTask();
				break;
			case OFFLINE_FIRST:
				// 在线的查询参数
				if (onlineParameters == null) {
					onlineParameters = (NormalQueryRequest.Parameters) offlineParameters.clone();
					onlineParameters.setOnline(true);
				}
				onlineParameters.setPageNum(1);
				onlineQuery();
				break;

			default:
				break;
			}
			participate = true;
		} else {// 单独的有参与权限，不能结束时情况
			participate = false;
		}
		return participate;
	}

	/**
	 * 完善决定并获取结果<br>
	 * 可能会接着参与
	 * 
	 * @see #participate(boolean)
	 */
	private void perfect() {
		// 若无响应的查询请求都响应了情况下，才考虑完善决定
		if (!isOnlineRespondedSess() && !isOfflineRespondedSess()) {
			// Only reached when neither side holds a status-0 response. If participate() has just
			// started the fallback, concluding waits for its callback; otherwise it waits until
			// every requested side has answered. When either side already has a status-0 response,
			// conclude() runs at once.
			boolean participate = participate(); if (participate) {
				return;
			}
			boolean allResponded = isAllResponded(); if (!allResponded) {
				return;
			}
		}
		conclude();
	}

	private boolean isOnlineRespondedSess() {
		// Usable answer: the response exists, any filter options it names are cached, and its
		// status code is 0.
		return isOnlineResponded() && onlineResponse.getStatusCode() == 0;
	}

	private boolean isOfflineRespondedSess() {
		return isOfflineResponded() && offlineResponse.getStatusCode() == 0;
	}

	/**
	 * 在线和离线都相应了(包括没有响应的情况)
	 */
	private boolean isAllResponded() {
		// A side passes when it was never requested or has answered. The offline side answers as
		// soon as offlineResponse is set; the online side also waits for its filter options.
		return (!onlineRequested || onlineRequested && isOnlineResponded()) && (!offlineRequested || offlineRequested && isOfflineResponded());
	}

	private boolean isOnlineResponded() {
		// An online response that names a filter counts as unanswered until sortOrFilterCache
		// holds that key, which keeps perfect() waiting for requestSortOrFilter().
		return onlineResponse != null && (onlineResponse.getFilter() == null || sortOrFilterCache.get(onlineResponse.getFilter()) != null);
	}

	private boolean isOfflineResponded() {
		return offlineResponse != null;
	}

	private boolean currentTryResponseSameOfSource() {
		// True when the side conclude() is currently trying is the one netMode prefers.
		return tryReturnOnlineResponse == (netMode == NetMode.ONLINE_FIRST);
	}

	/**
	 * 开始决定，并返回最终查询结果
	 */
	private void conclude() {
		// tryReturnOnlineResponse is initialised while netMode is still null, so it starts false
		// and the offline side is tried first. A preferred side without a status-0 response flips
		// the flag and recurses, so at most one flip happens. A non-preferred side without one
		// yields the preferred response. Example, OFFLINE_FIRST: offline status nonzero, flip;
		// online status 0 returns online, otherwise offline.
		NormalQueryResponse response = tryReturnOnlineResponse ? onlineResponse : offlineResponse;
		if (tryReturnOnlineResponse ? isOnlineRespondedSess() : isOfflineRespondedSess()) {
			// 完全响应，则继续
		} else {
			// 未完全响应，则相反来一次
			if (currentTryResponseSameOfSource()) {
				tryReturnOnlineResponse = !tryReturnOnlineResponse;
				conclude();
				return;
			}
			response = netMode == NetMode.ONLINE_FIRST ? onlineResponse : offlineResponse;
		}
		onComplete(response);
	}

	/**
	 * 回调查询结果
	 */
	private void onComplete(NormalQueryResponse response) {
		// isExecuting starts true and is cleared below, so only the first response to get here
		// reaches the listener, and later callbacks are dropped.
		if (isExecuting()) {
			if (response.isOnline()) {
				// The request's participation is turned off only when the answer came from the
				// non-preferred source.
				if (netMode != NetMode.ONLINE_FIRST) {
					queryRequest.setAllowParticipate(false);
				}
				// Cached under the online parameters, since those produced this response. The
				// server's topic name is added to them before they are attached.
				queryRequest.cacheHistoryResponse(onlineParameters, response);
				queryRequest.setNetMode(NetMode.ONLINE_FIRST);
				String topicName = response.getTopicName();
				if (topicName != null) {
					getOnlineParameters().addSearchType(topicName);
				}
				response.setParameters(getOnlineParameters());
			} else {
				if (netMode != NetMode.OFFLINE_FIRST) {
					queryRequest.setAllowParticipate(false);
				}
				queryRequest.cacheHistoryResponse(offlineParameters, response);
				queryRequest.setNetMode(NetMode.OFFLINE_FIRST);
				response.setParameters(getOfflineParameters());
			}
			// Last response and the executing flag are set before onResult, so the listener
			// already sees this executor as finished.
			queryRequest.setLastResponse(response);
			setExecuting(false);
			queryRequest.getQueryListener().onResult(response);
		}
	}

	/**
	 * 检查排序或筛选结果，缓存中没有时向服务端请求<br>
	 * 对bean的直接修改
	 * @return 无需请求时{@code true}，否则{@code false}
	 */
	private boolean checkSortOrFilter() {
		// With no online response there is nothing to check, so no request is needed.
		if(onlineResponse == null){
			return true;
		}
		String filterKey = onlineResponse.getFilter();
		boolean contains = sortOrFilterCache.containsKey(filterKey);
		// On a miss the options are fetched and the response is left without them; the fetch
		// callback stores them in the cache and calls perfect(). On a hit the cached list is
		// attached directly. The caller here ignores the return value.
		if (!contains) {
			requestSortOrFilter();
			return false;
		} else {
			onlineResponse.setSortOrFilter(sortOrFilterCache.get(filterKey));
			return true;
		}
	}

	/**
	 * 在线查询
	 */
	private void onlineQuery() {
		// Set first so isAllResponded() waits for this query.
		onlineRequested = true;

		HttpHandler httpHandler = new QueryHttpHandler(queryRequest.getContext());
		httpHandler.setGzip(true);
		// URL
		if (onlineParameters.isNearby()) {
			httpHandler.setRequest(GlobalConfig.BASE_QUERY_URL + "/" + GlobalConfig.AROUND_QUERY, HttpHandler.HttpRequestType.GET);
		} else {
			httpHandler.setRequest(GlobalConfig.BASE_QUERY_URL + "/" + GlobalConfig.NORMAL_QUERY, HttpHandler.HttpRequestType.GET);
		}
		// 请求参数
		try {
			// A NullPointerException or unsupported charset inside this block is only printed, and
			// later parameters in the block are skipped. Location and paging below are still sent.
			httpHandler.addParamete("city", onlineParameters.getCityCodeOnline() + "");  // 城市code
			httpHandler.addParamete("search_type", onlineParameters.getSearchTypeStr()); // 网络查询类型

			// Route searches send the keywords as type plus a sampled route line, instead of a
			// keywords parameter.
			if (onlineParameters.isRouteNearbySeach()) { // 沿途搜索
				httpHandler.addParamete("type", URLEncoder.encode(onlineParameters.getKeywords(), "UTF-8"));

				// 路线点串
				RouteBase r = onlineParameters.getRouteInfo();
				String strLine = "";
				if (r != null) {
					// Fine points of every segment are joined in order, and segments that return
					// null are skipped.
					List<Point> mPoints = new ArrayList<Point>();
					int segmentNum = r.getSegmentNumber();
					for (int i = 0; i < segmentNum; i++) {
						if (r.getSegmentFinePoints(i) != null) {
							mPoints.addAll(Arrays.asList(r.getSegmentFinePoints(i)));
						}
					}
					int size = mPoints.size();
					int counting = 140; // 路线点采样的基数
					// Taking every dv-th point keeps about 140 points. Example: 300 points gives
					// dv = 300/140+1 = 3, so indices 0, 3, ..., 297 (100 points). Because 300 %
					// 140 = 20 and 300 > 140, the last point, 299, is added below. With 100 points
					// dv is 1 and every point is sent.
					int dv = size / (counting) + 1;
					for (int i = 0; i < size; i++) {
						if (i % dv == 0) {
							// Each point is written lon,lat and followed by %3b, the
							// percent-encoded semicolon.
							strLine = strLine + getStrLocation(mPoints.get(i).y, mPoints.get(i).x) + "%3b";
						}
					}
					if ((size % counting) != 0 && size > counting) {
						strLine = strLine + getStrLocation(mPoints.get(mPoints.size() - 1).y, mPoints.get(mPoints.size() - 1).x) + "%3b";
					}
					// 去掉末尾的分隔符
					strLine = strLine.substring(0, strLine.length() - 3);
				}
				httpHandler.addParamete("line", strLine);
			} else {
				httpHandler.addParamete("keywords",URLEncoder.encode(onlineParameters.getKeywords(), "UTF-8"));
			}
			if (onlineParameters.isSortByDistance()) {// 按距离排序
				// %7C is the percent-encoded vertical bar, so the value reads distance|ASC once
				// decoded.
				httpHandler.addParamete("sort", "distance%7CASC");
				httpHandler.addParamete("use_top","false");
			} 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}catch (NullPointerException e1) {
			e1.printStackTrace();
		}

		// Outside the try block, so a null location throws out of onlineQuery().
		Point currentPoint = onlineParameters.getLocation();// 当前点
		httpHandler.addParamete("location", getStrLocation(currentPoint.y, currentPoint.x));
		httpHandler.addParamete("page_num", onlineParameters.getPageNum() + "");
		httpHandler.addParamete("page_size", onlineParameters.getPageSize() + "");
		Map<String, SortOrFilterOption> selectOptions = onlineParameters.getSelectOptions();
		// Each selected option becomes one parameter named by its root. Only the keywords option
		// is URL-encoded, with the platform default charset of the one-argument URLEncoder.encode.
		for (String key : selectOptions.keySet()) {
			SortOrFilterOption option = selectOptions.get(key);
			if ("keywords".equals(key)) {
				httpHandler.addParamete(option.getRoot().getParamName(), URLEncoder.encode(option.getParamValue()));
			} else {
				httpHandler.addParamete(option.getRoot().getParamName(), option.getParamValue());
			}
		}

		// A non-default visitor source is sent once and then reset, so only the next online query
		// carries it.
		if (!StatisticsUtils.getVisitorSrc().equals(StatisticsUtils.SEARCH_DEFAULT)) {
			httpHandler.addParamete("visitor_src", StatisticsUtils.getVisitorSrc());
			StatisticsUtils.setVisitorSrcDefault();
		}
		httpHandler.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
			@Override
			public void onResponse(int responseCode, String responseStatusLine, byte[] result) {
				// The timeout stops first, so a response that has arrived does not also trigger
				// the forced fallback.
				cancelTiming();
				if (responseCode == 200) {
					if (result != null) {
						try {
							String data = new String(result, "utf-8");
							onlineResponse = new JsonParser<NormalQueryResponse>().Parse(data, NormalQueryResponse.class, queryRequest);
							// 处理排序或筛选
							if (onlineResponse.getFilter() != null && !"null".equals(onlineResponse.getFilter())) {
								checkSortOrFilter();
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							// A body that cannot be decoded or parsed becomes an empty online
							// response with status 0. isOnlineRespondedSess() accepts that, so
							// perfect() goes straight to conclude().
							onlineResponse = new NormalQueryResponse();
							onlineResponse.setOnline(true);
							onlineResponse.setStatusCode(0);
							onlineResponse.setCurrentRequest(queryRequest);
							perfect();
							return;
						} catch (JsonParseException e) {
							onlineResponse = new NormalQueryResponse();
							onlineResponse.setOnline(true);
							onlineResponse.setStatusCode(0);
							onlineResponse.setCurrentRequest(queryRequest);
							perfect();
							return;
						} catch (Exception e) {
							onlineResponse = new NormalQueryResponse();
							onlineResponse.setOnline(true);
							onlineResponse.setStatusCode(0);
							onlineResponse.setCurrentRequest(queryRequest);
							perfect();
							return;
						}
					}
				}

				// A non-200 code or a null body leaves onlineResponse null, so the same empty
				// status-0 placeholder is used.
				if (onlineResponse == null) {
					onlineResponse = new NormalQueryResponse();
					onlineResponse.setOnline(true);
					onlineResponse.setStatusCode(0);
					onlineResponse.setCurrentRequest(queryRequest);
				}
				perfect();

			}
		});
		httpHandler.execute();
	}

	/**
	 * 更新服务端排序或筛选选项(完成后自动完善查询结果)
	 */
	private void requestSortOrFilter() {
		// Read now and captured, so the cache entry goes under the key that triggered this fetch
		// even if onlineResponse changes later.
		final String filterKey = onlineResponse.getFilter() ;
		HttpHandler httpHandler = new QueryHttpHandler(queryRequest.getContext());
		httpHandler.setRequest(GlobalConfig.BASE_QUERY_URL + "/" + GlobalConfig.TOPICCONFIG_QUERY, HttpHandler.HttpRequestType.GET);
		httpHandler.addParamete("data_type", filterKey);// 筛选类型
		httpHandler.setGzip(true);
		httpHandler.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
			@Override
			public void onResponse(int responseCode, String responseStatusLine, byte[] result) {
				// Only a 200 response with a parsable configs array is cached. On failure nothing
				// is stored, and isOnlineResponded() keeps treating the online side as unanswered.
				if (responseCode == 200) {
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(new String(result, "utf-8"));
							List<SortOrFilter> sortOrFilter = SortOrFilter.TO_BEAN.SEARCH.listOf(jsonObject.getJSONArray("configs"));
							sortOrFilterCache.put(filterKey, sortOrFilter);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Called whatever the outcome, so the executor checks again whether it can
				// conclude.
				perfect();
			}
		});
		httpHandler.execute();
	}

	private void offlineTask() {
		// Set before queueing so isAllResponded() waits for the offline side.
		offlineRequested = true;
		try {
			TaskManager.getInstance().addTask(new ISynTask() {

				@Override
				public void execute() {
					offlineQuery();
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			// If queueing is interrupted, an empty offline response with status 0 stands in as the
			// answer.
			offlineResponse = new NormalQueryResponse();
			offlineResponse.setOnline(false);
			offlineResponse.setStatusCode(0);
			offlineResponse.setCurrentRequest(queryRequest);
		}
		// Returns at once unless offlineResponse is already set. Otherwise completion reaches
		// perfect() through the PoiQuery callback or getSortResult().
		perfect();
	}

	/**
	 * 离线查询
	 */
	protected void offlineQuery() {

		// Installs this executor's callback on the shared engine instance before any query runs.
		PoiQuery pq = getPoiQuery();
		// 解析设置回调
		pq.setMode(1); // 设置搜索模式
		int pageIndex = -1;
		// Pages 0 and 1 mean a fresh query. For later pages the engine's current page index is
		// read, so paging can move from it.
		if (offlineParameters.getPageNum() == 0 || 1 == offlineParameters.getPageNum()) {
		} else {
			pageIndex = pq.getCurrentPageIndex();
		}
		pq.setQueryParams(1, offlineParameters.getPageSize()); // 设置每页返回结果数目
		pq.setWmrId(offlineParameters.getCityCode()); // 设置查询城市
		pq.setGeneralSearchWmrId(offlineParameters.getCityCode());
		// A sorted request reads results synchronously through getSortResult() instead of waiting
		// for an engine event.
		if (offlineParameters.isNeedSort()) { // 需要排序
			if (offlineParameters.isSortByDistance()) {
				pq.sortByDistance(); // 按距离
			} else {
				pq.sortByDefault();// 默认排序
			}
			getSortResult(pq);
		} else {
			if (-1 != pageIndex) {
				// The engine moves one page toward the requested page; if it is already there, the
				// query runs again.
				if (pageIndex > offlineParameters.getPageNum()) {
					pq.loadPreviousPage(null);
				} else if (pageIndex < offlineParameters.getPageNum()) {
					pq.loadNextPage(null);
				} else {
					executeTargetQuery(pq);
				}
			} else {
				executeTargetQuery(pq);
			}
		}
	}

	private void executeTargetQuery(PoiQuery pq) {
		pq.setQueryParams(3, 100);
		pq.setMode(1);
		pq.setQueryParams(4, 20000); // 搜索范围
		pq.setQueryParams(19, offlineParameters.getLanguage());
		// Without a type id this is a keyword search, nearby or general. With one it is a category
		// search along the route or around the location, and the id must parse as an int or
		// parseInt throws NumberFormatException.
		if (TextUtils.isEmpty(offlineParameters.getTypeId())) {
			if (offlineParameters.isNearby()) {
				pq.queryNearbyKeyword(offlineParameters.getKeywords(), offlineParameters.getLocation(), null);
			} else {
				pq.queryByKeyword(offlineParameters.getKeywords(), offlineParameters.getLocation(), null);
			}
		} else { // 离线分类搜索
			if (offlineParameters.isRouteNearbySeach()) {
				pq.queryByRoute(offlineParameters.getRouteInfo(), Integer.parseInt(offlineParameters.getTypeId()), offlineParameters.getLocation(), null);
			} else {
				pq.queryNearby(offlineParameters.getLocation(), Integer.parseInt(offlineParameters.getTypeId()), null);
			}
		}
	}

	/**
	 * 将排序后的结果转换成自己的对象
	 */
	private void getSortResult(PoiQuery pq) {
		// Builds the offline response from the engine's current results with status 0, then calls
		// perfect().
		offlineResponse = new NormalQueryResponse();
		offlineResponse.setOnline(false);
		offlineResponse.setStatusCode(0);
		offlineResponse.setCurrentRequest(queryRequest);
		PageNumInfo pnInfo = new PageNumInfo();
		pnInfo.setPageNum(offlineParameters.getPageNum());
		pnInfo.setPageSize(offlineParameters.getPageSize());
		pnInfo.setTotleCount(pq.getTotalResultNumber());
		offlineResponse.setPageNumInfo(pnInfo);
		ArrayList<PoiObj> pois = new ArrayList<PoiObj>();
		int first = 0;
		// Runs from index 0 to the engine's total count rather than over one page, and stops at
		// the first entry whose poiId is Integer.MAX_VALUE or more.
		int last = first + pnInfo.getTotleCount();
		for (int i = first; i < last; i++) {
			PoiFavoriteInfo pfi = pq.getResultAsPoiFavoriteInfo(i);
			if (pfi.fav.poiId >= Integer.MAX_VALUE) {
				break;
			}
			PoiObj poiobj = Tool.data2PoiObj(pfi);
			pois.add(poiobj);
		}
		offlineResponse.setPois(pois);
		perfect();
	}

	protected PoiQuery getPoiQuery() {
		// PoiQuery is a single shared instance, so each call replaces its callback, and events
		// reach whichever executor called this last.
		PoiQuery pq = PoiQuery.getInstance();
		pq.setMode(1); // 设置搜索模式
		pq.setCallback(new PoiQuery.EventHandler() {

			@Override
			public void onPoiQuery(int event, int err, Object data) {
				switch (event) {
				// Events 2 and 5 give a response with the engine's error code as status and no
				// pois. Event 4 builds the result list below. Other events only run perfect().
				case 2:
				case 5:
					offlineResponse = new NormalQueryResponse();
					offlineResponse.setOnline(false);
					offlineResponse.setStatusCode(err);
					offlineResponse.setCurrentRequest(queryRequest);
					break;
				case 4:
					// Filled before it is published: perfect() may run on the caller's thread meanwhile.
					NormalQueryResponse offline = new NormalQueryResponse();
					offline.setOnline(false);
					offline.setStatusCode(err);
					offline.setCurrentRequest(queryRequest);
					PageNumInfo pnInfo = new PageNumInfo();
					pnInfo.setPageNum(offlineParameters.getPageNum());
					pnInfo.setPageSize(offlineParameters.getPageSize());
					pnInfo.setTotleCount(pq.getTotalResultNumber());
					offline.setPageNumInfo(pnInfo);
					ArrayList<PoiObj> pois = new ArrayList<PoiObj>();
					int first = 0;
					int last = first + pnInfo.getTotleCount();
					for (int i = first; i < last; i++) {
						PoiFavoriteInfo pfi = pq.getResultAsPoiFavoriteInfo(i);
						if (pfi.fav.poiId >= Integer.MAX_VALUE) {
							break;
						}
						PoiObj poiobj = Tool.data2PoiObj(pfi);
						// 确定左右方向
						SideInfo sideInfo = pq.getResultRoutePosition(i);
						if (sideInfo != null) {
							poiobj.setSideInfo(sideInfo);
						}
						pois.add(poiobj);
					}
					offline.setPois(pois);
					offlineResponse = offline;
					break;
				default:
					break;
				}
				// Every event ends here. perfect() concludes once offlineResponse is set and
				// nothing else is pending.
				perfect();
			}
		});
		return pq;
	}

	/**
	 * 执行查询
	 */
	public void execute() {
		// Offline-first starts no timer, so its online fallback only comes from participate() once
		// the offline side has answered.
		switch (netMode) {
		case ONLINE_FIRST:
			onlineQuery();
			startTiming();
			break;
		case OFFLINE_FIRST:
			offlineTask();
			break;

		default:
			break;
		}
	}

	// ====================================================【超时】
	private void startTiming() {
		if (timeoutLimit > 0) {
			if (timeoutTimer == null) {
				timeoutTimer = new Timer();
			}
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						participate(true);
					}
				};
			}
			try {
				// On expiry the task calls participate(true), which starts the other source if
				// allowParticipate is still set.
				timeoutTimer.schedule(timerTask, timeoutLimit); // 启动超时定时器
			} catch (IllegalStateException e) {
				// schedule throws IllegalStateException when the timer or task was already
				// cancelled or scheduled; both are then dropped.
				e.printStackTrace();
				cancelTiming();
			} catch (NullPointerException e) {
				e.printStackTrace();
				cancelTiming();
			}
		}
	}

	private void cancelTiming() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	// ===================================================【中间差异方法】
	/**
	 * 在线查询的返回结果
	 */
	private NormalQueryResponse getOnlineResponse() {
		return onlineResponse;
	}

	/**
	 * 离线查询的返回结果
	 */
	private NormalQueryResponse getOfflineResponse() {
		return offlineResponse;
	}

	public static String getStrLocation(int lat, int lon) {
		// Divides each int by 100000 and returns longitude first. Example: lat 3990000, lon
		// 11640000 gives "116.4,39.9".
		return (double)lon / 100000 + "," + (double)lat / 100000;
	}
}
