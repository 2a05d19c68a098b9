/*
 * Helpers that map a MappedStatement to its mapper method and annotations, build a SELECT
 * MappedStatement that returns HashMap rows, rewrite a BoundSql's sql and parameter mappings, and
 * decide which tables and columns are audited. The insert and update helpers walk JSqlParser trees
 * and keep only columns whose value is a JDBC ? parameter, in statement order, so the result lines
 * up with the bound parameters. The exclusion checks read AuditLogProperties from the Spring
 * context on every call and treat a missing bean or an empty list as audit everything.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.utils;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.SpringContextUtil;
import com.garnedor.hussar.platform.core.utils.StringUtil;
import com.garnedor.hussar.support.audit.core.config.AuditLogProperties;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.dto.ColumnDto;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.AuditSqlHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * <p>
 * 审计日志 Mybatis 工具类
 * </p>
 *
 */
public final class MybatisUtils {

    private MybatisUtils() {
    }

    /**
     * 获取 MappedStatement 对应的 Mapper 方法
     *
     * @param mappedStatement MappedStatement
     * @return Mapper 方法，没有时返回 null
     */
    public static Method getMethod(MappedStatement mappedStatement) {
        // Delegates with no class loader, so the thread context class loader resolves the mapper
        // class.
        return getMethod(mappedStatement, null);
    }

