/*
 * Resolves a data source to the single ItemDataSource it currently routes to, for code that needs
 * the concrete source behind dynamic routing.
 */
package com.garnedor.hussar.support.audit.core.util;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.ds.ItemDataSource;

import javax.sql.DataSource;

/**
 * <p>
 * 数据源工具类
 * </p>
 *
 */
public final class DataSourceUtil {

    private DataSourceUtil() {
    }

    /**
     * 获取当前路由到的数据源
     *
     * @param dataSource 数据源
     * @return 动态数据源当前路由到的 ItemDataSource，数据源本身是 ItemDataSource 时返回其本身，其他返回 null
     */
    public static ItemDataSource getCurrentItemSource(DataSource dataSource) {
        // A routing source is first replaced by the one it determines for the current context;
        // that result, or the original input, is returned only if it is an ItemDataSource, and
        // null otherwise, including for null input.
        if (dataSource instanceof DynamicRoutingDataSource) {
            dataSource = ((DynamicRoutingDataSource) dataSource).determineDataSource();
        }
        return dataSource instanceof ItemDataSource ? (ItemDataSource) dataSource : null;
    }
}
