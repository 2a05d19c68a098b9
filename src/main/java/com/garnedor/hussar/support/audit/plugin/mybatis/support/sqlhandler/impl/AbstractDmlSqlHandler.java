/*
 * Supplies shared steps for the DML handlers: parseTable records the target table, schema name and
 * cached table metadata on the MybatisInvocation, createQueryExecutor attaches a SIMPLE executor
 * built on a new transaction, and getQueryWhereExpression pulls the bound column map, names and
 * values out of the statement parameter through getParamColumnMapping. Every result is written
 * onto the MybatisInvocation passed in, which carries the state between these steps and the
 * subclasses' parseSql. Subclasses call parseTable first and then whichever executor or parameter
 * steps they need.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl;

import com.baomidou.dynamic.datasource.ds.ItemDataSource;
import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.util.DataSourceUtil;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.AuditSqlHandler;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jsqlparser.schema.Table;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 数据操作类解析器
 *
 */
public abstract class AbstractDmlSqlHandler implements AuditSqlHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDmlSqlHandler.class);

    /**
     * 获取库 表信息
     **/
    public void parseTable(MybatisInvocation mybatisInvocation, Table table) {
        // The schema is looked up from the data source of the mapped statement's own configuration
        // environment, resolved to the current dynamic-datasource item.
        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        /** 获取当前数据源，库名 **/
        DataSource dataSource = mappedStatement.getConfiguration().getEnvironment().getDataSource();
        // With no table nothing is recorded, so the schema name and table metadata stay unset too.
        if(HussarUtils.isNotEmpty(table)){
            mybatisInvocation.setTable(table);
            /** 获取库名 **/
            ItemDataSource itemDataSource = DataSourceUtil.getCurrentItemSource(dataSource);
            // The schema name is the item's registered name; if no item is resolved, schema and
            // metadata are skipped, but the table has already been set.
            if(HussarUtils.isNotEmpty(itemDataSource)){
                String dbName = itemDataSource.getName();
                mybatisInvocation.setSchemaName(dbName);
                /** 从缓存中 获取 库名 + 表名 获取表信息参数信息 **/
                TableMetaSupportService tableMetaSupportService = mybatisInvocation.getTableMetaSupportService();
                if(HussarUtils.isNotEmpty(tableMetaSupportService)){
                    // Metadata is keyed by the schema name plus the plain table name from the
                    // parsed SQL, without any schema prefix written in the statement.
                    mybatisInvocation.setTableMetaInfo(tableMetaSupportService.getTableMetaByTableName(dbName , table.getName()));
                }
            }
        }
    }

    /**
     * 创建 query类型的 executor
     **/
    public void createQueryExecutor(MybatisInvocation mybatisInvocation) {
        Configuration configuration = mybatisInvocation.getConfiguration();
        Environment environment = configuration.getEnvironment();
        TransactionFactory transactionFactory;
        // Uses the environment's transaction factory when one is configured, otherwise a
        // ManagedTransactionFactory.
        if (environment != null && environment.getTransactionFactory() != null) {
            transactionFactory = environment.getTransactionFactory();
        } else {
            transactionFactory = new ManagedTransactionFactory();
        }
        // Passes a null isolation level, which leaves the connection's default, and autoCommit
        // true; the transaction and executor are new objects, not the ones running the intercepted
        // statement.
        Transaction tx = transactionFactory.newTransaction(environment.getDataSource(), null, true);
        /** 创建 executor **/
        Executor executor = configuration.newExecutor(tx, ExecutorType.SIMPLE);
        mybatisInvocation.setQueryExecutor(executor);
    }

    /**
     * 获取入参的 字段&值信息
     * @param mybatisInvocation updateInvocation
     * @param parameter  参数集合
     **/
    public void getParamColumnMapping(MybatisInvocation mybatisInvocation,Object parameter) {
        try {
            // MetaObject reads properties reflectively: the parameter's MYBATIS_TARGET_NAME
            // property is read first, and from it the map, the name list and the value list named
            // by the PREPARED_STATEMENT_LOGGER constants from AuditSqlHandler.
            MetaObject metaObject = SystemMetaObject.forObject(parameter);
            Map<Object, Object> columnMap = (Map<Object, Object>)metaObject.metaObjectForProperty(MYBATIS_TARGET_NAME).getValue(PREPARED_STATEMENT_LOGGER_COLUMNMAP);
            mybatisInvocation.setColumnMap(columnMap);

            List<Object> columnNames = (List<Object>) metaObject.metaObjectForProperty(MYBATIS_TARGET_NAME).getValue(PREPARED_STATEMENT_LOGGER_COLUMNNAMES);
            mybatisInvocation.setColumnNames(columnNames);

            List<Object> columnValues = (List<Object>) metaObject.metaObjectForProperty(MYBATIS_TARGET_NAME).getValue(PREPARED_STATEMENT_LOGGER_COLUMNVALUES);
            mybatisInvocation.setColumnValues(columnValues);
        } catch (Exception e) {
            logger.error("MybatisUtils extandMybatisInvocation 失败");
        }
    }
    /**
     * 获取查询条件
     * @param mybatisInvocation mybatisInvocation
     **/
    @Override
    public MybatisInvocation getQueryWhereExpression(MybatisInvocation mybatisInvocation){
        // Returns null, meaning there is nothing to audit, when the parameter object is empty,
        // when there are no parameter mappings, or when no column values could be read; otherwise
        // it returns the same invocation, now holding the column map, names and values.
        Object object = mybatisInvocation.getObject();
        if(HussarUtils.isEmpty(object)){
            return null;
        }
        if(HussarUtils.isEmpty(mybatisInvocation)){ return null; }
        List<ParameterMapping> parameterMappings = mybatisInvocation.getParameterMappings();
        if (HussarUtils.isEmpty(parameterMappings)) { return null; }
        getParamColumnMapping(mybatisInvocation, object);
        List<Object> columnValues = mybatisInvocation.getColumnValues();
        if(HussarUtils.isEmpty(columnValues)){
            return null;
        }
        return mybatisInvocation;
    }
}
