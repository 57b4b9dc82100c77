// Stand-in for the offline POI engine (native): keyword, nearby, type and route queries and prefix suggestions
// over the POI data file pois.tsv, ordered by distance and paged; results are reported through the callbacks.
package com.ellaza.poiquery;

import android.graphics.Point;

import com.ellaza.mapdal.WmrObject;
import com.ellaza.navi.RouteBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiQuery {

	public interface EventHandler {
		/** event 1 started, 2 failed (status 2 no result), 4 page loaded, 8 page failed. */
		void onPoiQuery(int event, int status, Object userData);
	}

	public interface EventHandlerForGeneralSearch {
		/** event 6 suggestions ready, 2 failed. */
		void onGeneralSearch(int event, int status, Object userData);
	}

	private static final PoiQuery INSTANCE = new PoiQuery();
	private static final int DEFAULT_RANGE = 5000;

	private boolean inited;
	private int mode;
	private EventHandler callback;
	private EventHandlerForGeneralSearch generalSearchCallback;
	private int wmrId = -1;
	private int generalSearchWmrId = -1;
	private int pageSize = 10;
	private int maxResults = 100;
	private int range;
	private int pageIndex;
	private Point center;
	private List<PoiData.Entry> results = new ArrayList<PoiData.Entry>();
	private List<SideInfo> sides;
	private List<PoiData.Entry> suggestions = new ArrayList<PoiData.Entry>();

	public static PoiQuery getInstance() {
		return INSTANCE;
	}

	public boolean isInited() {
		return inited;
	}

	public void init(PoiQueryInitParams params) {
		inited = true;
	}

	public void cleanup() {
		inited = false;
		results.clear();
		suggestions.clear();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setCallback(EventHandler callback) {
		this.callback = callback;
	}

	public void setGeneralSearchCallback(EventHandlerForGeneralSearch callback) {
		this.generalSearchCallback = callback;
	}

	public void setWmrId(int wmrId) {
		this.wmrId = wmrId;
	}

	public void setGeneralSearchWmrId(int wmrId) {
		this.generalSearchWmrId = wmrId;
	}

	/** 1: page size, 3: most results, 4: range in metres of nearby queries; others are kept by the engine. */
	public void setQueryParams(int param, int value) {
		switch (param) {
		case 1:
			pageSize = value;
			break;
		case 3:
			maxResults = value;
			break;
		case 4:
			range = value;
			break;
		default:
			break;
		}
	}

	public String getHostUrl(int service) {
		return PoiSearch.hostUrl();
	}

	public void queryByKeyword(String keyword, Point point, Object userData) {
		run(PoiData.search(keyword, null, cityOf(wmrId), point, 0), point, null, userData);
	}

	/** The name of the WorldManager area with that id; null (no filter) for -1 or an unknown id. */
	private static String cityOf(int wmrId) {
		return new WmrObject(wmrId).chsName;
	}

	public void queryNearbyKeyword(String keyword, Point point, Object userData) {
		run(PoiData.search(keyword, null, null, point, nearbyRange()), point, null, userData);
	}

	public void queryNearby(Point point, int typeId, Object userData) {
		run(PoiData.search(null, new int[] { typeId }, null, point, nearbyRange()), point, null, userData);
	}

	public void queryNearbyPoiTypes(Point point, int[] typeIds, Object userData) {
		run(PoiData.search(null, typeIds, null, point, nearbyRange()), point, null, userData);
	}

	/** Entries of the type within range of any shape point of the route, each with its side of the route. */
	public void queryByRoute(RouteBase route, int typeId, Point point, Object userData) {
		List<Point> line = new ArrayList<Point>();
		for (int i = 0; route != null && i < route.getSegmentNumber(); i++) {
			Point[] points = route.getSegmentFinePoints(i);
			if (points != null) {
				Collections.addAll(line, points);
			}
		}
		List<PoiData.Entry> found = new ArrayList<PoiData.Entry>();
		List<SideInfo> foundSides = new ArrayList<SideInfo>();
		for (PoiData.Entry e : PoiData.search(null, new int[] { typeId }, null, point, 0)) {
			int best = -1;
			for (int i = 0; i < line.size(); i++) {
				if (best == -1 || PoiData.distance(line.get(i), e.point) < PoiData.distance(line.get(best), e.point)) {
					best = i;
				}
			}
			if (best == -1 || PoiData.distance(line.get(best), e.point) > nearbyRange()) {
				continue;
			}
			Point a = line.get(Math.max(0, best - 1));
			Point b = line.get(Math.min(line.size() - 1, Math.max(1, best)));
			long cross = (long) (b.x - a.x) * (e.point.y - a.y) - (long) (b.y - a.y) * (e.point.x - a.x);
			SideInfo side = new SideInfo();
			side.side = cross > 0 ? 0 : 1;
			side.distance = PoiData.distance(line.get(best), e.point);
			found.add(e);
			foundSides.add(side);
		}
		run(found, point, foundSides, userData);
	}

	private int nearbyRange() {
		return range > 0 ? range : DEFAULT_RANGE;
	}

	private void run(List<PoiData.Entry> found, Point point, List<SideInfo> foundSides, Object userData) {
		center = point;
		pageIndex = 0;
		results = found.size() > maxResults ? new ArrayList<PoiData.Entry>(found.subList(0, maxResults)) : found;
		sides = foundSides;
		notify(1, 0, userData);
		if (results.isEmpty()) {
			notify(2, 2, userData);
		} else {
			notify(4, 0, userData);
		}
	}

	private void notify(int event, int status, Object userData) {
		if (callback != null) {
			callback.onPoiQuery(event, status, userData);
		}
	}

	public void sortByDistance() {
		if (center != null) {
			Collections.sort(results, new Comparator<PoiData.Entry>() {
				@Override
				public int compare(PoiData.Entry a, PoiData.Entry b) {
					return PoiData.distance(center, a.point) - PoiData.distance(center, b.point);
				}
			});
		}
	}

	/** The order of the data file. */
	public void sortByDefault() {
		Collections.sort(results, new Comparator<PoiData.Entry>() {
			@Override
			public int compare(PoiData.Entry a, PoiData.Entry b) {
				return a.id - b.id;
			}
		});
	}

	public int getResultNumber() {
		return results.size();
	}

	public int getTotalResultNumber() {
		return results.size();
	}

	public int getCurrentPageIndex() {
		return pageIndex;
	}

	public int getCurrentPageFirstResultIndex() {
		return pageIndex * pageSize;
	}

	public int getCurrentPageLastResultIndex() {
		return Math.min(results.size(), (pageIndex + 1) * pageSize) - 1;
	}

	public boolean hasNextPage() {
		return (pageIndex + 1) * pageSize < results.size();
	}

	public void loadNextPage(Object userData) {
		if (hasNextPage()) {
			pageIndex++;
			notify(4, 0, userData);
		} else {
			notify(8, 2, userData);
		}
	}

	public void loadPreviousPage(Object userData) {
		if (pageIndex > 0) {
			pageIndex--;
			notify(4, 0, userData);
		} else {
			notify(8, 2, userData);
		}
	}

	public PoiFavoriteInfo getResultAsPoiFavoriteInfo(int index) {
		if (index < 0 || index >= results.size()) {
			return null;
		}
		return PoiFavoriteInfo.of(results.get(index), center);
	}

	/** Only route queries know the side of a result. */
	public SideInfo getResultRoutePosition(int index) {
		return sides == null || index < 0 || index >= sides.size() ? null : sides.get(index);
	}

	public void searchSuggestList(String keyword, Point point, int count) {
		List<PoiData.Entry> found = PoiData.suggest(keyword, cityOf(generalSearchWmrId), point);
		suggestions = found.size() > count ? new ArrayList<PoiData.Entry>(found.subList(0, count)) : found;
		if (generalSearchCallback != null) {
			generalSearchCallback.onGeneralSearch(suggestions.isEmpty() ? 2 : 6, 0, null);
		}
	}

	public int getSuggestionNumber() {
		return suggestions.size();
	}

	public GeneralPoiSuggestObject getSuggestionResult(int index) {
		PoiData.Entry e = suggestions.get(index);
		GeneralPoiSuggestObject object = new GeneralPoiSuggestObject();
		object.cityId = e.cityCode;
		object.cityName = e.city;
		object.keyword = e.name;
		object.type = 0;
		return object;
	}
}
