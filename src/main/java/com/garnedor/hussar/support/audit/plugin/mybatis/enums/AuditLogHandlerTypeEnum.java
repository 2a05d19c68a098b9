/*
 * Maps each MyBatis SQL command name (the string form of SqlCommandType) to one shared audit-log
 * parser instance. Callers pass a command name to the static lookup, which tests it against each
 * constant's type and returns the matching parser, or null.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.enums;

import com.garnedor.hussar.platform.core.utils.EnumUtil;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.AuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.impl.DeleteAuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.impl.InsertAuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.impl.UpdateAuditLogParser;

import java.util.Optional;

import org.apache.ibatis.mapping.SqlCommandType;

/**
 * 审计日志处理枚举类
 */
public enum AuditLogHandlerTypeEnum {

    /**
     * 删除操作审计日志处理
     */
    DELETE_AUDIT_HANDLER(SqlCommandType.DELETE.name(), new DeleteAuditLogParser(), "审计日志删除操作处理"),

    /**
     * 新增操作审计日志处理
     */
    INSERT_AUDIT_HANDLER(SqlCommandType.INSERT.name(), new InsertAuditLogParser(), "审计日志新增操作处理"),

    /**
     * 更新操作审计日志处理
     */
    UPDATE_AUDIT_HANDLER(SqlCommandType.UPDATE.name(), new UpdateAuditLogParser(), "审计日志修改操作处理");

    /**
     * 获取审计日志解析处理对象，未匹配时返回 null
     */
    public static AuditLogParser getAuditLogHandler(String type) {
        // Matching is exact and case-sensitive on the command name, so "UPDATE" yields the
        // UpdateAuditLogParser instance while "update" matches nothing; a null argument makes
        // every equals check false.
        Optional<AuditLogHandlerTypeEnum> optionalAuditLogHandlerTypeEnum = EnumUtil.nameof(AuditLogHandlerTypeEnum.class, e -> e.getType().equals(type));
        return optionalAuditLogHandlerTypeEnum.isPresent() ? optionalAuditLogHandlerTypeEnum.get().getAuditLogHandler() : null;
    }

    private String type;

    /**
     * One parser object per constant, created when the enum initializes and handed to every
     * caller, so all lookups share it.
     */
    private AuditLogParser auditLogParser;

    private String desc;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AuditLogParser getAuditLogHandler() {
        return auditLogParser;
    }

    /**
     * Enum constants are JVM-wide singletons, so replacing the parser here changes what every
     * later lookup returns for that command type.
     */
    public void setAuditLogHandler(AuditLogParser auditLogParser) {
        this.auditLogParser = auditLogParser;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    AuditLogHandlerTypeEnum(String type, AuditLogParser auditLogParser, String desc) {
        this.type = type;
        this.auditLogParser = auditLogParser;
        this.desc = desc;
    }

    AuditLogHandlerTypeEnum() {
    }

}
