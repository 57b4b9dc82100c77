/*
 * Runs one search-suggestion request by combining up to three sources: an online keyword query, an
 * online suggestion query and an offline suggestion search through PoiQuery. Each source answers
 * through a callback or, after timeoutLimit milliseconds, through a timer that marks it as failed.
 * Both paths set a "responded" flag and call perfect(), which decides the next step: start the
 * next source, merge results in conclude(), or pick the final answer in concludeAll(). The
 * listener of suggestRequest receives the chosen SuggestQueryResponse, which can be the online,
 * the offline or an empty failed one.
 */
package com.ellaza.android.query.bean.request;

import android.graphics.Point;
import android.util.Log;

import com.ellaza.android.net.HttpHandler;
import com.ellaza.android.query.bean.CityDistributionObj;
import com.ellaza.android.query.bean.NetMode;
import com.ellaza.android.query.bean.SimpleCityObj;
import com.ellaza.android.query.bean.SuggestJsonParser;
import com.ellaza.android.query.bean.SuggestPoi;
import com.ellaza.android.query.bean.response.KeyWordQueryResponse;
import com.ellaza.android.query.bean.response.SuggestQueryResponse;
import com.ellaza.android.query.net.QueryHttpHandler;
import com.ellaza.android.query.task.ISynTask;
import com.ellaza.android.query.task.TaskManager;
import com.ellaza.mapdal.WmrObject;
import com.ellaza.poiquery.GeneralPoiSuggestObject;
import com.ellaza.poiquery.PoiQuery;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 关键词检索和联想检索的请求执行类。处理在线返回数据先后、离线检索、超时处理等
 * 
 */
public class SuggestQueryExecutor {
	/**
	 * Supplies the network mode, location, keywords, service URLs, context and result listener; it
	 * must be set before execute(), since every step reads it.
	 */
	private SuggestRequest suggestRequest;

	public SuggestRequest getSuggestRequest() {
		return suggestRequest;
	}

	public void setSuggestRequest(SuggestRequest suggestRequest) {
		this.suggestRequest = suggestRequest;
	}

	private boolean allowParticipate;

	private boolean isAllowParticipate() {
		return allowParticipate;
	}

	public void setAllowParticipate(boolean allowParticipate) {
		this.allowParticipate = allowParticipate;
	}

	private boolean isExecuting = true;

	public boolean isExecuting() {
		return isExecuting;
	}

	public void setExecuting(boolean isExecuting) {
		this.isExecuting = isExecuting;
	}

	/**
	 * Lock held by the HTTP callbacks and the timer tasks, so that testing and setting a responded
	 * flag and the following perfect() call happen as one step.
	 */
	private Object synObject = new Object();

	/**
	 * Each flag becomes true once its source has answered, failed or timed out. No code here sets
	 * any of them back to false except onlineResponsed, so together they describe a single run of
	 * execute().
	 */
	private boolean suggestRespponsed = false, keyWorldRespponsed = false,
			onlineResponsed = false, offlineResponsed = false;
	/**
	 * Timeout in milliseconds, applied separately to each stage (keyword, suggestion, offline); a
	 * value of 0 or less means startTiming1/2/3 schedule nothing.
	 */
	private int timeoutLimit = 3000;

	/**
	 * Each stage has its own Timer and TimerTask pair; the cancelTiming methods discard both,
	 * because a cancelled Timer or an already scheduled TimerTask cannot be scheduled again.
	 */
	private Timer timeoutTimer1;

	private Timer timeoutTimer2;

	private Timer timeoutTimer3;

	private TimerTask timerTask1;

	private TimerTask timerTask2;

	private TimerTask timerTask3;

	private NormalQueryRequest.Parameters keyWorldParameters = null;

	public NormalQueryRequest.Parameters getKeyWorldParameters() {
		return keyWorldParameters;
	}

	public void setKeyWorldParameters(
			NormalQueryRequest.Parameters keyWorldParameters) {
		this.keyWorldParameters = keyWorldParameters;
	}

	private NormalQueryRequest.Parameters suggestParameters = null;

