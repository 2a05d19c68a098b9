/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.support.service.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 表元数据
 */
public class TableMetaInfo {

    /**
     * 表描述
     */
    private String tableDesc;

    /**
     * 列元数据
     */
    private List<ColumnMetaInfo> columnMetaInfoList = new ArrayList<>();

    /**
     * 主键列元数据
     */
    private ColumnMetaInfo pkColumnMetaInfo;

    /**
     * 按列名获取列元数据，忽略大小写
     *
     * @param colName 列名
     * @return 列元数据，没有时返回 null
     */
    public ColumnMetaInfo getColumsByColName(String colName) {
        return columnMetaInfoList.stream()
                .filter(c -> c.getColumnsName() != null && c.getColumnsName().equalsIgnoreCase(colName))
                .findFirst().orElse(null);
    }

    public String getTableDesc() {
        return tableDesc;
    }

    public void setTableDesc(String tableDesc) {
        this.tableDesc = tableDesc;
    }

    public List<ColumnMetaInfo> getColumnMetaInfoList() {
        return columnMetaInfoList;
    }

    public ColumnMetaInfo getPkColumnMetaInfo() {
        return pkColumnMetaInfo;
    }

    public void setPkColumnMetaInfo(ColumnMetaInfo pkColumnMetaInfo) {
        this.pkColumnMetaInfo = pkColumnMetaInfo;
    }
}
