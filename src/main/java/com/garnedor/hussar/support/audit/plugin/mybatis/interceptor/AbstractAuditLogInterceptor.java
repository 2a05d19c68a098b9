/*
 * Wraps a MyBatis statement execution with audit capture: a cheap pre-check decides whether the
 * statement is a candidate, then the subclass builds its decision from a MybatisInvocation
 * assembled from the intercepted call. When the subclass agrees, preDoAuditLogHandler runs before
 * the SQL executes and postDoAuditLogHandler runs after it, receiving the rows captured beforehand
 * together with the execution result. Candidates must have audit data in the thread-local cache, a
 * mapper id outside the configured exclusion patterns, and SQL that parses to a supported
 * statement type whose table passes the table-name filter. The class loader set on this instance
 * is copied into each MybatisInvocation for later mapper-method lookups.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.StringUtil;
import com.garnedor.hussar.support.audit.core.config.AuditLogProperties;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.util.AuditUtils;
import com.garnedor.hussar.support.audit.plugin.mybatis.enums.AuditSqlHandlerEnum;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.AuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.SelectAuditSqlHandler;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 通用审计日志处理拦截器
 * </p>
 *
 */
public abstract class AbstractAuditLogInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(AuditLogMybatisInterceptor.class);

    /**
     * 解析Mapper方法时使用的类加载器
     */
    private ClassLoader classLoader;

    /**
     * 通用审计日志处理
     *
     * @param invocation           拦截器参数
     * @param auditLogProperties   审计日志配置
     * @param metaSupportService   元数据服务
     * @return 结果
     * @throws Throwable 异常
     */
    public Object auditLogHandler(Invocation invocation, AuditLogProperties auditLogProperties,
                                  TableMetaSupportService metaSupportService) throws Throwable {
        // 预判是否是需要记录的数据
        boolean isRecord = advancePreIsRecord(invocation, auditLogProperties);
        // A statement failing the pre-check runs directly, so no invocation wrapper is built and
        // no SQL handler is created.
        if (!isRecord) {
            return invocation.proceed();
        }
        SelectAuditSqlHandler selectAuditSqlHandler = new SelectAuditSqlHandler(invocation);
        MybatisInvocation mybatisInvocation = selectAuditSqlHandler.createMybatisInvocation(metaSupportService);
        // createMybatisInvocation may return an empty value, so the class loader is attached only
        // when there is something to attach it to; isRecordAuditLog must tolerate the empty case.
        if (HussarUtils.isNotEmpty(mybatisInvocation)) {
            mybatisInvocation.setClassLoader(getClassLoader());
        }
        List<ChangeRowData> changeRowDataList = null;
        // 是否收集审计数据
        boolean recordAuditLog = isRecordAuditLog(mybatisInvocation);
        if (recordAuditLog) {
            // Runs before proceed so that row state can be captured before the SQL changes it.
            changeRowDataList = preDoAuditLogHandler(mybatisInvocation);
        }
        // 执行sql
        Object result = invocation.proceed();
        if (recordAuditLog) {
            postDoAuditLogHandler(mybatisInvocation, changeRowDataList, result);
        }
        return result;
    }

    /**
     * 执行sql前置处理
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @return 审计日志
     */
    public abstract List<ChangeRowData> preDoAuditLogHandler(MybatisInvocation mybatisInvocation);

    /**
     * 执行sql后置处理
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @param changeRows        审计日志  执行前的
     * @param result            执行结果
     */
    public abstract void postDoAuditLogHandler(MybatisInvocation mybatisInvocation, List<ChangeRowData> changeRows, Object result);

    /**
     * 是否需要记录审计日志
     *
     * @param mybatisInvocation mybatis拦截器信息
     * @return true 需要记录  false 不需要记录
     */
    public abstract boolean isRecordAuditLog(MybatisInvocation mybatisInvocation);

    /**
     * 通用排除表和排除dao检查 如果需要过滤，多余的请自行在isRecordAuditLog方法中操作
     *
     * @param invocation         执行方法
     * @param auditLogProperties 集合
     * @return true 需要记录  false 不需要记录
     */
    private boolean advancePreIsRecord(Invocation invocation, AuditLogProperties auditLogProperties) {
        // realTarget unwraps plugin proxies so the MyBatis-Plus helper can read the bound SQL and
        // mapped statement of the real handler.
        StatementHandler statementHandler = PluginUtils.realTarget(invocation.getTarget());
        PluginUtils.MPStatementHandler mpStatementHandler = PluginUtils.mpStatementHandler(statementHandler);
        BoundSql boundSql = mpStatementHandler.boundSql();
        MappedStatement mappedStatement = mpStatementHandler.mappedStatement();
        String mapperId = mappedStatement.getId();
        /*
         *  判断条件为真才需要记录审计日志
         *      1 ThreadLocal中有数据
         *      2 DAO不在排除列表中
         *      3 操作表不在排除范围内
         */
        return !AuditLogThreadLocalCache.empty()
                && isAuditLogMapper(mapperId, auditLogProperties)
                && isAuditLogTableMapper(boundSql);
    }

    /**
     * 判断DAO层是否是需要审计日志的方法
     *
     * @param mappedId           MappedStatement id
     * @param auditLogProperties 审计日志全局配置项
     * @return true 需要 false 不需要
     */
    boolean isAuditLogMapper(String mappedId, AuditLogProperties auditLogProperties) {
        // With no properties or no exclusion patterns, every mapper id counts as auditable.
        if (!HussarUtils.isEmpty(auditLogProperties) && !HussarUtils.isEmpty(auditLogProperties.getExcludeMappersPattern())) {
            List<String> excludeMappers = auditLogProperties.getExcludeMappersPattern();
            // 属于排除的DAO 直接返回false
            return !excludeMappers.stream().anyMatch(s -> StringUtil.antPathMatchStart(s, mappedId, "."));
        }
        return true;
    }

    /**
     * 判断表名是否在排除范围内，sql语句解析出错的不记录
     *
     * @param boundSql 执行sql以及参数对象
     * @return true 需要 false 不需要
     */
    boolean isAuditLogTableMapper(BoundSql boundSql) {
        try {
            Statement statement = AuditUtils.parseSql(boundSql.getSql());
            // The handler is chosen by the parsed statement's concrete class; a statement type
            // with no registered handler is not audited.
            AuditSqlHandler auditSqlHandler = AuditSqlHandlerEnum.getAuditSqlHandler(statement.getClass());

            if (auditSqlHandler == null) return false;
            Table tableInfo = auditSqlHandler.getTableInfo(statement);
            // A statement from which no table can be taken is not audited.
            if (HussarUtils.isEmpty(tableInfo)) {
                return false;
            }
            // 除去不需要记录的表
            return MybatisUtils.isRecordAuditLogByTableName(tableInfo.getName());
        } catch (Exception e) {
            // Parse or lookup failures are logged with the SQL and fall through to false, so the
            // statement still executes, just without auditing.
            log.error("审计日志进行判断是否需要排除表出现异常:{}", e.getMessage());
            log.error("审计日志进行判断是否需要排除表出现异常,执行的sql:{}", boundSql.getSql());
        }
        return false;
    }

    /**
     * Read when building each MybatisInvocation; stays null unless a subclass or caller sets it.
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
