/*
 * Builds audit change records for a delete statement, keeping only the values that rows held
 * before the change. parseBefore runs the inherited query for the intercepted invocation and
 * passes the returned row maps to buildChangeDatas. That method turns each map into a
 * ChangeRowData through buildChangeDataForDelete and then passes it through the inherited
 * packageChangeRowData. A failing query is logged and swallowed, so the caller gets an empty list
 * instead of an exception.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.handler.impl;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeColumnData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.AbstractAuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在执行删除时解析日志，仅记录前值
 **/
public class DeleteAuditLogParser extends AbstractAuditLogParser {

    private static Logger log = LoggerFactory.getLogger(AbstractAuditLogParser.class);

    @Override
    public List<ChangeRowData> parseBefore(MybatisInvocation mybatisInvocation) throws Throwable {
        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        BoundSql boundSql = mybatisInvocation.getBoundSql();
        // The resolved method is used only as a label in the error log; when it is empty, the
        // mapped statement id is logged instead.
        Method method = MybatisUtils.getMethod(mappedStatement);
        List<Map<String, Object>> beforeResults = null;
        // Both catch blocks log and fall through with beforeResults still null, so a failing query
        // yields an empty list and the exception does not leave parseBefore; the Throwable branch
        // also catches errors that are not Exceptions.
        try {
            beforeResults = this.query(mybatisInvocation);
        } catch (Exception e) {
            log.error("审计日志在执行 DeleteAuditLogParser query 时出错，method:[{}],sql语句:[{}],异常信息:{}",
                    HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()), e.getMessage());
        } catch (Throwable throwable) {
            log.error("审计日志在执行 DeleteAuditLogParser query 时出错，method:[{}],sql语句:[{}],异常信息:{}",
                    HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()), throwable.getMessage());
        }
        return this.buildChangeDatas(mybatisInvocation, beforeResults);
    }

    /**
     * 构建变更数据List，包含前值数据
     * @param mybatisInvocation
     * @param beforeResults
     * @return
     */
    private List<ChangeRowData> buildChangeDatas(MybatisInvocation mybatisInvocation, List<Map<String, Object>> beforeResults) {
        List<ChangeRowData> changeRowDatas = new ArrayList<>();
        // Null or empty query results mean there are no rows to record, so an empty list is
        // returned.
        if (HussarUtils.isEmpty(beforeResults)) {
            return changeRowDatas;
        }
        // One record is produced per queried row, in query order; three matched rows give three
        // records.
        for (Map<String, Object> beforeDataMap: beforeResults) {
            ChangeRowData changeRowData = this.buildChangeDataForDelete(mybatisInvocation, beforeDataMap);
            changeRowDatas.add(packageChangeRowData(changeRowData, mybatisInvocation));
        }
        return changeRowDatas;
    }

    /**
     * 构建删除SQL的变更数据，仅记录前值
     * @param mybatisInvocation
     * @param beforeDataMap
     * @return
     */
    private ChangeRowData buildChangeDataForDelete(MybatisInvocation mybatisInvocation, Map<String, Object> beforeDataMap) {
        List<ChangeColumnData> columnList = this.dataMapToColumnDataList(mybatisInvocation, beforeDataMap);
        ChangeRowData changeData = new ChangeRowData();
        // Only the before side is set, because a deleted row has no after values.
        changeData.setBeforeColumnList(columnList);
        return changeData;
    }
}
