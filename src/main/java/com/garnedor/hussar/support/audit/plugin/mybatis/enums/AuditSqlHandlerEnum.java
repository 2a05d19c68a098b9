/*
 * Routes a parsed JSqlParser statement type (Update, Insert, Replace or Delete) to the audit SQL
 * handler that analyses it. Each constant pairs a statement class with one handler instance built
 * at enum initialization. The static lookup compares the given class against each constant's class
 * and returns that constant's handler, or null when none matches.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.enums;

import com.garnedor.hussar.platform.core.utils.EnumUtil;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.AuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml.DeleteAuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml.InsertAuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml.ReplaceAuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml.UpdateAuditSqlHandler;

import java.util.Optional;

import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.update.Update;

/**
 * 审计Sql处理枚举类
 */
public enum AuditSqlHandlerEnum {

    /**
     * 解析更新操作Sql
     */
    UPDATE_SQL_HANDLER(Update.class, new UpdateAuditSqlHandler(), "分析sql更新操作类"),

    /**
     * 解析新增操作Sql
     */
    INSERT_SQL_HANDLER(Insert.class, new InsertAuditSqlHandler(), "分析sql新增操作类"),

    /**
     * 解析新增操作Sql
     */
    REPLACE_SQL_HANDLER(Replace.class, new ReplaceAuditSqlHandler(), "分析sql新增操作类"),

    /**
     * 解析删除操作Sql
     */
    DELETE_SQL_HANDLER(Delete.class, new DeleteAuditSqlHandler(), "分析sql删除操作类");

    /**
     * Raw Class holding the JSqlParser statement class this constant handles; it is the key the
     * static lookup compares against.
     */
    private Class type;

    private AuditSqlHandler auditSqlHandler;

    private String desc;

    AuditSqlHandlerEnum(Class type, AuditSqlHandler auditSqlHandler, String desc) {
        this.type = type;
        this.auditSqlHandler = auditSqlHandler;
        this.desc = desc;
    }

    /**
     * 获取审计Sql解析处理对象，未匹配时返回 null
     */
    public static AuditSqlHandler getAuditSqlHandler(Class type) {
        // Class.equals is identity, so only the exact class matches: Insert.class gives the
        // InsertAuditSqlHandler, but a subclass of Insert, or any other statement class such as
        // Select, gives no match.
        Optional<AuditSqlHandlerEnum> optionalAuditSqlHandlerEnum = EnumUtil.nameof(AuditSqlHandlerEnum.class, e -> e.getType().equals(type));
        return optionalAuditSqlHandlerEnum.isPresent() ? optionalAuditSqlHandlerEnum.get().getAuditSqlHandler() : null;
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public AuditSqlHandler getAuditSqlHandler() {
        return auditSqlHandler;
    }

    /**
     * Because constants are shared singletons, swapping the handler here affects every later
     * lookup for that statement class.
     */
    public void setAuditSqlHandler(AuditSqlHandler auditSqlHandler) {
        this.auditSqlHandler = auditSqlHandler;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
