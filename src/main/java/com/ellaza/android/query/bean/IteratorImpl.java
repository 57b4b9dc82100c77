/*
 * ArrayList-backed IIterator whose single cursor is advanced by getNext and never reset. size and
 * getObject ignore the cursor, and items added after the end was reached become reachable again
 * through getNext.
 */
package com.ellaza.android.query.bean;

import java.util.ArrayList;
import java.util.List;

public class IteratorImpl<E> implements IIterator<E> {
    private List<E> list = new ArrayList<E>();
    private int index;

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public E getNext() {
        if (!hasNext()) {
            // Null marks exhaustion, so callers may loop on either hasNext or a null result.
            return null;
        }
        E obj = list.get(index);
        if (index < list.size()) {
            index++;
        }
        return obj;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public E getObject(int pos) throws IndexOutOfBoundsException {
        return list.get(pos);
    }
    @Override
    public void addObjList(List<E> objList) {
        list.addAll(objList);
    }
    @Override
    public void addObject(E obj) {
        list.add(obj);
    }

    /**
     * Hands out the backing list itself, so changes made through it alter what the cursor walks.
     */
    public List<E> getList() {
        return list;
    }
}
