/*
 * Describes how one column changed: its description, old value and new value, plus an optional
 * JSON string with annotation info. ChangeRowData maps column names to these.
 */
package com.garnedor.hussar.support.audit.core.support.dto;

/**
 * <p>
 * 一列变化的数据：列描述、旧值、新值
 * </p>
 *
 */
public class ChangeData {

    /**
     * 列描述
     */
    private String nameDesc;

    /**
     * 旧值
     */
    private Object oldValue;

    /**
     * 新值
     */
    private Object newValue;

    /**
     * 注解信息（JSON），翻译、加密等
     */
    private String annotationInfo;

    /**
     * annotationInfo is not set here and stays null until setAnnotationInfo is called; nameDesc
     * has no setter, so it is fixed at construction.
     */
    public ChangeData(String nameDesc, Object oldValue, Object newValue) {
        this.nameDesc = nameDesc;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getNameDesc() {
        return nameDesc;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public String getAnnotationInfo() {
        return annotationInfo;
    }

    public void setAnnotationInfo(String annotationInfo) {
        this.annotationInfo = annotationInfo;
    }
}
