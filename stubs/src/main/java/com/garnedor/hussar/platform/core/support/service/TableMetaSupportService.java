/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名接口，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.support.service;

import com.garnedor.hussar.platform.core.support.service.dto.TableMetaInfo;

/**
 * 表元数据服务，由使用方实现并交给审计日志拦截器
 */
public interface TableMetaSupportService {

    /**
     * 根据库名和表名获取表元数据
     *
     * @param dbName    库名（数据源名称）
     * @param tableName 表名
     * @return 表元数据，没有时返回 null
     */
    TableMetaInfo getTableMetaByTableName(String dbName, String tableName);
}
