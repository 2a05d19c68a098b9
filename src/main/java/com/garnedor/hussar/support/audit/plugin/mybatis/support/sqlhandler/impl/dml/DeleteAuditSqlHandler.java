/*
 * Handles DELETE statements: parseSql records the table, schema and metadata, attaches a query
 * executor, and copies the delete's WHERE, ORDER BY and LIMIT so the same rows can be selected.
 * Unlike the other DML handlers, it reads no parameter columns.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.dml;

import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl.AbstractDmlSqlHandler;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;

import org.apache.ibatis.plugin.Invocation;

/**
 *
 * delete 解析
 *
 */
public class DeleteAuditSqlHandler extends AbstractDmlSqlHandler {

    @Override
    public MybatisInvocation createMybatisInvocation(Invocation invocation) {
        return null;
    }


    /**
     * 获取解析数据库
     **/
    @Override
    public MybatisInvocation parseSql(Statement statement, MybatisInvocation mybatisInvocation) {
        // The cast assumes the caller routes only Delete statements to this handler.
        Delete deleteStatement = (Delete)statement;
        Table table = getTableInfo(statement);
        /** 获取库 表信息 **/
        parseTable(mybatisInvocation,table);
        /** 创建查询使用的 executor **/
        createQueryExecutor(mybatisInvocation);
        /** 设置删除使用的 where 表达式 **/
        mybatisInvocation.setWhereExpression(deleteStatement.getWhere());
        /** 删除的行受 ORDER BY、LIMIT 限制时，查询同样的行 **/
        mybatisInvocation.setOrderByElements(deleteStatement.getOrderByElements());
        mybatisInvocation.setLimit(deleteStatement.getLimit());
        return mybatisInvocation;
    }

    /**
     * Returns the invocation unchanged, bypassing the base class's empty checks and parameter
     * reading; a null invocation comes back as null.
     */
    @Override
    public MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation) {
        return mybatisInvocation;
    }

    /**
     * 获取 delete 操作的 表
     * @param statement delete
     **/
    @Override
    public Table getTableInfo(Statement statement) {
        return ((Delete) statement).getTable();
    }
}
