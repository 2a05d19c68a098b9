/*
 * Defines per-statement-type SQL handlers: build a MybatisInvocation from an Invocation, fill it
 * from a parsed JSqlParser Statement, derive a query's where expression, and read the target table
 * from a statement. The constants are property names.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler;

import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;

import org.apache.ibatis.plugin.Invocation;

public interface AuditSqlHandler {
 
	// MybatisInvocation适配 StatementHandler
    public static final String MYBATIS_TARGET_NAME = "h";
    /**
     * SelectAuditSqlHandler reads this and the next constant from BoundSql through MyBatis
     * MetaObject.
     */
    public static final String MYBATIS_SQL = "sql";
 
    public static final String MYBATIS_PARAMETERMAPPINGS = "parameterMappings";
 
    /**
     * These three keys share their names with the columnMap, columnNames and columnValues fields
     * of MybatisInvocation.
     */
    public static final String PREPARED_STATEMENT_LOGGER_COLUMNMAP = "columnMap";
    public static final String PREPARED_STATEMENT_LOGGER_COLUMNNAMES = "columnNames";
    public static final String PREPARED_STATEMENT_LOGGER_COLUMNVALUES = "columnValues";

	MybatisInvocation createMybatisInvocation(Invocation invocation);

	MybatisInvocation parseSql(Statement statement, MybatisInvocation mybatisInvocation);

	MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation);

    Table getTableInfo(Statement statement);
}
