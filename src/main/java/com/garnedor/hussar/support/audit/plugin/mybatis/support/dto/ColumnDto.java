/*
 * Pairs a JSqlParser column with a boolean enableParameter flag that starts true and changes only
 * through its setter.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.dto;

import net.sf.jsqlparser.schema.Column;

public class ColumnDto {

    private Column column;

    private boolean enableParameter = true;

    public Column getColumn() {
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }

    public boolean isEnableParameter() {
        return enableParameter;
    }

    public void setEnableParameter(boolean enableParameter) {
        this.enableParameter = enableParameter;
    }
}
