/*
 * Handles UPDATE statements. parseSql records the table data, attaches a query executor, copies
 * WHERE, ORDER BY and LIMIT so the affected rows can be selected, and takes the SET columns
 * through MybatisUtils. getQueryWhereExpression then pairs the SET columns with the leading bound
 * values in one map. It keeps the remaining parameter mappings as the WHERE parameters.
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
import java.util.stream.Collectors;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Invocation;

/**
 *  Update 操作的解析
 *
 */
public class UpdateAuditSqlHandler extends AbstractDmlSqlHandler {

    @Override
    public MybatisInvocation createMybatisInvocation(Invocation invocation) {
        return null;
    }

    /**
     * 获取解析数据库
     **/
    @Override
    public MybatisInvocation parseSql(Statement statement, MybatisInvocation mybatisInvocation) {
        Update updateStatement = (Update) statement;
        Table table = getTableInfo(updateStatement);

        /** 获取库 表信息 **/
        parseTable(mybatisInvocation,table);
        /** 创建查询使用的 executor **/
        createQueryExecutor(mybatisInvocation);
        /** 设置where条件 **/
        mybatisInvocation.setWhereExpression(updateStatement.getWhere());
        /** 更新的行受 ORDER BY、LIMIT 限制时，查询同样的行 **/
        mybatisInvocation.setOrderByElements(updateStatement.getOrderByElements());
        mybatisInvocation.setLimit(updateStatement.getLimit());
        /** 获取 所有要设置的字段名，包括值信息 **/
        List<Column> columns = MybatisUtils.getColumnsByUpdateSet(updateStatement.getUpdateSets());
        // Columns must be set before getQueryWhereExpression, because it sizes both the SET map
        // and the WHERE split by this list.
        mybatisInvocation.setColumns(columns);

        // The invocation becomes null when the base checks find no parameter object, mappings or
        // values.
        mybatisInvocation = getQueryWhereExpression(mybatisInvocation);

        return mybatisInvocation;
    }

    /**
     * 获取查询条件
     * @param mybatisInvocation mybatisInvocation
     **/
    @Override
    public MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation){
        MybatisInvocation queryWhereExpression = super.getQueryWhereExpression(mybatisInvocation);
        if(HussarUtils.isEmpty(queryWhereExpression)){ return null; }

        List<ParameterMapping> parameterMappings = mybatisInvocation.getParameterMappings();
        /** columns **/
        List<Column> columns = mybatisInvocation.getColumns();

        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        Map<String, Object> columnsMap = new HashMap<>();
        // Treats the first columns.size() bound values as the SET values, in column order; the
        // resulting list always holds exactly this one map.
        for(int i = 0;i< columns.size();i++ ){
            columnsMap.put(columns.get(i).getColumnName(),mybatisInvocation.getColumnValues().get(i));
        }
        columnsMapList.add(columnsMap);
        mybatisInvocation.setColumnsMapList(columnsMapList);

        // The one-element array lets the lambda count mappings by position, 1 to n, and only
        // positions past the SET column count pass. For SET a=?, b=? WHERE id=? AND v=? with four
        // mappings, the last two become the WHERE mappings.
        final int[] index = {0};
        List<ParameterMapping> whereParameterMappings = parameterMappings.stream().filter(m -> (++index[0] > columns.size())).collect(Collectors.toList());
        mybatisInvocation.setWhereParameterMappings(whereParameterMappings);

        return mybatisInvocation;
    }

    /**
     * 获取 table表信息
     *
     * @param statement
     **/
    @Override
    public Table getTableInfo(Statement statement) {
        return ((Update) statement).getTable();
    }
}
