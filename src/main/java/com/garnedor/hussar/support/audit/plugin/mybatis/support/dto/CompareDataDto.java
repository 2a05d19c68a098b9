/*
 * Holds one column's values before and after an operation, with its name, description and value
 * type, plus a compare flag that a caller sets to true when the two values match. The flag
 * defaults to false until setCompare is called, so an instance nobody has checked reads as
 * differing.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.dto;

/**
 * <p>
 * 一列操作前后数据的比较
 * </p>
 *
 */
public class CompareDataDto {

    /**
     * 操作前的值
     */
    private Object beforeValue;

    /**
     * 操作后的值
     */
    private Object afterValue;

    /**
     * 列名
     */
    private String columnName;

    /**
     * 列描述
     */
    private String columnDesc;

    /**
     * 值的类型
     */
    private Class type;

    /**
     * 比较结果，true 为前后一致
     */
    private boolean compare;

    /**
     * The constructor leaves compare at false; name, description and type have no setters and stay
     * as given here.
     */
    public CompareDataDto(Object beforeValue, Object afterValue, String columnName, String columnDesc, Class type) {
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
        this.columnName = columnName;
        this.columnDesc = columnDesc;
        this.type = type;
    }

    public Object getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(Object beforeValue) {
        this.beforeValue = beforeValue;
    }

    public Object getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(Object afterValue) {
        this.afterValue = afterValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnDesc() {
        return columnDesc;
    }

    public Class getType() {
        return type;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }
}
