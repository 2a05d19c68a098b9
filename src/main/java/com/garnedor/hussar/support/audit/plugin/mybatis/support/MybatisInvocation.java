/*
 * Holds what the audit plugin gathers about one intercepted MyBatis statement. The constructor
 * fills the MyBatis side from the Invocation: it unwraps the real StatementHandler with
 * MyBatis-Plus PluginUtils, takes the executor, BoundSql, configuration, parameter handler and
 * mapped statement from it, and picks an AuditLogParser by the command type's name. The parsed-SQL
 * fields, such as table, where expression, columns, order and limit, stay unset until setters fill
 * them. SelectAuditSqlHandler, for example, sets the parameter mappings and the metadata service
 * before passing the instance to an AuditSqlHandler's parseSql. Instances are mutable and
 * unsynchronised, so each one serves a single interception.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.support.service.dto.TableMetaInfo;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.plugin.mybatis.enums.AuditLogHandlerTypeEnum;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.AuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;

public class MybatisInvocation {

	/**
	 * Supplies the command type at construction and the statement id used in
	 * SelectAuditSqlHandler's error log.
	 */
	private MappedStatement mappedStatement;

	private Executor executor;

	/**
	 * Unlike executor, the constructor never sets this, so it stays null until setQueryExecutor is
	 * called.
	 */
	private Executor queryExecutor;

	private ParameterHandler parameterHandler;

	private StatementHandler statementHandler;

	private BoundSql boundSql;

	private Configuration configuration;

	private Object parameterObject;

	/**
	 * First argument of the intercepted method, left null when the call had no arguments.
	 */
	private Object object;

	/**
	 * Named like AuditSqlHandler's PREPARED_STATEMENT_LOGGER keys; this field and the next two are
	 * set only from outside and start null.
	 */
	private Map<Object,Object> columnMap;

	private List<Object> columnNames;

	private List<Object> columnValues;

	private List<ParameterMapping> parameterMappings;

	private SqlCommandType sqlCommandType;

	private String schemaName;

	private Table table;

	private Expression whereExpression;

	/**
	 * Package-private, unlike the other fields, so classes in this package can reach it without
	 * the accessors.
	 */
	List<ParameterMapping> whereParameterMappings;

	private List<OrderByElement> orderByElements;

	private Limit limit;

	private List<Column> columns;

	/**
	 * The only collection created eagerly, so getColumnsMapList never returns null unless a setter
	 * replaces the list with null.
	 */
	private List<Map<String,Object>> columnsMapList = new ArrayList<Map<String, Object>>();

	private AuditLogParser auditLogParser;

	private TableMetaSupportService tableMetaSupportService;

	private TableMetaInfo tableMetaInfo;

	private ClassLoader classLoader;

	/**
	 * All MyBatis-side fields are read once here; later changes to the underlying handler are not
	 * reflected unless a setter is called.
	 */
	public MybatisInvocation(Invocation invocation) {
		Object[] args = invocation.getArgs();
		// Guards args[0] so that an invocation without arguments leaves object null instead of
		// throwing.
		if (HussarUtils.isNotEmpty(args)) {
			this.object = args[0];
		}
		// realTarget removes plugin proxy layers so the accessors below read the actual handler; a
		// target that is not a StatementHandler fails this cast.
		this.statementHandler = (StatementHandler) PluginUtils.realTarget(invocation.getTarget());
		// The wrapper exposes the handler's executor, BoundSql, configuration, parameter handler
		// and mapped statement, which the following lines copy into fields.
		PluginUtils.MPStatementHandler mpStatementHandler = PluginUtils.mpStatementHandler(statementHandler);
		this.executor = mpStatementHandler.executor();
		this.boundSql = mpStatementHandler.boundSql();
		// Taken from the BoundSql as it is now; setBoundSql later does not update it.
		this.parameterObject = boundSql.getParameterObject();
		this.configuration = mpStatementHandler.configuration();
		this.parameterHandler = mpStatementHandler.parameterHandler();
		this.mappedStatement = mpStatementHandler.mappedStatement();
		this.sqlCommandType = mappedStatement.getSqlCommandType();
		// Lookup uses the enum constant's name, e.g. an UPDATE statement asks for "UPDATE"; the
		// result for any name depends on AuditLogHandlerTypeEnum.
		this.auditLogParser = AuditLogHandlerTypeEnum.getAuditLogHandler(sqlCommandType.name());
	}

	/**
	 * 获取sql
	 *
	 * @return sql
	 */
	public String getSql() {
		// Reads the current BoundSql on every call, so after setBoundSql this returns the new
		// statement's text, formatted by MybatisUtils.formatSql.
		return MybatisUtils.formatSql(this.getBoundSql().getSql());
	}

	public MappedStatement getMappedStatement() {
		return mappedStatement;
	}

	public void setMappedStatement(MappedStatement mappedStatement) {
		this.mappedStatement = mappedStatement;
	}

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public AuditLogParser getAuditLogParser() {
		return auditLogParser;
	}

	public void setAuditLogParser(AuditLogParser auditLogParser) {
		this.auditLogParser = auditLogParser;
	}

	public ParameterHandler getParameterHandler() {
		return parameterHandler;
	}

	public void setParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	public BoundSql getBoundSql() {
		return boundSql;
	}

	public void setBoundSql(BoundSql boundSql) {
		this.boundSql = boundSql;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public StatementHandler getStatementHandler() {
		return statementHandler;
	}

	public void setStatementHandler(StatementHandler statementHandler) {
		this.statementHandler = statementHandler;
	}

	public SqlCommandType getSqlCommandType() {
		return sqlCommandType;
	}

	public void setSqlCommandType(SqlCommandType sqlCommandType) {
		this.sqlCommandType = sqlCommandType;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public Expression getWhereExpression() {
		return whereExpression;
	}

	public void setWhereExpression(Expression whereExpression) {
		this.whereExpression = whereExpression;
	}

	public List<OrderByElement> getOrderByElements() {
		return orderByElements;
	}

	public void setOrderByElements(List<OrderByElement> orderByElements) {
		this.orderByElements = orderByElements;
	}

	public Limit getLimit() {
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public List<ParameterMapping> getParameterMappings() {
		return parameterMappings;
	}

	public void setParameterMappings(List<ParameterMapping> parameterMappings) {
		this.parameterMappings = parameterMappings;
	}

	public List<Map<String,Object>> getColumnsMapList() {
		return columnsMapList;
	}

	public void setColumnsMapList(List<Map<String,Object>> columnsMapList) {
		this.columnsMapList = columnsMapList;
	}

	public List<ParameterMapping> getWhereParameterMappings() {
		return whereParameterMappings;
	}

	public void setWhereParameterMappings(List<ParameterMapping> whereParameterMappings) {
		this.whereParameterMappings = whereParameterMappings;
	}

	public Map<Object,Object> getColumnMap() {
		return columnMap;
	}

	public void setColumnMap(Map<Object,Object> columnMap) {
		this.columnMap = columnMap;
	}

	public List<Object> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<Object> columnNames) {
		this.columnNames = columnNames;
	}

	public List<Object> getColumnValues() {
		return columnValues;
	}

	public void setColumnValues(List<Object> columnValues) {
		this.columnValues = columnValues;
	}

	/**
	 * 获取入参
	 *
	 * @return 入参
	 */
	public Object getParameterObject() {
		return parameterObject;
	}

	/**
	 * 设置入参
	 *
	 * @param parameterObject 入参
	 */
	public void setParameterObject(Object parameterObject) {
		this.parameterObject = parameterObject;
	}

	/**
	 * 获取拦截方法的第一个参数
	 *
	 * @return 第一个参数
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * 设置拦截方法的第一个参数
	 *
	 * @param object 第一个参数
	 */
	public void setObject(Object object) {
		this.object = object;
	}

	public Executor getQueryExecutor() {
		return queryExecutor;
	}

	public void setQueryExecutor(Executor queryExecutor) {
		this.queryExecutor = queryExecutor;
	}

    public TableMetaSupportService getTableMetaSupportService() {
        return tableMetaSupportService;
    }

    public void setTableMetaSupportService(TableMetaSupportService tableMetaSupportService) {
        this.tableMetaSupportService = tableMetaSupportService;
    }

    public TableMetaInfo getTableMetaInfo() {
        return tableMetaInfo;
    }

    public void setTableMetaInfo(TableMetaInfo tableMetaInfo) {
        this.tableMetaInfo = tableMetaInfo;
    }

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

}
