// Stand-in for the POI engine's data store: reads the small POI file pois.tsv beside it (names, type ids,
// points, addresses, cities, phones) and answers keyword, nearby, type and prefix look-ups, ordered by distance.
package com.ellaza.poiquery;

import android.graphics.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PoiData {

	/** One POI line of the data file. */
	public static final class Entry {
		public int id;
		public String name;
		public int[] types;
		public Point point;
		public String address;
		public String city;
		public int cityCode;
		public String phone;
	}

	static final Map<Integer, PoiType> TYPES = new LinkedHashMap<Integer, PoiType>();
	static final Map<Integer, Integer> PARENTS = new LinkedHashMap<Integer, Integer>();
	static final List<Entry> ENTRIES = new ArrayList<Entry>();

	static {
		try (InputStream in = PoiData.class.getResourceAsStream("pois.tsv")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\t", -1);
				if ("T".equals(f[0])) {
					PoiType type = new PoiType();
					type.id = Integer.parseInt(f[1]);
					type.isFinal = "1".equals(f[3]);
					type.name = f[4];
					TYPES.put(type.id, type);
					PARENTS.put(type.id, Integer.parseInt(f[2]));
				} else if ("P".equals(f[0])) {
					Entry e = new Entry();
					e.id = ENTRIES.size() + 1;
					e.name = f[1];
					String[] ids = f[2].split(",");
					e.types = new int[ids.length];
					for (int i = 0; i < ids.length; i++) {
						e.types[i] = Integer.parseInt(ids[i]);
					}
					e.point = new Point(Integer.parseInt(f[3]), Integer.parseInt(f[4]));
					e.address = f[5];
					e.city = f[6];
					e.cityCode = Integer.parseInt(f[7]);
					e.phone = f[8];
					ENTRIES.add(e);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("POI data file pois.tsv not readable", e);
		}
	}

	private PoiData() {
	}

	/** Metres between two points given in 1/100000 degrees. */
	public static int distance(Point a, Point b) {
		double lat = Math.toRadians((a.y + b.y) / 2.0 / 100000);
		double dx = (a.x - b.x) / 100000.0 * 111320 * Math.cos(lat);
		double dy = (a.y - b.y) / 100000.0 * 110540;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}

	/** Compass word for the direction from {@code from} to {@code to}. */
	static String direction(Point from, Point to) {
		double angle = Math.toDegrees(Math.atan2(to.x - from.x, to.y - from.y));
		String[] names = { "北", "东北", "东", "东南", "南", "西南", "西", "西北", "北" };
		return names[(int) Math.round(((angle + 360) % 360) / 45)];
	}

	static String typeName(Entry e) {
		PoiType type = TYPES.get(e.types[0]);
		return type == null ? "" : type.name;
	}

	/** True if the entry carries the type or one of its descendants. */
	static boolean hasType(Entry e, int typeId) {
		for (int t : e.types) {
			for (Integer id = t; id != null && id != 0; id = PARENTS.get(id)) {
				if (id == typeId) {
					return true;
				}
			}
		}
		return false;
	}

	/** The keyword is found in the name or in the name of one of the entry's types. */
	public static boolean matches(Entry e, String keyword) {
		if (keyword == null || keyword.length() == 0) {
			return true;
		}
		if (e.name.contains(keyword)) {
			return true;
		}
		for (Map.Entry<Integer, PoiType> type : TYPES.entrySet()) {
			if (type.getValue().name.contains(keyword) && hasType(e, type.getKey())) {
				return true;
			}
		}
		return false;
	}

	/** A city given by name or by code; null or unknown cities do not filter. */
	public static boolean inCity(Entry e, String city) {
		if (city == null || city.length() == 0 || !knownCity(city)) {
			return true;
		}
		return city.equals(e.city) || city.equals(String.valueOf(e.cityCode));
	}

	private static boolean knownCity(String city) {
		for (Entry e : ENTRIES) {
			if (city.equals(e.city) || city.equals(String.valueOf(e.cityCode))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Entries matching the keyword (and any of the type ids, if given) in the city, within range metres of
	 * center when range > 0, ordered by distance from center.
	 */
	public static List<Entry> search(String keyword, int[] typeIds, String city, final Point center, int range) {
		List<Entry> result = new ArrayList<Entry>();
		for (Entry e : ENTRIES) {
			if (!matches(e, keyword) || !inCity(e, city)) {
				continue;
			}
			if (typeIds != null) {
				boolean typed = false;
				for (int id : typeIds) {
					typed |= hasType(e, id);
				}
				if (!typed) {
					continue;
				}
			}
			if (range > 0 && center != null && distance(center, e.point) > range) {
				continue;
			}
			result.add(e);
		}
		if (center != null) {
			Collections.sort(result, new Comparator<Entry>() {
				@Override
				public int compare(Entry a, Entry b) {
					return distance(center, a.point) - distance(center, b.point);
				}
			});
		}
		return result;
	}

	/** Entries whose name starts with the prefix, nearest first. */
	public static List<Entry> suggest(String prefix, String city, Point center) {
		List<Entry> result = new ArrayList<Entry>();
		for (Entry e : search(null, null, city, center, 0)) {
			if (prefix != null && e.name.startsWith(prefix)) {
				result.add(e);
			}
		}
		return result;
	}

	/** The entry nearest to the point. */
	public static Entry nearest(Point point) {
		List<Entry> all = search(null, null, null, point, 0);
		return all.isEmpty() ? null : all.get(0);
	}

	/** The city name of a city code, or null. */
	public static String cityName(int cityCode) {
		for (Entry e : ENTRIES) {
			if (e.cityCode == cityCode) {
				return e.city;
			}
		}
		return null;
	}
}
