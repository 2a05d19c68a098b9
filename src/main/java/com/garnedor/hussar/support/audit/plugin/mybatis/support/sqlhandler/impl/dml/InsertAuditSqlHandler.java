/*
 * Handles INSERT statements of the column-list plus VALUES form. parseSql records the table data
 * and derives the inserted columns through MybatisUtils. getQueryWhereExpression then splits the
 * bound parameter values into one column-to-value map per row, and parseSql trims that list to the
 * number of VALUES rows. No query executor is created for inserts.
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

import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;

import org.apache.ibatis.plugin.Invocation;

/**
 *
 * Insert 解析器
 *
 */
public class InsertAuditSqlHandler extends AbstractDmlSqlHandler {

    @Override
    public MybatisInvocation createMybatisInvocation(Invocation invocation) {
        return null;
    }

    /**
     * 获取解析sql
     * 注意：INSERT INTO table_name (列1, 列2,...) VALUES (值1, 值2, ...)，这种形式
     *      INSERT INTO Persons SET FirstName = fname LastName = lname;，这种形式不属于
     **/
    @Override
    public MybatisInvocation parseSql(Statement statement, MybatisInvocation mybatisInvocation) {
        Insert insertStatement = (Insert)statement;

        Table table = getTableInfo(insertStatement);
        /** 获取库 表信息 **/
        parseTable(mybatisInvocation,table);
        // The column list is built from the statement's column list and items list together; its
        // order must match the order of the bound values for the row split below.
        List<Column> columns = MybatisUtils.getColumnsByInsert(insertStatement.getColumns(), insertStatement.getItemsList());
        mybatisInvocation.setColumns(columns);
        /** 设置查询条件 **/
        mybatisInvocation = getQueryWhereExpression(mybatisInvocation);
        /** 只有 VALUES 中的是插入的行，之后的参数（如 ON DUPLICATE KEY UPDATE 的）不是 **/
        ItemsList itemsList = insertStatement.getItemsList();
        // A MultiExpressionList counts one row per expression list, so VALUES (?,?),(?,?) gives 2;
        // any other items list counts as one row.
        int rowSize = itemsList instanceof MultiExpressionList ? ((MultiExpressionList) itemsList).getExpressionLists().size() : 1;
        // getQueryWhereExpression may return null, so the size check is guarded; extra maps built
        // from values beyond the VALUES rows are dropped.
        if (HussarUtils.isNotEmpty(mybatisInvocation) && mybatisInvocation.getColumnsMapList().size() > rowSize) {
            mybatisInvocation.setColumnsMapList(mybatisInvocation.getColumnsMapList().subList(0, rowSize));
        }

        return mybatisInvocation;
    }

    /**
     * 获取查询条件
     * @param mybatisInvocation mybatisInvocation
     **/
    @Override
    public MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation){

        // The base method returns null when there is no parameter object, mapping or value, and
        // then no row maps are built.
        MybatisInvocation queryWhereExpression = super.getQueryWhereExpression(mybatisInvocation);
        if(HussarUtils.isEmpty(queryWhereExpression)){ return null; }
        List<Column> columns = mybatisInvocation.getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        Map<String, Object> columnsMap = new HashMap<>();

        List<Object> columnValues = mybatisInvocation.getColumnValues();
        int columnSize = columns.size();
        int columnValueSize = columnValues.size();

        // Values are dealt out in column order, and a new map starts whenever the index wraps to
        // 0. With columns [a, b] and values [1, 2, 3, 4, 5], the maps are {a=1, b=2}, {a=3, b=4}
        // and {a=5}; parseSql removes the last, partial map when VALUES has two rows.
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

    /**
     * 获取 table表信息
     * @param statement
     **/
    @Override
    public Table getTableInfo(Statement statement) {
        return ((Insert) statement).getTable();
    }
}
