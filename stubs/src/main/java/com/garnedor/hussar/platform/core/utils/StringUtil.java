/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.utils;

import org.springframework.util.AntPathMatcher;

/**
 * 字符串工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 按 Ant 风格的表达式匹配路径
     *
     * @param pattern   表达式，如 com.x.mapper.**
     * @param path      路径，如 com.x.mapper.UserMapper.updateById
     * @param separator 路径分隔符
     * @return true 匹配
     */
    public static boolean antPathMatchStart(String pattern, String path, String separator) {
        return new AntPathMatcher(separator).match(pattern, path);
    }

    /**
     * 忽略大小写比较字符串，均为 null 时相等
     *
     * @param a 字符串a
     * @param b 字符串b
     * @return true 相等
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
