/*
 * Builds audit change records for an update statement, pairing each row's values before the change
 * with the values being written. parseBefore returns an empty list when the invocation carries no
 * columns; otherwise it runs the inherited query, logs and swallows any failure, and passes the
 * rows to buildChangeDatas. That method pairs every queried row with the invocation's first column
 * map. It builds each pair into a ChangeRowData with both column lists through
 * buildChangeDataForUpdate.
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
 * 在修改表数据时解析日志，记录前值与后值
 **/
public class UpdateAuditLogParser extends AbstractAuditLogParser {

    private static Logger log = LoggerFactory.getLogger(UpdateAuditLogParser.class);
    @Override
    public List<ChangeRowData> parseBefore(MybatisInvocation mybatisInvocation) throws Throwable {
        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        BoundSql boundSql = mybatisInvocation.getBoundSql();
        Method method = MybatisUtils.getMethod(mappedStatement);
        List<Map<String, Object>> beforeResults = null;
        // This check comes before the try block, so query is not called at all when no columns
        // were captured.
        if (HussarUtils.isEmpty(mybatisInvocation.getColumns())) {
            return new ArrayList<>();
        }
        // If the query fails, beforeResults stays null and buildChangeDatas returns an empty list,
        // so the exception does not propagate from parseBefore.
        try {
            beforeResults = this.query(mybatisInvocation);
        } catch (Exception e) {
            log.error("审计日志在执行UpdateAuditLogParser query 时出错，method:[{}],sql语句:[{}],异常信息:{}",
                    HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()),
                    e.getMessage());
        } catch (Throwable throwable) {
            log.error("审计日志在执行UpdateAuditLogParser query时出错，method:[{}],sql语句:[{}],异常信息:{}",
                    HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()),
                    throwable.getMessage());
        }
        return this.buildChangeDatas(mybatisInvocation, beforeResults);
    }

    /**
     * 构建包含前值与后值的变更数据List
     * @param mybatisInvocation
     * @param beforeResults
     * @return
     */
    private List<ChangeRowData> buildChangeDatas(MybatisInvocation mybatisInvocation, List<Map<String, Object>> beforeResults) {
        List<ChangeRowData> changeRowDatas = new ArrayList<>();
        List<Map<String, Object>> afterResultList = mybatisInvocation.getColumnsMapList();
        // A record needs both sides, so a failed or empty query or a missing after map gives an
        // empty list.
        if (HussarUtils.isEmpty(beforeResults) || HussarUtils.isEmpty(afterResultList)) {
            return changeRowDatas;
        }
        // One record is built per queried row. An update matching three rows yields three records
        // with different before lists and after lists built from the same map; entries past index
        // 0 in afterResultList are never read.
        for (int index = 0; index < beforeResults.size(); index++) {
            Map<String, Object> beforeDataMap = beforeResults.get(index);
            // 对于修改的值是一样的
            Map<String, Object> afterDataMap = afterResultList.get(0);
            ChangeRowData changeRowData = this.buildChangeDataForUpdate(mybatisInvocation, beforeDataMap, afterDataMap);
            changeRowDatas.add(packageChangeRowData(changeRowData, mybatisInvocation));
        }
        return changeRowDatas;
    }

    /**
     * 构建update操作的变更数据，包含前值与后值
     * @param mybatisInvocation
     * @param beforeDataMap
     * @param afterDataMap
     * @return
     */
    private ChangeRowData buildChangeDataForUpdate(MybatisInvocation mybatisInvocation, Map<String, Object> beforeDataMap,
                                                   Map<String, Object> afterDataMap) {
        List<ChangeColumnData> beforeColumnList = this.dataMapToColumnDataList(mybatisInvocation, beforeDataMap);
        // Both sides go through the same conversion, so the before and after column lists are
        // built by the same rules.
        List<ChangeColumnData> afterColumnList = this.dataMapToColumnDataList(mybatisInvocation, afterDataMap);
        ChangeRowData changeData = new ChangeRowData();
        changeData.setBeforeColumnList(beforeColumnList);
        changeData.setAfterColumnList(afterColumnList);
        return changeData;
    }
}
