/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.utils;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 日期工具类
 */
public final class DateUtil {

    /**
     * 日期时间格式 yyyy-MM-dd HH:mm:ss（线程安全）
     */
    public static final FastDateFormat DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private DateUtil() {
    }
}
