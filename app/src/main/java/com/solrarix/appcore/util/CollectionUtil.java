/*
 * Filters any collection into a new ArrayList holding the elements whose Where callback returns
 * true, in the collection's iteration order; the source is not modified and the callback runs once
 * per element.
 */
package com.solrarix.appcore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtil {

    public interface Where<D> {
        boolean where(D item);
    }

    public static <D> List<D> filter(Collection<D> dataList, Where<D> where) {
        Iterator<D> iterator = dataList.iterator();
        List<D> list = new ArrayList<>();
        while (iterator.hasNext()) {
            D item = iterator.next();
            if (where.where(item)) {
                list.add(item);
            }
        }
        return list;
    }

}
