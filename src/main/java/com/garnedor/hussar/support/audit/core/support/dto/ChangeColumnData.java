/*
 * One column's name, description and value in an audited row; ChangeRowData keeps lists of these
 * for the row's state before and after the operation.
 */
package com.garnedor.hussar.support.audit.core.support.dto;

/**
 * <p>
 * 审计日志中一列的数据
 * </p>
 *
 */
public class ChangeColumnData {

    /**
     * 列名
     */
    private String name;

    /**
     * 列描述
     */
    private String nameDesc;

    /**
     * 列值
     */
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public void setNameDesc(String nameDesc) {
        this.nameDesc = nameDesc;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
