/*
 * Per-thread audit context backed by a ThreadLocal: set stores the current operation's audit log,
 * get and empty read it, and remove clears it. Because the value lives on the thread, callers must
 * call remove when the operation ends, or a pooled thread carries the old log into later,
 * unrelated work.
 */
package com.garnedor.hussar.support.audit.core.support.cache;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;

/**
 * <p>
 * 审计日志上下文：当前线程的审计日志，为空时不记录审计日志
 * </p>
 *
 */
public final class AuditLogThreadLocalCache {

    private static final ThreadLocal<AuditLogEntity> CACHE = new ThreadLocal<>();

    private AuditLogThreadLocalCache() {
    }

    /**
     * 开启审计上下文
     *
     * @param auditLog 当前操作的审计日志
     */
    public static void set(AuditLogEntity auditLog) {
        CACHE.set(auditLog);
    }

    /**
     * 获取当前线程的审计日志
     *
     * @return 审计日志
     */
    public static AuditLogEntity get() {
        return CACHE.get();
    }

    /**
     * 关闭审计上下文
     */
    public static void remove() {
        CACHE.remove();
    }

    /**
     * 当前线程是否没有审计上下文
     *
     * @return true 没有
     */
    public static boolean empty() {
        return HussarUtils.isEmpty(CACHE.get());
    }
}