	public NormalQueryRequest.Parameters getSuggestParameters() {
		return suggestParameters;
	}

	public void setSuggestParameters(
			NormalQueryRequest.Parameters offlineParameters) {
		this.suggestParameters = offlineParameters;
	}

	public static final String SUGGESTQUERYEXECUTOR = "SuggestQueryExecutor";
	private boolean keyWordRequested = false;
	/**
	 * Results of the three sources; perfect(), conclude() and concludeAll() read them after the
	 * matching flag is set.
	 */
	private KeyWordQueryResponse keywordResponse = null;
	private SuggestQueryResponse suggestResponse = null,
			offlineSuggestResponse = null;

	private boolean suggestRequested = false;

	/**
	 * Starts the first stage for the request's mode and arms its timeout: ONLINE_FIRST begins with
	 * the keyword query, OFFLINE_FIRST with the offline search. Any other mode starts nothing and
	 * no result is delivered.
	 */
	public void execute() {
		Log.e(SUGGESTQUERYEXECUTOR, "execute() start");

		switch (suggestRequest.getNetMode()) {
		case ONLINE_FIRST:
			onKeywordQuery();
			startTiming1();
			break;
		case OFFLINE_FIRST:
			offlineTask();
			startTiming3();
			break;
		default:
			break;
		}
		Log.e(SUGGESTQUERYEXECUTOR, "execute() end");
	}

