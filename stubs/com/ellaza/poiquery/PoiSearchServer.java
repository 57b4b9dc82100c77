// Stand-in for the online search service that com.ellaza.android.query and PoiSearch call: a small HTTP server
// on loopback (port chosen at run time) answering /search, /search/around, /search/suggest and
// /search/topicconfig under /search2015 from the POI data file pois.tsv, as JSON.
package com.ellaza.poiquery;

import android.graphics.Point;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class PoiSearchServer {
	private static final int STATUS_OK = 1;
	private static final int STATUS_NO_RESULT = 5;
	private static final int NEARBY_RANGE = 5000;
	private static final String SHARED_PROPERTY = "ellaza.query.url.standin";
	private static PoiSearchServer shared;

	private final HttpServer server;
	/** The request lines served, in order ("/search2015/search?..."). */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	public PoiSearchServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/search2015/", this::handle);
		server.start();
	}

	/**
	 * Starts one server for this class loader and points the setting "ellaza.query.url" (GlobalConfig.BASE_QUERY_URL,
	 * PoiSearch) at it, unless the setting was given by someone else (a test sandbox with its own class loader gets
	 * its own server).
	 */
	public static synchronized PoiSearchServer startShared() throws IOException {
		if (shared == null) {
			shared = new PoiSearchServer();
			if (System.getProperty(PoiSearch.URL_PROPERTY) == null || Boolean.getBoolean(SHARED_PROPERTY)) {
				System.setProperty(PoiSearch.URL_PROPERTY, shared.getUrl());
				System.setProperty(SHARED_PROPERTY, "true");
			}
		}
		return shared;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/search2015";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new PoiSearchServer().getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		served.add(path + (query == null ? "" : "?" + query));
		Map<String, String> params = new HashMap<String, String>();
		parse(query, params);
		parse(readBody(exchange.getRequestBody()), params);
		Object answer;
		String service = path.substring("/search2015/".length());
		if ("search".equals(service) || "search/around".equals(service)) {
			answer = search(params, "search/around".equals(service));
		} else if ("search/suggest".equals(service)) {
			answer = suggest(params);
		} else if ("search/topicconfig".equals(service)) {
			answer = Collections.singletonMap("configs", new ArrayList<Object>());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Keyword search in the city (name or code), or around the location; one page, nearest first. */
	private Map<String, Object> search(Map<String, String> params, boolean around) {
		Point center = point(params.get("location"));
		String city = around ? null : params.get("city");
		int range = around ? (params.containsKey("range") ? Integer.parseInt(params.get("range")) : NEARBY_RANGE) : 0;
		List<PoiData.Entry> found = PoiData.search(params.get("keywords"), null, city, center, range);
		int pageSize = number(params.get("page_size"), 10);
		int pageNum = number(params.get("page_num"), 1);
		List<Map<String, Object>> pois = new ArrayList<Map<String, Object>>();
		for (int i = (pageNum - 1) * pageSize; i >= 0 && i < found.size() && i < pageNum * pageSize; i++) {
			PoiData.Entry e = found.get(i);
			Map<String, Object> poi = new LinkedHashMap<String, Object>();
			poi.put("nid", String.valueOf(e.id));
			poi.put("name", e.name);
			poi.put("typeName", PoiData.typeName(e));
			poi.put("typeCode", String.valueOf(e.types[0]));
			poi.put("distance", center == null ? 0 : PoiData.distance(center, e.point));
			poi.put("phone", e.phone);
			poi.put("address", e.address);
			poi.put("location", location(e.point));
			poi.put("naviLocation", location(e.point));
			poi.put("city", e.city);
			pois.add(poi);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", found.isEmpty() ? STATUS_NO_RESULT : STATUS_OK);
		answer.put("info", found.isEmpty() ? "no result" : "ok");
		answer.put("total", found.size());
		answer.put("pois", pois);
		return answer;
	}

	/** Names that start with the keyword, in the city if one is given. */
	private Map<String, Object> suggest(Map<String, String> params) {
		List<Map<String, Object>> pois = new ArrayList<Map<String, Object>>();
		for (PoiData.Entry e : PoiData.suggest(params.get("keywords"), params.get("city"), point(params.get("location")))) {
			Map<String, Object> poi = new LinkedHashMap<String, Object>();
			poi.put("name", e.name);
			poi.put("district", e.city);
			poi.put("address", e.address);
			pois.add(poi);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("status", pois.isEmpty() ? STATUS_NO_RESULT : STATUS_OK);
		answer.put("total", pois.size());
		answer.put("pois", pois);
		return answer;
	}

	private static void parse(String query, Map<String, String> params) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static int number(String value, int otherwise) {
		int n = value == null ? 0 : (int) Double.parseDouble(value.replace(",", ""));
		return n > 0 ? n : otherwise;
	}

	/** "lon,lat" in degrees to a point in 1/100000 degrees; null if absent. */
	private static Point point(String location) {
		if (location == null || !location.contains(",")) {
			return null;
		}
		String[] lonLat = location.split(",");
		return new Point((int) Math.round(Double.parseDouble(lonLat[0]) * 100000),
				(int) Math.round(Double.parseDouble(lonLat[1]) * 100000));
	}

	private static String location(Point point) {
		return point.x / 100000.0 + "," + point.y / 100000.0;
	}
}
