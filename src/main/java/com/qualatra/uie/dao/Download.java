/*
 * Plain holder for one DOWNLOAD row, whose only value is the String id used as primary key.
 */
package com.qualatra.uie.dao;

/**
 * Entity mapped to table "DOWNLOAD".
 */
public class Download {

    private String id;

    public Download() {
    }

    public Download(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
