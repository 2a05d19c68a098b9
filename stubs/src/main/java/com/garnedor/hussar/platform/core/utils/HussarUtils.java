/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * 通用判空、判等工具类
 */
public final class HussarUtils {

    private HussarUtils() {
    }

    /**
     * 判断对象是否为空：null、空字符串、空集合、空Map、空数组
     *
     * @param object 对象
     * @return true 为空
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        if (object.getClass().isArray()) {
            return Array.getLength(object) == 0;
        }
        return false;
    }

    /**
     * 判断对象是否不为空
     *
     * @param object 对象
     * @return true 不为空
     */
    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * 判断两个对象是否相等，均为 null 时相等
     *
     * @param a 对象a
     * @param b 对象b
     * @return true 相等
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
