// Stand-in for the map SDK's admin-area node (com.ellaza.mapdal.WmrObject), read from DistrictInfo's table.
package com.ellaza.mapdal;

import android.graphics.Point;

public class WmrObject {
    private final int id;
    public String chsName;
    public Point pos;
    public boolean specialAdmin;

    public WmrObject(int id) {
        this.id = id;
        DistrictInfo.Area area = DistrictInfo.find(id);
        if (area != null) {
            chsName = area.name;
            pos = new Point(area.x, area.y);
            specialAdmin = area.specialAdmin;
        }
    }

    public int getId() {
        return id;
    }

    public int getFirstChildId() {
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (area.parentId == id) {
                return area.id;
            }
        }
        return -1;
    }

    /** The table has no virtual nodes, so this is the first real child. */
    public int getFirstChildIdWithVirtualNode(boolean withVirtualNode) {
        return getFirstChildId();
    }

    public int getNextSiblingId() {
        DistrictInfo.Area self = DistrictInfo.find(id);
        boolean passed = false;
        for (DistrictInfo.Area area : DistrictInfo.areas()) {
            if (passed && area.parentId == self.parentId) {
                return area.id;
            }
            passed |= area == self;
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WmrObject && ((WmrObject) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
