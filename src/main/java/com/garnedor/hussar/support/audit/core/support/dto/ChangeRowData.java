/*
 * Carries what is recorded about one row touched by a write: where it lives (schema, table and
 * table description), what ran (sql text, mapper id, command type), the row's columns before and
 * after the operation, and the per-column changes. Lists of these rows reach listeners inside
 * AuditLogChangeDataEvent together with the audit log. Every field starts null, so the code that
 * builds a row must fill each part listeners rely on.
 */
package com.garnedor.hussar.support.audit.core.support.dto;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 审计日志中一行变化的数据
 * </p>
 *
 */
public class ChangeRowData {

    /**
     * 库名（数据源名称）
     */
    private String schemaName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 表描述
     */
    private String tableDesc;

    /**
     * 执行的sql
     */
    private String sql;

    /**
     * Mapper方法id
     */
    private String mapperId;

    /**
     * 命令类型：INSERT、UPDATE、DELETE
     */
    private String sqlCommandType;

    /**
     * 操作前的列数据
     */
    private List<ChangeColumnData> beforeColumnList;

    /**
     * 操作后的列数据
     */
    private List<ChangeColumnData> afterColumnList;

    /**
     * 变化的数据，key是列名
     */
    private Map<String, ChangeData> changeColumnMap;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableDesc() {
        return tableDesc;
    }

    public void setTableDesc(String tableDesc) {
        this.tableDesc = tableDesc;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getMapperId() {
        return mapperId;
    }

    public void setMapperId(String mapperId) {
        this.mapperId = mapperId;
    }

    public String getSqlCommandType() {
        return sqlCommandType;
    }

    /**
     * The command type is a plain string such as INSERT, so listeners compare text rather than an
     * enum.
     */
    public void setSqlCommandType(String sqlCommandType) {
        this.sqlCommandType = sqlCommandType;
    }

    public List<ChangeColumnData> getBeforeColumnList() {
        return beforeColumnList;
    }

    public void setBeforeColumnList(List<ChangeColumnData> beforeColumnList) {
        this.beforeColumnList = beforeColumnList;
    }

    public List<ChangeColumnData> getAfterColumnList() {
        return afterColumnList;
    }

    public void setAfterColumnList(List<ChangeColumnData> afterColumnList) {
        this.afterColumnList = afterColumnList;
    }

    public Map<String, ChangeData> getChangeColumnMap() {
        return changeColumnMap;
    }

    /**
     * Keyed by column name; each ChangeData holds that column's description with old and new
     * values, so a listener can show a change without walking both column lists.
     */
    public void setChangeColumnMap(Map<String, ChangeData> changeColumnMap) {
        this.changeColumnMap = changeColumnMap;
    }
}