    /**
     * 使用指定的类加载器获取 MappedStatement 对应的 Mapper 方法（包括继承的方法）
     *
     * @param mappedStatement MappedStatement，id 为 Mapper类名.方法名
     * @param classLoader     类加载器，为空时使用当前线程的类加载器
     * @return Mapper 方法，没有时返回 null
     */
    public static Method getMethod(MappedStatement mappedStatement, ClassLoader classLoader) {
        // The id is split at its last dot: com.x.UserMapper.updateById gives class
        // com.x.UserMapper and method updateById; an id without a dot returns null.
        String id = mappedStatement.getId();
        int index = id.lastIndexOf('.');
        if (index < 0) {
            return null;
        }
        ClassLoader loader = HussarUtils.isNotEmpty(classLoader) ? classLoader : Thread.currentThread().getContextClassLoader();
        String methodName = id.substring(index + 1);
        try {
            // Passing false loads the class without running its static initializers; only
            // ClassNotFoundException is caught and turned into null, so linkage errors still
            // propagate.
            Class<?> mapperClass = Class.forName(id.substring(0, index), false, loader);
            // getMethods lists public methods including inherited ones, so a method declared on a
            // parent mapper interface is found; with overloads, the first one returned under that
            // name wins, and that order is not specified.
            for (Method method : mapperClass.getMethods()) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取 Mapper 方法上的注解
     *
     * @param mappedStatement MappedStatement
     * @param annotationClass 注解类型
     * @param classLoader     类加载器
     * @return 注解，没有时返回 null
     */
    public static <A extends Annotation> A getAnnotation(MappedStatement mappedStatement, Class<A> annotationClass, ClassLoader classLoader) {
        // An id without a dot or a class that cannot be found gives null here instead of an
        // exception; otherwise the annotation is read from the resolved method.
        Method method = getMethod(mappedStatement, classLoader);
        return HussarUtils.isEmpty(method) ? null : method.getAnnotation(annotationClass);
    }

    /**
     * 将 sql 格式化为一行，连续的空白替换为一个空格
     *
     * @param sql sql
     * @return 格式化后的 sql
     */
    public static String formatSql(String sql) {
        // An empty input is returned as is; otherwise each run of whitespace, newlines and tabs
        // included, becomes one space and the ends are trimmed, so "select *\n  from t " becomes
        // "select * from t".
        return HussarUtils.isEmpty(sql) ? sql : sql.replaceAll("\\s+", " ").trim();
    }

    /**
     * 复制一个查询用的 MappedStatement，结果映射为 HashMap
     *
     * @param mappedStatement 原 MappedStatement
     * @return 查询用的 MappedStatement
     */
    public static MappedStatement newHashMapMappedStatement(MappedStatement mappedStatement) {
        // A HashMap result map with no mappings makes each row a column-to-value map, and its id
        // takes an -AuditLogHashMap suffix to set it apart from the statement's own result maps.
        // The copy keeps the original id, configuration, sql source and resource but is typed
        // SELECT; settings not passed to the builder, such as timeout or key generator, are not
        // carried over.
        ResultMap resultMap = new ResultMap.Builder(mappedStatement.getConfiguration(), mappedStatement.getId() + "-AuditLogHashMap",
                HashMap.class, new ArrayList<>()).build();
        // id 不变，查询语句使用原语句的日志
        return new MappedStatement.Builder(mappedStatement.getConfiguration(), mappedStatement.getId(),
                mappedStatement.getSqlSource(), SqlCommandType.SELECT)
                .resource(mappedStatement.getResource())
                .resultMaps(Collections.singletonList(resultMap))
                .build();
    }

    /**
     * 设置 BoundSql 的 sql
     *
     * @param boundSql BoundSql
     * @param sql      sql
     */
    public static void setQuerySql(BoundSql boundSql, String sql) {
        // BoundSql has no setter for its sql, so the field is written through MyBatis reflection
        // using the name in AuditSqlHandler.MYBATIS_SQL.
        SystemMetaObject.forObject(boundSql).setValue(AuditSqlHandler.MYBATIS_SQL, sql);
    }

    /**
     * 设置 BoundSql 的参数映射
     *
     * @param boundSql          BoundSql
     * @param parameterMappings 参数映射
     */
    public static void setParameterMappings(BoundSql boundSql, List<ParameterMapping> parameterMappings) {
        // Same reflective write for the parameter mappings; they bind by position, so the list
        // must match the ? placeholders of the sql set on the same BoundSql.
        SystemMetaObject.forObject(boundSql).setValue(AuditSqlHandler.MYBATIS_PARAMETERMAPPINGS, parameterMappings);
    }

    /**
     * 获取 insert/replace 语句中值为参数 ? 的列，多行时以第一行为准
     *
     * @param columns   插入的列
     * @param itemsList 插入的值
     * @return 值为参数的列，顺序与参数一致
     */
    public static List<Column> getColumnsByInsert(List<Column> columns, ItemsList itemsList) {
        // Starts empty, so an insert whose values are neither kind of expression list has no
        // parameter columns at all.
        List<Expression> expressions = new ArrayList<>();
        if (itemsList instanceof MultiExpressionList) {
            List<ExpressionList> expressionLists = ((MultiExpressionList) itemsList).getExpressionLists();
            if (HussarUtils.isNotEmpty(expressionLists)) {
                // Only the first VALUES row is inspected; for columns a, b and VALUES (?, ?), (?,
                // ?) the result is a, b.
                expressions = expressionLists.get(0).getExpressions();
            }
        } else if (itemsList instanceof ExpressionList) {
            expressions = ((ExpressionList) itemsList).getExpressions();
        }
        List<ColumnDto> columnDtos = new ArrayList<>();
        // An insert without a column list, as in INSERT INTO t VALUES (...), gives an empty
        // result.
        if (HussarUtils.isNotEmpty(columns)) {
            for (int i = 0; i < columns.size(); i++) {
                // Columns pair with values by position, and a column without a value gets null and
                // is dropped; for columns a, b, c and VALUES (?, 1, ?) the result is a, c.
                columnDtos.add(newColumnDto(columns.get(i), i < expressions.size() ? expressions.get(i) : null));
            }
        }
        return getParameterColumns(columnDtos);
    }

    /**
     * 获取 update 语句中值为参数 ? 的列
     *
     * @param updateSets update 的 set 部分
     * @return 值为参数的列，顺序与参数一致
     */
    public static List<Column> getColumnsByUpdateSet(List<UpdateSet> updateSets) {
        List<ColumnDto> columnDtos = new ArrayList<>();
        // Sets are walked in order, and within each set columns pair with expressions by position;
        // SET a = ?, b = now(), c = ? yields a, c.
        for (UpdateSet updateSet : updateSets) {
            List<Expression> expressions = updateSet.getExpressions();
            for (int i = 0; i < updateSet.getColumns().size(); i++) {
                columnDtos.add(newColumnDto(updateSet.getColumns().get(i), i < expressions.size() ? expressions.get(i) : null));
            }
        }
        return getParameterColumns(columnDtos);
    }

    /**
     * 表是否需要记录审计日志，不在 AuditLogProperties 排除的表中时需要（忽略大小写）
     *
     * @param tableName 表名
     * @return true 需要记录
     */
    public static boolean isRecordAuditLogByTableName(String tableName) {
        // A missing properties bean or an empty exclusion list means every table is audited.
        AuditLogProperties auditLogProperties = getAuditLogProperties();
        if (HussarUtils.isEmpty(auditLogProperties) || HussarUtils.isEmpty(auditLogProperties.getExcludeTables())) {
            return true;
        }
        // The match is exact but ignores case: an entry SYS_LOG also excludes sys_log, and no
        // wildcard matching is done.
        return auditLogProperties.getExcludeTables().stream().noneMatch(t -> StringUtil.equalsIgnoreCase(t, tableName));
    }

    /**
     * 列是否需要记录审计日志，不在 AuditLogProperties 排除的列（表名.列名）中时需要（忽略大小写）
     *
     * @param tableName  表名
     * @param columnName 列名
     * @return true 需要记录
     */
    public static boolean isRecordAuditLogByColumnName(String tableName, String columnName) {
        AuditLogProperties auditLogProperties = getAuditLogProperties();
        if (HussarUtils.isEmpty(auditLogProperties) || HussarUtils.isEmpty(auditLogProperties.getExcludeColumns())) {
            return true;
        }
        // The key joins table and column with a dot; for table user and column password, an entry
        // USER.PASSWORD matches.
        String name = tableName + "." + columnName;
        return auditLogProperties.getExcludeColumns().stream().noneMatch(c -> StringUtil.equalsIgnoreCase(c, name));
    }

    /**
     * 获取审计日志配置，没有配置时返回 null
     */
    private static AuditLogProperties getAuditLogProperties() {
        // Any exception from the context lookup becomes null, which both callers read as no
        // exclusions.
        try {
            return SpringContextUtil.getBean(AuditLogProperties.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static ColumnDto newColumnDto(Column column, Expression expression) {
        ColumnDto columnDto = new ColumnDto();
        columnDto.setColumn(column);
        // Only a JdbcParameter counts as a parameter; literals, functions and a null expression do
        // not.
        columnDto.setEnableParameter(expression instanceof JdbcParameter);
        return columnDto;
    }

    private static List<Column> getParameterColumns(List<ColumnDto> columnDtos) {
        // Input order is kept, so the i-th returned column belongs to the i-th parameter among
        // these values.
        return columnDtos.stream().filter(ColumnDto::isEnableParameter).map(ColumnDto::getColumn).collect(Collectors.toList());
    }
}
