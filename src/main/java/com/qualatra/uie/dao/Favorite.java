/*
 * Plain holder for a named place: a String key and name, a long poiId, two pairs of int
 * coordinates and an address. The fields match those of History except that there is no numeric
 * id. Nothing is checked or derived; the getters return exactly what the setters or the
 * constructor stored. With the no-argument constructor the numeric fields start at 0 and the
 * String fields at null.
 */
package com.qualatra.uie.dao;

/**
 * Entity mapped to table "FAVORITE".
 */
public class Favorite {

    private String key;
    private String name;
    /**
     * Stored as long, so values beyond the int range are kept intact.
     */
    private long poiId;
    /**
     * The display coordinates and the posX/posY pair are held separately and are never computed
     * from one another here.
     */
    private int displayPosX;
    private int displayPosY;
    private int posX;
    private int posY;
    private String address;

    public Favorite() {
    }

    /**
     * Arguments are assigned in the same order as the fields are declared, so callers must keep
     * that order.
     */
    public Favorite(String key, String name, long poiId, int displayPosX, int displayPosY, int posX, int posY, String address) {
        this.key = key;
        this.name = name;
        this.poiId = poiId;
        this.displayPosX = displayPosX;
        this.displayPosY = displayPosY;
        this.posX = posX;
        this.posY = posY;
        this.address = address;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public int getDisplayPosX() {
        return displayPosX;
    }

    public void setDisplayPosX(int displayPosX) {
        this.displayPosX = displayPosX;
    }

    public int getDisplayPosY() {
        return displayPosY;
    }

    public void setDisplayPosY(int displayPosY) {
        this.displayPosY = displayPosY;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
