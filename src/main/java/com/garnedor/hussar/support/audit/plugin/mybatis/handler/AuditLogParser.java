package com.garnedor.hussar.support.audit.plugin.mybatis.handler;

import com.garnedor.hussar.support.audit.core.support.dto.ChangeData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.listener.AuditLogChangeEventListener;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 *
 * Mybatis审计日志Sql解析器
 *
 */
public interface AuditLogParser {

    /**
     * 根据sql信息执行查询，返回查询结果
     *
     * @param mybatisInvocation
     * @return
     * @throws SQLException
     */
    List<Map<String, Object>> query(MybatisInvocation mybatisInvocation) throws SQLException;

    /**
     *
     * 动作之前的数据处理
     *
     * @param mybatisInvocation
     * @return
     * @throws Throwable
     */
    List<ChangeRowData> parseBefore(MybatisInvocation mybatisInvocation) throws Throwable;

    /**
     *
     * 动作后的处理
     *
     * @param mybatisInvocation
     * @param data
     * @return
     * @throws Throwable
     */
    List<ChangeRowData> parseAfter(MybatisInvocation mybatisInvocation, List<ChangeRowData> data) throws Throwable;

    /**
     *
     * 准备变化的数据
     *
     * @param changeRowData
     * @return
     */
    Map<String, ChangeData> doCreateChangeDataMap(ChangeRowData changeRowData);

    /**
     *
     * 发送变化的数据
     *
     * @param listener      监听器
     * @param commandName   命令类型
     * @param changeDataList
     */
    void sendData(AuditLogChangeEventListener listener, String commandName, List<ChangeRowData> changeDataList);
}
