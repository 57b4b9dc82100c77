// Stand-in for the map SDK's admin-area manager (com.ellaza.mapdal.WorldManager) over DistrictInfo's table.
package com.ellaza.mapdal;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorldManager {
    private static final WorldManager instance = new WorldManager();

    public static WorldManager getInstance() {
        return instance;
    }

    public void init() {
        DistrictInfo.areas();
    }

    public void cleanup() {
    }

    public int getRoot() {
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (area.parentId == -1) {
                return area.id;
            }
        }
        return -1;
    }

    /** The cities under the given area, sorted by pinyin. */
    public DistrictInfo getPedObjArray(int id) {
        List<DistrictInfo.Area> cities = new ArrayList<DistrictInfo.Area>();
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (DistrictInfo.isCity(area) && isUnder(area, id)) {
                cities.add(area);
            }
        }
        Collections.sort(cities, new Comparator<DistrictInfo.Area>() {
            @Override
            public int compare(DistrictInfo.Area a, DistrictInfo.Area b) {
                return a.pinyin.compareTo(b.pinyin);
            }
        });
        return new DistrictInfo(cities);
    }

    /** Ids of areas under rootId whose name contains the keyword or whose pinyin starts with it. */
    public int[] queryByKeywordOrPY(int rootId, String keyword, int maxNumber, int level) {
        List<Integer> found = new ArrayList<Integer>();
        String key = keyword.toLowerCase();
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (found.size() < maxNumber && area.id != rootId && isUnder(area, rootId)
                    && (area.name.contains(keyword) || area.pinyin.startsWith(key))) {
                found.add(area.id);
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }

    /** The name of the city whose centre is nearest to the point. */
    public String getRegionNameByPosition(Point point, int level) {
        String name = null;
        int best = Integer.MAX_VALUE;
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (DistrictInfo.isCity(area)) {
                int d = NaviCoreUtil.distance(point, new Point(area.x, area.y));
                if (d < best) {
                    best = d;
                    name = area.name;
                }
            }
        }
        return name;
    }

    private boolean isUnder(DistrictInfo.Area area, int id) {
        for (DistrictInfo.Area a = area; a != null; a = DistrictInfo.find(a.parentId)) {
            if (a.parentId == id) {
                return true;
            }
        }
        return false;
    }
}
