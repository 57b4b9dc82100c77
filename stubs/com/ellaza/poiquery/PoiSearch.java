// Stand-in for the online POI engine: keyword and nearby search, paged, over HTTP against the search service at the
// address in the system property "ellaza.query.url" (PoiSearchServer on loopback in tests). Events go to the
// listener from the request thread: 5 started, 2 page loaded, 0 finished, 1 failed (getError: 10 no network,
// 11 time-out, 9 no result), 4 cancelled.
package com.ellaza.poiquery;

import android.graphics.Point;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	public interface Listener {
		void onPoiSearch(int event);
	}

	public static final String URL_PROPERTY = "ellaza.query.url";

	private Listener listener;
	private int pageSize = 10;
	private boolean nearby;
	private String city;
	private Point center;
	private String keyword;
	private final List<PoiItem> items = new ArrayList<PoiItem>();
	private int sum;
	private int loadedPages;
	private int error;
	private String errorInfo;
	private volatile boolean cancelled;

	static String hostUrl() {
		return System.getProperty(URL_PROPERTY, "http://query.example/search2015");
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void forceNearBy(boolean nearby) {
		this.nearby = nearby;
	}

	public void setChildrenLevel(int level) {
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCenter(Point center) {
		this.center = center;
	}

	public void searchWithKeyword(String keyword) {
		this.keyword = keyword;
		synchronized (items) {
			items.clear();
			sum = 0;
			loadedPages = 0;
		}
		cancelled = false;
		listener.onPoiSearch(5);
		load(1);
	}

	public boolean hasNextPage() {
		return getCurrentPoiNum() < sum;
	}

	public void loadNextPage() {
		load(loadedPages + 1);
	}

	public void cancelSearch() {
		cancelled = true;
		listener.onPoiSearch(4);
	}

	public int getError() {
		return error;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public int getPoiItemSum() {
		return sum;
	}

	public int getCurrentPoiNum() {
		synchronized (items) {
			return items.size();
		}
	}

	public PoiItem getPoiItemByIndex(int index) {
		synchronized (items) {
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}
	}

	private void load(final int pageNum) {
		new Thread("PoiSearch") {
			@Override
			public void run() {
				int event = request(pageNum);
				if (!cancelled) {
					listener.onPoiSearch(event);
					if (event == 2) {
						listener.onPoiSearch(0);
					}
				}
			}
		}.start();
	}

	private int request(int pageNum) {
		try {
			String url = hostUrl() + (nearby ? "/search/around" : "/search") + "?city=" + encode(city)
					+ "&keywords=" + encode(keyword) + "&location=" + center.x / 100000.0 + "," + center.y / 100000.0
					+ "&page_num=" + pageNum + "&page_size=" + pageSize;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				return fail(1, connection.getResponseMessage());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			JsonObject json = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
			JsonArray pois = json.has("pois") ? json.getAsJsonArray("pois") : new JsonArray();
			if (pois.size() == 0) {
				return fail(9, "no result");
			}
			synchronized (items) {
				sum = json.get("total").getAsInt();
				loadedPages = pageNum;
				for (JsonElement element : pois) {
					JsonObject poi = element.getAsJsonObject();
					PoiItem item = new PoiItem();
					item.name = poi.get("name").getAsString();
					item.typeName = poi.get("typeName").getAsString();
					item.phoneNum = poi.get("phone").getAsString();
					item.address = poi.get("address").getAsString();
					item.position = point(poi.get("location").getAsString());
					item.entryPoint = point(poi.get("naviLocation").getAsString());
					item.distance = poi.get("distance").getAsInt();
					items.add(item);
				}
			}
			return 2;
		} catch (SocketTimeoutException e) {
			return fail(11, e.toString());
		} catch (java.io.IOException e) {
			return fail(10, e.toString());
		} catch (RuntimeException e) {
			return fail(1, e.toString());
		}
	}

	private int fail(int code, String info) {
		error = code;
		errorInfo = info;
		return 1;
	}

	private static Point point(String location) {
		String[] lonLat = location.split(",");
		return new Point((int) Math.round(Double.parseDouble(lonLat[0]) * 100000),
				(int) Math.round(Double.parseDouble(lonLat[1]) * 100000));
	}

	private static String encode(String value) throws java.io.UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
