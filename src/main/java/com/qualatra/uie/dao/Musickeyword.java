/*
 * Entity holding one string, which MusickeywordDao stores as its table's only column and primary
 * key.
 */
package com.qualatra.uie.dao;

public class Musickeyword {
    private String Musickeyword;
    public Musickeyword() {
    }


    public Musickeyword(String Musickeyword) {
        this.Musickeyword = Musickeyword;
    }

    public String getMusickeyword() {
        return Musickeyword;
    }

    public void setMusickeyword(String Musickeyword) {
        this.Musickeyword = Musickeyword;
    }
}
