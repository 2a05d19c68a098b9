package com.garnedor.hussar.support.audit.core.support.listener;

import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;

import java.util.List;

/**
 * <p>
 * 审计日志数据变化监听器
 * </p>
 *
 */
public interface AuditLogChangeEventListener {

    /**
     * 新增数据
     *
     * @param changeRows 变化的行数据
     */
    void onInsert(List<ChangeRowData> changeRows);

    /**
     * 修改数据
     *
     * @param changeRows 变化的行数据
     */
    void onUpdate(List<ChangeRowData> changeRows);

    /**
     * 删除数据
     *
     * @param changeRows 变化的行数据
     */
    void onDelete(List<ChangeRowData> changeRows);
}