	/**
	 * Runs the offline search as a task through TaskManager. A failure in the task, or an
	 * interruption while adding it, is turned into an offline response with status 0, so perfect()
	 * still moves on.
	 */
	private void offlineTask() {
		try {
			TaskManager.getInstance().addTask(new ISynTask() {
				@Override
				public void execute() {
					try {
						offlineQuery();
					} catch (Exception e) {
						e.printStackTrace();
						offlineSuggestResponse = new SuggestQueryResponse();
						offlineResponsed = true;
						offlineSuggestResponse.setStatusCode(0);
						offlineSuggestResponse.setCurrentRequest(suggestRequest);
						perfect();
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			offlineSuggestResponse = new SuggestQueryResponse();
			offlineResponsed = true;
			offlineSuggestResponse.setStatusCode(0);
			offlineSuggestResponse.setCurrentRequest(suggestRequest);
			perfect();
		}
	}

	/**
	 * Configures the PoiQuery singleton with a callback that turns search events into
	 * offlineSuggestResponse. Event 2 or 5 is treated as failure and event 6 as success; other
	 * events are ignored.
	 */
	protected PoiQuery getPoiQuery() {
		PoiQuery pq = PoiQuery.getInstance();
		pq.setGeneralSearchCallback(new PoiQuery.EventHandlerForGeneralSearch() {

			@Override
			public void onGeneralSearch(int event, int err, Object data) {
				// A late event after the timeout or a failure has already set the offline result
				// is dropped, so perfect() runs only once for the offline stage.
				if (offlineResponsed) {
					return;
				}
				switch (event) {
				case 2:
				case 5:
					// failed
					offlineSuggestResponse = new SuggestQueryResponse();
					offlineResponsed = true;
					offlineSuggestResponse.setStatusCode(0);
					offlineSuggestResponse.setCurrentRequest(suggestRequest);
					perfect();
					break;
				case 6: {
					offlineSuggestResponse = new SuggestQueryResponse();
					offlineSuggestResponse.setStatusCode(200);
					offlineSuggestResponse.setCurrentRequest(suggestRequest);
					offlineSuggestResponse.setOnline(false);
					List<SuggestPoi> pois = new ArrayList<SuggestPoi>();
					int poiResultNumber = PoiQuery.getInstance().getSuggestionNumber();
					
					// At most 10 suggestions are copied: with 25 results, indices 0 to 9 are taken
					// and the loop stops at i == 10.
					for (int i = 0; i < poiResultNumber; i++) {
						if(i==10) {
							break;
						}
						GeneralPoiSuggestObject object = PoiQuery.getInstance().getSuggestionResult(i);
						int id = object.cityId;
						// The district name is looked up from the result's city id, while the
						// address is set from the city name that the result carries.
						WmrObject obj = new WmrObject(id);
						SuggestPoi bean = new SuggestPoi();
						bean.setDistrict(obj.chsName);
						bean.setDateType(0);
						bean.setAddress(object.cityName);
						bean.setFormKeyword(false);
						bean.setName(object.keyword);
						bean.setSuggestType(object.type);
						pois.add(bean);
					}
					// Status stays 200 even when pois is empty, and concludeAll() delivers an
					// offline response with status 200 as soon as it sees one.
					offlineResponsed = true;
					offlineSuggestResponse.setSuggestPois(pois);
					perfect();
					break;
				}
				default:
					break;
				}
			}
		});
		return pq;
	}

	/**
	 * Starts an asynchronous offline search; the result arrives later through the callback
	 * installed by getPoiQuery().
	 */
	protected void offlineQuery() throws Exception {
		try {
			PoiQuery pq = getPoiQuery();
			pq.setMode(1);
			// The location is "lon,lat" in degrees, scaled by 100000 and truncated:
			// "116.39748,39.90882" gives Point(11639748, 3990882). A location with no comma or
			// with text that is not a number throws here.
			String[] s = suggestRequest.getLocation().split(",");
			double lon = 100000 * Double.parseDouble(s[0]);
			double lat = 100000 * Double.parseDouble(s[1]);
			Point point = new Point((int) lon, (int) lat);
			pq.searchSuggestList(suggestRequest.getKeywords(), point,
					7);
		} catch (Exception e) {
			// Rethrown so that the handler in offlineTask() records an offline failure.
			throw e;
		}
	}

	/**
	 * Posts to the suggestion service and stores the parsed SuggestQueryResponse. It is started
	 * only from perfect() or concludeAll(), after the keyword stage is finished, so the two online
	 * queries run one after the other.
	 */
	private void onSuggestQuery() {
		Log.e(SUGGESTQUERYEXECUTOR, "onSuggestQuery() start");
		HttpHandler httpHandler = new QueryHttpHandler(
				suggestRequest.getContext());
		httpHandler.setRequest(suggestRequest.getSuggestServiceUrl(),
				HttpHandler.HttpRequestType.POST);
		httpHandler.setGzip(true);
		httpHandler.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
			@Override
			public void onResponse(final int responseCode,
					final String responseStatusLine, final byte[] result) {
				synchronized (synObject) {
					Log.e(SUGGESTQUERYEXECUTOR, "onSuggestQuery() "
							+ "onResponse " + responseCode + " , "
							+ responseStatusLine);
					// Ignores a response that arrives after timer 2 has already marked the
					// suggestion stage as timed out.
					if (suggestRespponsed) {
						return;
					}
					suggestRespponsed = true;
					// Stops the timeout first, so the timer task cannot report a failure for a
					// stage that has just answered.
					cancelTiming2();
					if (responseCode == 200 && result != null) {
						try {
							String data = new String(result, "utf-8");
							SuggestJsonParser<SuggestQueryResponse> jsonParser = new SuggestJsonParser<SuggestQueryResponse>();
							suggestResponse = jsonParser.Parse(data, SuggestQueryResponse.class, suggestRequest);
							Log.e(SUGGESTQUERYEXECUTOR, "onSuggestQuery() "
									+ "onResponse "
									+ suggestResponse.toString());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}
					// A non-200 code, a null body or a parse that yields null still leaves a
					// response object, so later steps can read its status code.
					if (suggestResponse == null) {
						suggestResponse = new SuggestQueryResponse();
					}
					// The HTTP code overwrites any status from parsing; conclude() later treats
					// only 200 as success.
					suggestResponse.setStatusCode(responseCode);
					perfect();
				}
			}
		});

		httpHandler.execute();
		Log.e(SUGGESTQUERYEXECUTOR, "onSuggestQuery() end");
	}

	/**
	 * 关键词检索
	 */
	private void onKeywordQuery() {
		// Sends a GET to the keyword service and stores the parsed KeyWordQueryResponse in the
		// same way as onSuggestQuery(). In both modes this is the first online stage, and its
		// completion leads to the suggestion query.
		Log.e(SUGGESTQUERYEXECUTOR, "onKeywordQuery() start ");
		HttpHandler httpHandler = new QueryHttpHandler(
				suggestRequest.getContext());
		httpHandler.setRequest(suggestRequest.getKeywordServiceUrl(),
				HttpHandler.HttpRequestType.GET);
		httpHandler.setGzip(true);
		httpHandler.setHttpHandlerListener(new HttpHandler.HttpHandlerListener() {
			@Override
			public void onResponse(int responseCode,
					final String responseStatusLine, final byte[] result) {
				synchronized (synObject) {
					Log.e(SUGGESTQUERYEXECUTOR, "onKeywordQuery() "
							+ "onResponse " + responseCode + " , "
							+ responseStatusLine);

					// Drops a response that arrives after timer 1 has already recorded a timeout.
					if (keyWorldRespponsed) {
						return;
					}
					keyWorldRespponsed = true;
					cancelTiming1();
					if (responseCode == 200 && result != null) {
						try {
							String data = new String(result, "utf-8");
							SuggestJsonParser<KeyWordQueryResponse> jsonParser = new SuggestJsonParser<KeyWordQueryResponse>();
							keywordResponse = jsonParser.Parse(data,
									KeyWordQueryResponse.class, suggestRequest);
							Log.e(SUGGESTQUERYEXECUTOR, "onKeywordQuery() "
									+ "onResponse "
									+ keywordResponse.toString());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					if (keywordResponse == null) {
						keywordResponse = new KeyWordQueryResponse();
					}
					keywordResponse.setStatusCode(responseCode);
					perfect();
				}
			}
		});

		httpHandler.execute();
		Log.e(SUGGESTQUERYEXECUTOR, "onKeywordQuery() end ");
	}

	/**
	 * 对在线结果和离线结果进行处理。（非线程安全）
	 */
	private void perfect() {
		// Callers hold synObject, or run on a path started from execute(). In ONLINE_FIRST, any
		// offline answer settles the request, because the offline stage runs only after the online
		// stages have finished.
		if (suggestRequest.getNetMode() == NetMode.ONLINE_FIRST) {
			if (offlineResponsed) {
				concludeAll();
			} else if (keyWorldRespponsed && suggestRespponsed) {
				conclude();
			} else if (keyWorldRespponsed && !suggestRespponsed) {
				// The keyword stage has finished but the suggestion stage has not started, so the
				// suggestion query is launched now; while the keyword stage is still pending,
				// nothing happens.
				onSuggestQuery();
				startTiming2();
			}
		} else {
			// In OFFLINE_FIRST, online results count only once both online stages are done. While
			// the offline stage is pending nothing happens; after it, concludeAll() either
			// delivers or starts the next online stage.
			onlineResponsed = keyWorldRespponsed && suggestRespponsed;

			if (offlineResponsed && onlineResponsed) {
				conclude();
			} else if (offlineResponsed) {
				concludeAll();
			}
		}
	}

	/**
	 * 总结
	 */
	private void conclude() {
		// Merges the keyword result into suggestResponse. Entries built from the keyword response
		// are placed before the service's suggestions, and which entries are built depends on
		// getDataType().
		if (keywordResponse != null
				&& keywordResponse.getStatusCode() == 200) {
			if (suggestResponse == null) {
				suggestResponse = new SuggestQueryResponse();
			}
			List<SuggestPoi> pois = suggestResponse.getSuggestPois();
			if (pois == null) {
				List<SuggestPoi> pois1 = new ArrayList<SuggestPoi>();
				suggestResponse.setSuggestPois(pois1);
			}

			List<SuggestPoi> keyWordPois = new ArrayList<SuggestPoi>();
			SuggestPoi poiDirect;
			switch (keywordResponse.getDataType()) {
			// Each correction becomes one entry named after the correction text, with suggest type
			// 1.
			case 1:// corrections
				for (int i = 0; i < keywordResponse.getCorrections().size(); i++) {
					SuggestPoi poi = new SuggestPoi();
					poi.setName(keywordResponse.getCorrections().get(i));
					poi.setSuggestType(1);
					poi.setFormKeyword(true);
					poi.setDateType(keywordResponse.getDataType());
					keyWordPois.add(poi);
				}
				// Inserting at index 0 keeps the keyword entries in front: corrections [a, b] with
				// suggestions [x] give [a, b, x].
				suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				break;
			case 3:// cities
				// Each city becomes one entry holding the typed keywords plus that city's name as
				// district.
				for (int i = 0; i < keywordResponse.getCities().size(); i++) {
					SuggestPoi poi1 = new SuggestPoi();
					poi1.setName(suggestRequest.getKeywords());
					poi1.setDistrict(keywordResponse.getCities().get(i)
							.getName());
					poi1.setFormKeyword(true);
					poi1.setDateType(keywordResponse.getDataType());
					keyWordPois.add(poi1);
				}
				suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				break;
			case 4:// corrections, otherwise cities
				// Corrections take priority; city entries are built only when the correction list
				// is empty.
				if (keywordResponse.getCorrections().size() > 0) {
					for (int i = 0; i < keywordResponse.getCorrections().size(); i++) {

						SuggestPoi poi1 = new SuggestPoi();
						poi1.setName(keywordResponse.getCorrections().get(i));
						poi1.setSuggestType(1);
						poi1.setFormKeyword(true);
						poi1.setDateType(keywordResponse.getDataType());
						keyWordPois.add(poi1);
					}
					suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				} else {
					for (int i = 0; i < keywordResponse.getCities().size(); i++) {
						SuggestPoi poi1 = new SuggestPoi();
						poi1.setName(suggestRequest.getKeywords());
						poi1.setDistrict(keywordResponse.getCities().get(i)
								.getName());
						poi1.setFormKeyword(true);
						keyWordPois.add(poi1);
						poi1.setDateType(keywordResponse.getDataType());
					}
					suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				}
				break;
			case 8:
			case 9:// current district
				// Exactly one entry is added: the typed keywords with the current district's name.
				poiDirect = new SuggestPoi();
				poiDirect.setName(suggestRequest.getKeywords());
				poiDirect.setDistrict(keywordResponse.getCurrentDistrict()
						.getName());
				keyWordPois.add(poiDirect);
				poiDirect.setFormKeyword(true);
				poiDirect.setDateType(keywordResponse.getDataType());
				suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				break;
			case 16:// suggested cities
				// Like case 3, but with the simple names of the suggested cities.
				for (int i = 0; i < keywordResponse.getSuggestCities().size(); i++) {
					SuggestPoi poi1 = new SuggestPoi();
					poi1.setName(suggestRequest.getKeywords());
					poi1.setDistrict(keywordResponse.getSuggestCities().get(i)
							.getSimpleName());
					poi1.setFormKeyword(true);
					poi1.setDateType(keywordResponse.getDataType());
					keyWordPois.add(poi1);
				}
				suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				break;
			case 17:// corrections, otherwise suggested cities
				if (keywordResponse.getCorrections().size() > 0) {
					for (int i = 0; i < keywordResponse.getCorrections().size(); i++) {

						SuggestPoi poi1 = new SuggestPoi();
						poi1.setName(keywordResponse.getCorrections().get(i));
						poi1.setSuggestType(1);
						poi1.setFormKeyword(true);
						poi1.setDateType(keywordResponse.getDataType());
						keyWordPois.add(poi1);
					}
					suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				} else {
					for (int i = 0; i < keywordResponse.getSuggestCities().size(); i++) {
						SuggestPoi poi1 = new SuggestPoi();
						poi1.setName(suggestRequest.getKeywords());
						poi1.setDistrict(keywordResponse.getSuggestCities()
								.get(i).getSimpleName());
						poi1.setFormKeyword(true);
						poi1.setDateType(keywordResponse.getDataType());
						keyWordPois.add(poi1);
					}
					suggestResponse.getSuggestPois().addAll(0, keyWordPois);
				}
				break;
			default:
				break;
			}
		}
		// Success needs at least one merged entry. For example, keyword 200 with type 3 and two
		// cities, plus a suggestion timeout with no entries, gives 2 entries and status 200; with
		// no entries at all the status becomes 0. If neither source returned 200, the status is
		// left as set.
		if ((keywordResponse != null && keywordResponse.getStatusCode() == 200)
				|| (suggestResponse != null && suggestResponse.getStatusCode() == 200)) {
			if (suggestResponse.getSuggestPois() != null
					&& suggestResponse.getSuggestPois().size() != 0) {
				suggestResponse
						.setStatusCode(200);
				suggestResponse.setOnline(true);
			} else
				suggestResponse.setStatusCode(0);
		}
		if (suggestResponse != null) {
            suggestResponse.setCurrentRequest(suggestRequest);
        }
		// Marks the online side as finished, so concludeAll() may deliver suggestResponse or fall
		// back to the offline stage.
		onlineResponsed = true;
		concludeAll();
	}

	/**
	 * 总结全部
	 */
	private void concludeAll() {
		// Order of preference: an offline success, then an online success; otherwise the mode
		// decides whether to start another stage or to deliver the failed offline response.
		if (offlineResponsed && offlineSuggestResponse.getStatusCode() == 200) {
			suggestRequest.getQueryListener().onResult(offlineSuggestResponse);
		} else if (onlineResponsed
				&& suggestResponse.getStatusCode() == 200) {
			suggestRequest.getQueryListener().onResult(suggestResponse);
		} else {
			// In OFFLINE_FIRST the offline stage has failed, so the online stages run next; once
			// they have also finished without success, the failed offline response is delivered.
			if (suggestRequest.getNetMode() == NetMode.OFFLINE_FIRST) {
				if (onlineResponsed) {
					suggestRequest.getQueryListener().onResult(
							offlineSuggestResponse);
				} else {
					// Neither online stage has started, so the keyword query goes first; otherwise
					// the keyword stage is done and the suggestion query follows.
					if (!keyWorldRespponsed && !suggestRespponsed) {
						onKeywordQuery();
						startTiming1();
					} else {
						onSuggestQuery();
						startTiming2();
					}
				}
			} else if (onlineResponsed && !offlineResponsed) {
				// In ONLINE_FIRST the online result failed, so the offline search is tried as a
				// fallback with its own timeout.
				offlineTask();
				startTiming3();
			} else {
				// All stages have finished without success; the offline response, whose status is
				// not 200, is delivered so the listener still gets an answer.
				suggestRequest.getQueryListener().onResult(
						offlineSuggestResponse);
			}
		}
	}

	/**
	 * Arms the keyword timeout. On expiry, or if scheduling throws, the keyword stage is recorded
	 * as answered with status 0 and perfect() moves on as if the service had failed.
	 */
	private void startTiming1() {
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming1() start ");
		if (timeoutLimit > 0) {
			if (timeoutTimer1 == null) {
				timeoutTimer1 = new Timer();
			}
			if (timerTask1 == null) {
				timerTask1 = new TimerTask() {
					@Override
					public void run() {
						synchronized (synObject) {
							// Runs only if no HTTP response arrived first; the flag check under
							// synObject makes the timeout and the response exclude each other.
							if (!keyWorldRespponsed) {
								Log.e(SUGGESTQUERYEXECUTOR, "startTiming1() run ");
								keyWorldRespponsed = true;
								if (keywordResponse == null) {
									keywordResponse = new KeyWordQueryResponse();
								}
								keywordResponse.setStatusCode(0);
								perfect();
							}
						}
					}
				};
			}
			try {
				timeoutTimer1.schedule(timerTask1, timeoutLimit);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				cancelTiming1();
				keyWorldRespponsed = true;
				if (keywordResponse == null) {
					keywordResponse = new KeyWordQueryResponse();
				}
				keywordResponse.setStatusCode(0);
				perfect();
			} catch (NullPointerException e) {
				e.printStackTrace();
				cancelTiming1();
				keyWorldRespponsed = true;
				if (keywordResponse == null) {
					keywordResponse = new KeyWordQueryResponse();
				}
				keywordResponse.setStatusCode(0);
				perfect();
			}
		}
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming1() end ");
	}

	/**
	 * Arms the offline timeout. If PoiQuery does not report within timeoutLimit, or scheduling
	 * fails, the offline result becomes an empty response with status 0.
	 */
	private void startTiming3() {
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming1() start ");
		if (timeoutLimit > 0) {
			if (timeoutTimer3 == null) {
				timeoutTimer3 = new Timer();
			}
			if (timerTask3 == null) {
				timerTask3 = new TimerTask() {
					@Override
					public void run() {
						synchronized (synObject) {
							if (!offlineResponsed) {
								Log.e(SUGGESTQUERYEXECUTOR, "startTiming3() run ");
								offlineSuggestResponse = new SuggestQueryResponse();
								offlineResponsed = true;
								offlineSuggestResponse.setStatusCode(0);
								perfect();
							}
						}
					}
				};
			}
			try {
				timeoutTimer3.schedule(timerTask3, timeoutLimit);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				cancelTiming3();
				offlineSuggestResponse = new SuggestQueryResponse();
				offlineResponsed = true;
				offlineSuggestResponse.setStatusCode(0);
				perfect();
			} catch (NullPointerException e) {
				e.printStackTrace();
				cancelTiming3();
				offlineSuggestResponse = new SuggestQueryResponse();
				offlineResponsed = true;
				offlineSuggestResponse.setStatusCode(0);
				perfect();
			}
		}
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming3() end ");

	}

	/**
	 * Arms the suggestion timeout in the same way as the keyword one; on expiry suggestResponse
	 * keeps any existing object and gets status 0.
	 */
	private void startTiming2() {
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming2() start ");
		if (timeoutLimit > 0) {
			if (timeoutTimer2 == null) {
				timeoutTimer2 = new Timer();
			}
			if (timerTask2 == null) {
				timerTask2 = new TimerTask() {
					@Override
					public void run() {
						synchronized (synObject) {
							if (!suggestRespponsed) {
								Log.e(SUGGESTQUERYEXECUTOR, "startTiming2()  ");
								suggestRespponsed = true;
								if (suggestResponse == null) {
									suggestResponse = new SuggestQueryResponse();
								}
								suggestResponse.setStatusCode(0);
								perfect();
							}
						}
					}
				};
			}
			try {
				timeoutTimer2.schedule(timerTask2, timeoutLimit);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				cancelTiming2();
				suggestRespponsed = true;
				if (suggestResponse == null) {
					suggestResponse = new SuggestQueryResponse();
				}
				suggestResponse.setStatusCode(0);
				perfect();
			} catch (NullPointerException e) {
				e.printStackTrace();
				cancelTiming2();
				suggestRespponsed = true;
				if (suggestResponse == null) {
					suggestResponse = new SuggestQueryResponse();
				}
				suggestResponse.setStatusCode(0);
				perfect();
			}
		}
		Log.e(SUGGESTQUERYEXECUTOR, "startTiming2()  ");
	}

	/**
	 * Discards timer 1 and its task and clears both fields, so a later startTiming1() creates a
	 * fresh pair that can be scheduled.
	 */
	private void cancelTiming1() {
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming1() start ");
		if (timeoutTimer1 != null) {
			timeoutTimer1.cancel();
			timeoutTimer1 = null;
		}
		if (timerTask1 != null) {
			timerTask1.cancel();
			timerTask1 = null;
		}
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming1() end ");
	}
	private void cancelTiming2() {
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming2() start ");

		if (timeoutTimer2 != null) {
			timeoutTimer2.cancel();
			timeoutTimer2 = null;
		}
		if (timerTask2 != null) {
			timerTask2.cancel();
			timerTask2 = null;
		}
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming2() end ");
	}
	private void cancelTiming3() {
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming1() start ");
		if (timeoutTimer3 != null) {
			timeoutTimer3.cancel();
			timeoutTimer3 = null;
		}
		if (timerTask3 != null) {
			timerTask3.cancel();
			timerTask3 = null;
		}
		Log.e(SUGGESTQUERYEXECUTOR, "cancelTiming1() end ");

	}
}
