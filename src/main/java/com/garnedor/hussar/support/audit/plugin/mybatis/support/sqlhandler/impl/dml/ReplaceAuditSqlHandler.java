/*
 * Handles REPLACE statements the same way as inserts: parseSql records the table data and takes
 * the columns through MybatisUtils from the column and items lists. getQueryWhereExpression then
 * groups the bound values into one column-to-value map per row. Unlike the insert handler, it does
 * not trim the list to the VALUES row count and does not create an executor.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.AbstractDmlSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.replace.Replace;

import org.apache.ibatis.plugin.Invocation;

/**
 *
 * replace 解析器
 *
 */
public class ReplaceAuditSqlHandler  extends AbstractDmlSqlHandler {

    @Override
    public MybatisInvocation createMybatisInvocation(Invocation invocation) {
        return null;
    }

    /**
     * 获取解析sql
     **/
    @Override
    public MybatisInvocation parseSql(Statement statement, MybatisInvocation mybatisInvocation) {

        Replace replaceStatement = (Replace)statement;
        Table table = getTableInfo(replaceStatement);
        /** 获取库 表信息 **/
        parseTable(mybatisInvocation,table);
        /** 获取 字段的所有信息列表 **/
        List<Column> columns = MybatisUtils.getColumnsByInsert(replaceStatement.getColumns(), replaceStatement.getItemsList());
        mybatisInvocation.setColumns(columns);

        // The invocation becomes null when the base checks find no parameters or values, and
        // parseSql then returns null.
        mybatisInvocation = getQueryWhereExpression(mybatisInvocation);

        return mybatisInvocation;
    }

    /**
     * 获取查询条件
     * @param mybatisInvocation mybatisInvocation
     **/
    @Override
    public MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation){

        // A null from the base method means there is nothing to map, so no row list is set.
        MybatisInvocation queryWhereExpression = super.getQueryWhereExpression(mybatisInvocation);
        if(HussarUtils.isEmpty(queryWhereExpression)){ return null; }
        List<Column> columns = mybatisInvocation.getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        Map<String, Object> columnsMap = new HashMap<>();

        List<Object> columnValues = mybatisInvocation.getColumnValues();
        int columnSize = columns.size();
        int columnValueSize = columnValues.size();

        // Each value goes to column i % columnSize, and a new map starts whenever that index
        // returns to 0. For example, columns [x, y] with values [1, 2, 3, 4] give {x=1, y=2} and
        // {x=3, y=4}.
        for (int i = 0;i< columnValueSize;i++ ){
            int index = i % columnSize;
            if(index == 0){
                columnsMap = new HashMap<>();
                columnsMapList.add(columnsMap);
            }
            columnsMap.put(columns.get(index).getColumnName(),mybatisInvocation.getColumnValues().get(i));
        }
        mybatisInvocation.setColumnsMapList(columnsMapList);
        return mybatisInvocation;
    }

    @Override
    public Table getTableInfo(Statement statement) {
        return ((Replace) statement).getTable();
    }
}
