/*
 * Spring application event that carries the changed rows of one audited operation together with
 * that operation's audit log, so listeners receive both in one object. Both are fixed at
 * construction, and the list reference is stored as passed.
 */
package com.garnedor.hussar.support.audit.core.support.event;

import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * <p>
 * 审计日志数据变化事件
 * </p>
 *
 */
public class AuditLogChangeDataEvent extends ApplicationEvent {

    /**
     * 变化的行数据
     */
    private final List<ChangeRowData> changeRows;

    /**
     * 当前操作的审计日志
     */
    private final AuditLogEntity auditLog;

    /**
     * source is handed to ApplicationEvent and must not be null, since the superclass constructor
     * rejects a null source.
     */
    public AuditLogChangeDataEvent(Object source, List<ChangeRowData> changeRows, AuditLogEntity auditLog) {
        super(source);
        this.changeRows = changeRows;
        this.auditLog = auditLog;
    }

    public List<ChangeRowData> getChangeRows() {
        return changeRows;
    }

    public AuditLogEntity getAuditLog() {
        return auditLog;
    }
}
