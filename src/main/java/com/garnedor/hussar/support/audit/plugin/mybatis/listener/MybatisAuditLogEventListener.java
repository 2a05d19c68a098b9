/*
 * Turns row changes reported for delete, insert and update into AuditLogChangeDataEvent instances
 * handed to EventPublishUtil. Each handler checks the list, reads the audit log entity that
 * AuditLogThreadLocalCache holds for the current thread, and publishes an event with this listener
 * as its source. The three handlers build identical events and differ only in their debug text, so
 * the event itself does not record which operation produced it.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.listener;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.event.AuditLogChangeDataEvent;
import com.garnedor.hussar.support.audit.core.support.listener.AuditLogChangeEventListener;
import com.garnedor.hussar.support.audit.core.util.EventPublishUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Database Audit Log Event Listener, which listens to audit log.
 */
public class MybatisAuditLogEventListener implements AuditLogChangeEventListener {

    /**
     * 输出Logger对象.
     */
    private final static Logger log = LoggerFactory.getLogger(MybatisAuditLogEventListener.class);

    /**
     * Spring事件发布器.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * 构建实例对象.
     *
     * @param applicationEventPublisher ApplicationEventPublisher
     */
    public MybatisAuditLogEventListener(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Delete Data Listener
     *
     * @param changeRows List of ChangeRowData
     */
    public void onDelete(List<ChangeRowData> changeRows) {
        // Only a list that HussarUtils reports as not empty leads to an event, so statements that
        // changed no rows publish nothing.
        if (HussarUtils.isNotEmpty(changeRows)) {
            // The cache is per thread, so this must run on the same thread that stored the audit
            // entity for the current operation, or the event carries another context or none.
            AuditLogEntity auditLog = AuditLogThreadLocalCache.get();
            log.debug("审计日志发布事件，onDelete-->{}", changeRows);
            EventPublishUtil.publishEvent(new AuditLogChangeDataEvent(this, changeRows, auditLog));
        }
    }

    /**
     * Insert Data Listener
     *
     * @param changeRows List of ChangeRowData
     */
    public void onInsert(List<ChangeRowData> changeRows) {
        // Same flow as onDelete; only the log message differs.
        if (HussarUtils.isNotEmpty(changeRows)) {
            AuditLogEntity auditLog = AuditLogThreadLocalCache.get();
            log.debug("审计日志发布事件，onInsert-->{}", changeRows);
            EventPublishUtil.publishEvent(new AuditLogChangeDataEvent(this, changeRows, auditLog));
        }
    }

    /**
     * Update Data Listener
     *
     * @param changeRows List of ChangeRowData
     */
    public void onUpdate(List<ChangeRowData> changeRows) {
        // Same flow as onDelete; only the log message differs.
        if (HussarUtils.isNotEmpty(changeRows)) {
            AuditLogEntity auditLog = AuditLogThreadLocalCache.get();
            log.debug("审计日志发布事件，onUpdate-->{}", changeRows);
            EventPublishUtil.publishEvent(new AuditLogChangeDataEvent(this, changeRows, auditLog));
        }
    }

}
