/*
 * Concrete MyBatis plugin that applies the audit flow to StatementHandler update and batch calls.
 * intercept hands each call to the inherited auditLogHandler with the injected properties and the
 * table metadata service. isRecordAuditLog applies the final filters: thread-local data, a
 * resolved table and parser, the mapper exclusion list, the AuditLogIgnore annotation and the
 * table-name filter. The before and after phases delegate to the invocation's AuditLogParser and
 * then send the parsed rows to the listener. Failures in either phase are logged and swallowed, so
 * auditing problems never stop the SQL or change its result.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.interceptor;

import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.audit.core.annotations.AuditLogIgnore;
import com.garnedor.hussar.support.audit.core.config.AuditLogProperties;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.listener.AuditLogChangeEventListener;
import com.garnedor.hussar.support.audit.plugin.mybatis.handler.AuditLogParser;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 审计日志Mybatis拦截器
 * </p>
 *
 */
@Intercepts({
        // Only update and batch on StatementHandler are intercepted, so query execution passes
        // through without auditing.
        @Signature(
                type = StatementHandler.class,
                method = "update",
                args = Statement.class
        ),
        @Signature(
                type = StatementHandler.class,
                method = "batch",
                args = Statement.class
        )
})
public class AuditLogMybatisInterceptor extends AbstractAuditLogInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuditLogMybatisInterceptor.class);

    /**
     * 监听/异步解析类
     */
    private final AuditLogChangeEventListener listener;

    /**
     * 自动注入审计日志配置
     */
    @Autowired
    private AuditLogProperties auditLogProperties;

    private Properties properties;

    // Left null by the one-argument constructor; it is passed as-is to createMybatisInvocation.
    private TableMetaSupportService metaSupportService;

    public AuditLogMybatisInterceptor(AuditLogChangeEventListener listener) {
        this.listener = listener;
    }

    public AuditLogMybatisInterceptor(AuditLogChangeEventListener listener, TableMetaSupportService metaSupportService) {
        this.listener = listener;
        this.metaSupportService = metaSupportService;
    }

    public AuditLogMybatisInterceptor(AuditLogChangeEventListener listener, TableMetaSupportService metaSupportService, ClassLoader classLoader) {
        this.listener = listener;
        this.metaSupportService = metaSupportService;
        // Stored on the parent so each MybatisInvocation resolves mapper methods and annotations
        // with this loader.
        setClassLoader(classLoader);
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        return auditLogHandler(invocation, auditLogProperties, metaSupportService);
    }

    @Override
    public Object plugin(Object target) {
        // Only StatementHandler targets get a proxy; executors, parameter handlers and the rest
        // are returned unchanged.
        if (target instanceof StatementHandler) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    @Override
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * 执行sql前置处理
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @return 审计日志
     */
    @Override
    public List<ChangeRowData> preDoAuditLogHandler(MybatisInvocation mybatisInvocation) {
        // Stays null when parsing fails, so the after-phase then receives no before-rows.
        List<ChangeRowData> changeRows = null;
        AuditLogParser auditLogParser = mybatisInvocation.getAuditLogParser();

        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        BoundSql boundSql = mybatisInvocation.getBoundSql();
        // Resolved only for error messages; when it is empty the logs fall back to the mapped
        // statement id.
        Method method = MybatisUtils.getMethod(mappedStatement, mybatisInvocation.getClassLoader());

        try {
            // The parser is already checked in isRecordAuditLog; this guard covers direct calls.
            if (HussarUtils.isEmpty(auditLogParser)) {
                // 没有解析器时不做前置解析
                return null;
            }
            changeRows = auditLogParser.parseBefore(mybatisInvocation);
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the SQL still executes.
            e.printStackTrace();
            log.error("审计日志在执行preDoAuditLogHandler时出错，method:[{}],sql语句:[{}]", HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), boundSql.getSql());
        } catch (Throwable throwable) {
            log.error("审计日志在执行preDoAuditLogHandler时出错，method:[{}],sql语句:[{}]", HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), boundSql.getSql());
            throwable.printStackTrace();
        }

        return changeRows;
    }

    /**
     * 执行sql后置处理
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @param changeRows        审计日志  执行前的
     * @param result            执行结果
     */
    @Override
    public void postDoAuditLogHandler(MybatisInvocation mybatisInvocation, List<ChangeRowData> changeRows, Object result) {
        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        BoundSql boundSql = mybatisInvocation.getBoundSql();
        Method method = MybatisUtils.getMethod(mappedStatement, mybatisInvocation.getClassLoader());

        AuditLogParser auditLogParser = mybatisInvocation.getAuditLogParser();

        try {
            // parseAfter combines the rows captured before execution with the state after it; the
            // command type name passed to sendData (for example "UPDATE") labels the change.
            changeRows = auditLogParser.parseAfter(mybatisInvocation, changeRows);
            // 发送数据方法
            auditLogParser.sendData(this.listener, mybatisInvocation.getSqlCommandType().name(), changeRows);
        } catch (Exception e) {
            // Swallowed so the caller still gets the result of the SQL that has already run.
            log.error("审计日志在执行postDoAuditLogHandler时出错，method:[{}],sql语句:[{}],异常信息:{}",
                      HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()), e.getMessage());
        } catch (Throwable throwable) {
            log.error("审计日志在执行postDoAuditLogHandler时出错，method:[{}],sql语句:[{}],异常信息:{}",
                      HussarUtils.isEmpty(method) ? mappedStatement.getId() : method.getName(), MybatisUtils.formatSql(boundSql.getSql()), throwable.getMessage());
        }

    }

    /**
     * 是否需要记录审计日志
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @return true 需要记录  false 不需要记录
     */
    @Override
    public boolean isRecordAuditLog(MybatisInvocation mybatisInvocation) {
        // 预防未及时清除数据的，也需要判断一遍
        // 通过判断ThreadLocal中是否有数据
        boolean empty = AuditLogThreadLocalCache.empty();
        if (empty) {
            return false;
        }

        // The invocation can be empty when createMybatisInvocation found nothing usable, and a
        // statement without a resolved table cannot be audited.
        if (HussarUtils.isEmpty(mybatisInvocation) || HussarUtils.isEmpty(mybatisInvocation.getTable())) {
            return false;
        }

        AuditLogParser auditLogParser = mybatisInvocation.getAuditLogParser();
        if (HussarUtils.isEmpty(auditLogParser)) {
            return false;
        }

        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();
        if (HussarUtils.isEmpty(mappedStatement)) {
            return false;
        }

        String mappedStatementId = mappedStatement.getId();
        // Repeats the exclusion-pattern check on the invocation's own mapped statement id.
        boolean auditLogMapper = isAuditLogMapper(mappedStatementId, auditLogProperties);
        if (!auditLogMapper) {
            return false;
        }

        // 获取审计忽略注解
        AuditLogIgnore annotation = MybatisUtils.getAnnotation(mybatisInvocation.getMappedStatement(), AuditLogIgnore.class, mybatisInvocation.getClassLoader());
        // A mapper method carrying AuditLogIgnore is skipped even when every other filter passes.
        if (HussarUtils.isNotEmpty(annotation)) {
            return false;
        }

        // The last filter applies the table-name rule, the same one used during the pre-check.
        return MybatisUtils.isRecordAuditLogByTableName(mybatisInvocation.getTable().getName());
    }

    public AuditLogChangeEventListener getListener() {
        return listener;
    }

    public AuditLogProperties getAuditLogProperties() {
        return auditLogProperties;
    }

    public TableMetaSupportService getMetaSupportService() {
        return metaSupportService;
    }

    // Allows properties to be supplied when Spring injection is not used.
    public void setAuditLogProperties(AuditLogProperties auditLogProperties) {
        this.auditLogProperties = auditLogProperties;
    }
}
