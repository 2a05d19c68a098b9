/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.utils;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * 枚举工具类
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /**
     * 获取第一个满足条件的枚举项
     *
     * @param enumClass 枚举类
     * @param predicate 条件
     * @return 枚举项
     */
    public static <E extends Enum<E>> Optional<E> nameof(Class<E> enumClass, Predicate<E> predicate) {
        return Arrays.stream(enumClass.getEnumConstants()).filter(predicate).findFirst();
    }
}
