/*
 * Configuration of what audit logging should skip: mapper method patterns, table names and
 * table.column pairs. Each list starts empty, so by default nothing is excluded. MybatisUtils
 * reads the table and column lists from the Spring bean on each check and compares entries
 * case-insensitively.
 */
package com.garnedor.hussar.support.audit.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 审计日志配置
 * </p>
 *
 */
public class AuditLogProperties {

    /**
     * 不记录审计日志的Mapper方法，Ant表达式，以 . 分隔，如 com.x.mapper.**
     */
    private List<String> excludeMappersPattern = new ArrayList<>();

    /**
     * 不记录审计日志的表名
     */
    private List<String> excludeTables = new ArrayList<>();

    /**
     * 不记录审计日志的列，表名.列名
     */
    private List<String> excludeColumns = new ArrayList<>();

    public List<String> getExcludeMappersPattern() {
        return excludeMappersPattern;
    }

    public void setExcludeMappersPattern(List<String> excludeMappersPattern) {
        this.excludeMappersPattern = excludeMappersPattern;
    }

    public List<String> getExcludeTables() {
        return excludeTables;
    }

    public void setExcludeTables(List<String> excludeTables) {
        this.excludeTables = excludeTables;
    }

    public List<String> getExcludeColumns() {
        return excludeColumns;
    }

    /**
     * Entries must be written as table.column, because MybatisUtils joins the two names with a dot
     * and compares the whole string, so a bare column name never matches.
     */
    public void setExcludeColumns(List<String> excludeColumns) {
        this.excludeColumns = excludeColumns;
    }
}
