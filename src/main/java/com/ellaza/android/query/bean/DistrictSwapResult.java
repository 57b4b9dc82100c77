/*
 * Serializable holder for one administrative-division result. Center, border and parents are kept
 * as the raw strings they arrive in, and coordinates are parsed only when read. getCenterPoint and
 * getBorder split those strings on every call, so malformed text surfaces as an exception at read
 * time rather than when it is set.
 */
package com.ellaza.android.query.bean;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * 行政区划查询结果中的每个对象
 *
 */
public class DistrictSwapResult implements Serializable{
    private String name;
    private String adcode;
    private int level;
    private String centerPoint; // 12264821,4161269
    private String border; // "12740554,4136165;12740554,4538098;11750659,4538098;11750659,4136165"
    private String parents; // 23315,290,230006:23317,290,230008

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdCode() {
        return adcode;
    }

    public void setAdCode(String adCode) {
        this.adcode = adCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Throws if centerPoint is null or has no comma. The values are stored as lon,lat and returned
     * as PointF(x=lon, y=lat), as the border's corners are read.
     */
    public PointF getCenterPoint() {
        String[] locs = centerPoint.split(",");
        float lon = Float.valueOf(locs[0]);
        float lat = Float.valueOf(locs[1]);
        return new PointF(lon, lat);
    }

    public void setCenterPoint(String centerPoint) {
        this.centerPoint = centerPoint;
    }

    /**
     * Returns null when border is null or has no semicolon; otherwise it needs at least four "x,y"
     * corners, and fewer throws ArrayIndexOutOfBoundsException. Traced on the sample in the field
     * note: corner 1 x gives right 12740554, corner 2 y gives top 4538098, corner 3 x gives left
     * 11750659, corner 4 y gives bottom 4136165. RectF(left, bottom, right, top) then stores
     * rect.top=4136165 and rect.bottom=4538098.
     */
    public RectF getBorder() {
        RectF rect = null;
        if (border != null && border.contains(";")) {
            String[] split = border.split(";");
            float right = Float.valueOf(split[0].split(",")[0]);
            float top = Float.valueOf(split[1].split(",")[1]);
            float left = Float.valueOf(split[2].split(",")[0]);
            float bottom = Float.valueOf(split[3].split(",")[1]);
            rect = new RectF(left, bottom, right, top);
        }
        return rect;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    public String getParents() {
        return parents;
    }

    public void setParents(String parents) {
        this.parents = parents;
    }
}
