/*
 * Returns the index of the first array element equal to item, or -1; array elements must be
 * non-null.
 */
package com.pribevel.wechatrestore.utils;

public class ListUtil {
    public static int indexOf(String[] items, String item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }
}
