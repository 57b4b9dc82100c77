/*
 * Row object for one stored company: a nullable Long id, a name, two coordinate pairs as longs,
 * and an address, with plain accessors.
 */
package com.qualatra.uie.dao;

/**
 * Entity mapped to table "COMPANY".
 */
public class Company {

    /**
     * Null until the row is inserted; CompanyDao treats a null id as having no key and fills it
     * from the new row id.
     */
    private Long id;
    private String name;
    /**
     * Primitive longs cannot be null, matching the NOT NULL columns; they default to 0.
     */
    private long displayPosX;
    private long displayPosY;
    private long posX;
    private long posY;
    private String address;

    public Company() {
    }

    /**
     * The arguments follow the column order, which CompanyDao.readEntity relies on when building
     * from a cursor.
     */
    public Company(Long id, String name, long displayPosX, long displayPosY, long posX, long posY, String address) {
        this.id = id;
        this.name = name;
        this.displayPosX = displayPosX;
        this.displayPosY = displayPosY;
        this.posX = posX;
        this.posY = posY;
        this.address = address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDisplayPosX() {
        return displayPosX;
    }

    public void setDisplayPosX(long displayPosX) {
        this.displayPosX = displayPosX;
    }

    public long getDisplayPosY() {
        return displayPosY;
    }

    public void setDisplayPosY(long displayPosY) {
        this.displayPosY = displayPosY;
    }

    public long getPosX() {
        return posX;
    }

    public void setPosX(long posX) {
        this.posX = posX;
    }

    public long getPosY() {
        return posY;
    }

    public void setPosY(long posY) {
        this.posY = posY;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
