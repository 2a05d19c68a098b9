/*
 * Builds audit change records for an insert statement, keeping only after values. Unlike the
 * delete and update parsers, it runs no query. parseBefore takes the column maps the invocation
 * already carries, and buildChangeData turns each one into a ChangeRowData with only its after
 * column list set. Each record then passes through the inherited packageChangeRowData.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.handler.impl;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeColumnData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.AbstractAuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在执行insert时解析日志，仅记录后值
 **/
public class InsertAuditLogParser extends AbstractAuditLogParser {
    private static Logger log = LoggerFactory.getLogger(InsertAuditLogParser.class);

    @Override
    public List<ChangeRowData> parseBefore(MybatisInvocation mybatisInvocation) throws Throwable {
        // 新增数据，没有前值，解析对象可以直接获取后值数据
        List<Map<String, Object>> afterResultList = mybatisInvocation.getColumnsMapList();
        // getColumnsMapList supplies one map per inserted row, and a null or empty list gives an
        // empty result.
        return this.buildChangeData(mybatisInvocation, afterResultList);
    }

    /**
     * 构建变更数据List，包含后值数据
     * @param mybatisInvocation mybatis执行对象信息
     * @param afterResults 新增的数据
     * @return 变更数据List
     */
    private List<ChangeRowData> buildChangeData(MybatisInvocation mybatisInvocation,
                                                List<Map<String, Object>> afterResults) {
        List<ChangeRowData> changeRowDatas = new ArrayList<>();
        if (HussarUtils.isEmpty(afterResults)) {
            return changeRowDatas;
        }
        // Records follow the order of the map list, so inserting two rows yields two records in
        // that same order.
        for (Map<String, Object> afterDataMap : afterResults) {
            ChangeRowData changeRowData = this.buildChangeDataForInsert(mybatisInvocation, afterDataMap);
            changeRowDatas.add(packageChangeRowData(changeRowData, mybatisInvocation));
        }
        return changeRowDatas;
    }

    /**
     * 构建新增的变更数据
     * @param mybatisInvocation
     * @param afterDataMap
     * @return
     */
    private ChangeRowData buildChangeDataForInsert(MybatisInvocation mybatisInvocation, Map<String, Object> afterDataMap) {
        List<ChangeColumnData> columnList = this.dataMapToColumnDataList(mybatisInvocation, afterDataMap);
        ChangeRowData changeData = new ChangeRowData();
        // Only the after side is set, because an inserted row has no prior values.
        changeData.setAfterColumnList(columnList);
        return changeData;
    }
}
