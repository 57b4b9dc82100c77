/*
 * Plain holder for one KEYWORD row, whose only value is the keyword text, which is also the
 * primary key.
 */
package com.qualatra.uie.dao;

/**
 * Entity mapped to table "KEYWORD".
 */
public class Keyword {

    private String keyword;

    public Keyword() {
    }

    public Keyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
