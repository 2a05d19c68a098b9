/*
 * Serializable holder for the current operation's audit log, shared through the thread-local audit
 * context and carried by change events.
 */
package com.garnedor.hussar.support.audit.core.auditlog.entity;

import java.io.Serializable;

/**
 * <p>
 * 当前操作的审计日志，由应用在开启审计上下文时放入 AuditLogThreadLocalCache
 * </p>
 *
 */
public class AuditLogEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
