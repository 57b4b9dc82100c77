/*
 * Contract for a growable collection with one forward cursor: size and getObject see every item,
 * while hasNext and getNext walk the items once.
 */
package com.ellaza.android.query.bean;

import java.util.List;

/**
 * 迭代
 */
public  interface IIterator<T> {
    /**
     * 获得该结果5一共包含有多少结果
     */
    int  size();
    T  getNext();
    boolean  hasNext();
    /**
     * @throws IndexOutOfBoundsException 角标越界
     */
    T  getObject(int pos) throws IndexOutOfBoundsException;
    void   addObjList(List<T>  objList);
    void   addObject(T  object);
}
