/*
 * Wraps a list for chained map, flatMap, first and join calls. Each step builds a new Linq over a
 * new list, and toList ends the chain.
 */
package com.pribevel.wechatrestore.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 简单的集合链式操作
 */
public class Linq<T> {
    public interface Func<A, R> {
        R apply(A item);
    }

    private final List<T> items;

    private Linq(List<T> items) {
        this.items = items;
    }

    /**
     * Arrays.asList is a view of the array, so later writes to the array show through this Linq.
     */
    public static <T> Linq<T> of(T[] items) {
        return new Linq<>(Arrays.asList(items));
    }

    public static <T> Linq<T> of(Collection<T> items) {
        // Copies the collection, so later changes to the source are not seen.
        return new Linq<>(new ArrayList<>(items));
    }

    public <R> Linq<R> map(Func<T, R> func) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            result.add(func.apply(item));
        }
        return new Linq<>(result);
    }

    public <R> Linq<R> flatMap(Func<T, ? extends Collection<R>> func) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            result.addAll(func.apply(item));
        }
        return new Linq<>(result);
    }

    /**
     * Returns the first match in list order, or null when none matches; that null cannot be told
     * apart from a matching null item.
     */
    public T first(Func<T, Boolean> predicate) {
        for (T item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }

    public String join(String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<T> toList() {
        return items;
    }
}
