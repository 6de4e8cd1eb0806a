package com.lorvidor.webnavigationbrowser.util;

import java.lang.reflect.Array;

public class ArrayUtils {

    /**
     * A copy of the array without the first element equal to the given one, of the same runtime
     * type as the array.
     */
    public static Object[] removeElement(Object[] array, Object element) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (element == null ? array[i] == null : element.equals(array[i])) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return array.clone();
        }
        Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }
}
