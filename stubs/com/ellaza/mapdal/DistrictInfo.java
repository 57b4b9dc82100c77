// Stand-in for the map SDK's admin-area data (com.ellaza.mapdal.DistrictInfo). It reads the small table in
// district.txt (a few provinces and their cities) from the class path; an instance holds a city list sorted
// by pinyin: ids, the exclusive end index of each initial letter a..z, and the names joined by commas.
package com.ellaza.mapdal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DistrictInfo {
    public int[] ids;
    public int[] index;
    public String cityNames;

    static class Area {
        int id;
        int parentId;
        String name;
        String pinyin;
        int x;
        int y;
        boolean specialAdmin;
    }

    private static List<Area> areas;

    static synchronized List<Area> areas() {
        if (areas == null) {
            List<Area> list = new ArrayList<Area>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    DistrictInfo.class.getResourceAsStream("district.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split(",");
                    Area area = new Area();
                    area.id = Integer.parseInt(f[0]);
                    area.parentId = Integer.parseInt(f[1]);
                    area.name = f[2];
                    area.pinyin = f[3];
                    area.x = Integer.parseInt(f[4]);
                    area.y = Integer.parseInt(f[5]);
                    area.specialAdmin = "1".equals(f[6]);
                    list.add(area);
                }
            } catch (IOException e) {
                throw new IllegalStateException("district.txt", e);
            }
            areas = list;
        }
        return areas;
    }

    static Area find(int id) {
        for (Area area : areas()) {
            if (area.id == id) {
                return area;
            }
        }
        return null;
    }

    /** Cities are the municipalities and the areas one level below a province. */
    static boolean isCity(Area area) {
        Area parent = find(area.parentId);
        return parent != null && (area.specialAdmin ? parent.parentId == -1 : parent.parentId != -1 && !parent.specialAdmin);
    }

    DistrictInfo(List<Area> cities) {
        ids = new int[cities.size()];
        index = new int[26];
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cities.size(); i++) {
            Area city = cities.get(i);
            ids[i] = city.id;
            names.append(i == 0 ? "" : ",").append(city.name);
            index[city.pinyin.charAt(0) - 'a'] = i + 1;
        }
        cityNames = names.toString();
    }
}
