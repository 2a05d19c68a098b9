/*
 * 替身说明：本文件替代 Hussar 平台核心（hussar-platform-core）中的同名类，
 * 仅提供审计日志插件调用到的成员，平台核心不在公开仓库中提供。
 */
package com.garnedor.hussar.platform.core.support.service.dto;

import java.util.function.Function;

/**
 * 列元数据
 */
public class ColumnMetaInfo {

    /**
     * 列名
     */
    private String columnsName;

    /**
     * 列描述
     */
    private String columnsDesc;

    /**
     * 脱敏表达式
     */
    private Function<String, String> sensitiveExpression;

    /**
     * 是否开启脱敏
     */
    private boolean enableSensitive;

    /**
     * 是否开启加密
     */
    private boolean enableEncrty;

    /**
     * 注解信息（翻译等）
     */
    private Object annotationInfo;

    public String getColumnsName() {
        return columnsName;
    }

    public void setColumnsName(String columnsName) {
        this.columnsName = columnsName;
    }

    public String getColumnsDesc() {
        return columnsDesc;
    }

    public void setColumnsDesc(String columnsDesc) {
        this.columnsDesc = columnsDesc;
    }

    public Function<String, String> getSensitiveExpression() {
        return sensitiveExpression;
    }

    public void setSensitiveExpression(Function<String, String> sensitiveExpression) {
        this.sensitiveExpression = sensitiveExpression;
    }

    public boolean isEnableSensitive() {
        return enableSensitive;
    }

    public void setEnableSensitive(boolean enableSensitive) {
        this.enableSensitive = enableSensitive;
    }

    public boolean isEnableEncrty() {
        return enableEncrty;
    }

    public void setEnableEncrty(boolean enableEncrty) {
        this.enableEncrty = enableEncrty;
    }

    public Object getAnnotationInfo() {
        return annotationInfo;
    }

    public void setAnnotationInfo(Object annotationInfo) {
        this.annotationInfo = annotationInfo;
    }
}
