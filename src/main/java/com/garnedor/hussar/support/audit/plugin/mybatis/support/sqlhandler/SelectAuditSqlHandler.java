/*
 * Runs the audit parsing of one intercepted invocation. It wraps the invocation in a
 * MybatisInvocation, attaches the table metadata service, and copies the SQL text and parameter
 * mappings out of the BoundSql. It then parses the SQL and hands it to the AuditSqlHandler
 * registered for the parsed statement's class. A statement type with no handler, or any exception
 * during parsing or handling, yields null, so callers must treat null as no audit data. The class
 * does not implement AuditSqlHandler; it only uses the registry lookup.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler;

import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.util.AuditUtils;
import com.garnedor.hussar.support.audit.plugin.mybatis.enums.AuditSqlHandlerEnum;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;

import java.util.List;

import net.sf.jsqlparser.statement.Statement;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectAuditSqlHandler {

	private final static Logger logger = LoggerFactory.getLogger(SelectAuditSqlHandler.class);

	private Invocation invocation;

	public MybatisInvocation createMybatisInvocation(TableMetaSupportService metaSupportService) {
		// Built before the try block, so an exception from the MybatisInvocation constructor
		// reaches the caller instead of becoming null.
		MybatisInvocation mybatisInvocation = new MybatisInvocation(invocation);
        mybatisInvocation.setTableMetaSupportService(metaSupportService);
		BoundSql boundSql = mybatisInvocation.getBoundSql();
		MetaObject moBoundSql = SystemMetaObject.forObject(boundSql);
		// Read by property name through MetaObject, also outside the try block; a null sql would
		// throw here rather than be caught below.
		String sql = moBoundSql.getValue(AuditSqlHandler.MYBATIS_SQL).toString();
		List<ParameterMapping> parameterMappings = (List<ParameterMapping>) moBoundSql.getValue(AuditSqlHandler.MYBATIS_PARAMETERMAPPINGS);
		mybatisInvocation.setParameterMappings(parameterMappings);
		try {
			// SQL the parser cannot read throws here, and the catch below turns that into a logged
			// null result.
			Statement statement = AuditUtils.parseSql(sql);
			// The handler is looked up by the parsed Statement's runtime class, e.g. a parsed
			// Select asks for the entry of Select.class.
			AuditSqlHandler auditSqlHandler = AuditSqlHandlerEnum.getAuditSqlHandler(statement.getClass());
			if(HussarUtils.isEmpty(auditSqlHandler)){
				return null;
			}
			return auditSqlHandler.parseSql(statement,mybatisInvocation);
		}catch(Exception e){
			// Identifies the failed statement by its mapped statement id so the log points at the
			// mapper method.
			logger.error("审计日志转化失败，"+mybatisInvocation.getMappedStatement().getId()+"转化失败");
			return null;
		}
	}

	/**
	 * The invocation is only read when createMybatisInvocation runs, so setInvocation before that
	 * call changes which statement is parsed.
	 */
	public SelectAuditSqlHandler(Invocation invocation) {
		this.invocation = invocation;
	}


	public Invocation getInvocation() {
		return invocation;
	}

	public void setInvocation(Invocation invocation) {
		this.invocation = invocation;
	}

}
