/*
 * Covers what decides whether and how a change is recorded: a missing audit context,
 * @AuditLogIgnore, mapper, table and column exclusions, and UPDATE or DELETE with no WHERE clause.
 * It also covers table metadata that renames, masks and annotates columns, and the comparison that
 * drops values equal across types or time representations. Failures inside auditing must leave the
 * statement's own result intact. SqlRecorder is added as an extra interceptor to capture prepared
 * SQL, and sessions() counts H2 connections before and after a failing audit query.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis;

import com.alibaba.fastjson.JSON;
import com.garnedor.hussar.platform.core.support.service.dto.ColumnMetaInfo;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;
import com.garnedor.hussar.support.audit.plugin.mybatis.example.AuditLogExample;
import com.garnedor.hussar.support.audit.plugin.mybatis.example.AuditLogExample.ExampleTableMetaSupportService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ExecutorType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 记录规则、表元数据与值的比较
 */
class AuditLogRulesTest extends AbstractAuditLogTest {

    @Test
    void excludedStatementsRunWithoutBeingRecorded() throws Exception {
        start(null, ExecutorType.SIMPLE);

        // Without the thread-local audit context, the insert runs but records nothing; the context
        // is put back right after.
        AuditLogThreadLocalCache.remove();
        userMapper.insert(user(3L, "王五"));
        assertEquals(3, userMapper.count());
        AuditLogThreadLocalCache.set(new AuditLogEntity());

        // @AuditLogIgnore on the mapper method suppresses recording, while the delete itself still
        // runs.
        userMapper.deleteByIdIgnored(3L);
        assertEquals(2, userMapper.count());

        // The ** and delete* wildcards cover UserMapper.deleteById. The setting is reset to null
        // afterwards so later steps are audited again.
        auditLogProperties.setExcludeMappersPattern(Collections.singletonList("com.garnedor.**.example.UserMapper.delete*"));
        userMapper.deleteById(2L);
        assertEquals(1, userMapper.count());
        auditLogProperties.setExcludeMappersPattern(null);

        // Table exclusion ignores case, so SYS_USER excludes sys_user.
        auditLogProperties.setExcludeTables(Collections.singletonList("SYS_USER"));
        userMapper.insert(user(4L, "赵六"));
        assertEquals(2, userMapper.count());
        auditLogProperties.setExcludeTables(null);

        // These statements have no WHERE clause; they change every row but record nothing, so rows
        // must still be empty here.
        userMapper.renameAll("甲");
        assertEquals("甲", userMapper.nameOf(1L));
        userMapper.deleteAll();
        assertEquals(0, userMapper.count());
        assertTrue(rows.isEmpty());

        // The column is excluded by table.column, ignoring case; the row is still recorded, just
        // without its phone entry.
        auditLogProperties.setExcludeColumns(Collections.singletonList("sys_user.PHONE"));
        userMapper.insert(user(5L, "钱七"));
        assertEquals(1, rows.size());
        assertEquals("钱七", change(0, "name").getNewValue());
        assertNull(change(0, "phone"));
    }

    @Test
    void metadataDescribesAndMasksTheRow() throws Exception {
        // A fresh metadata instance is used because the name and enabled columns are altered
        // below.
        ExampleTableMetaSupportService metaSupportService = new ExampleTableMetaSupportService();
        ColumnMetaInfo name = metaSupportService.userTable.getColumsByColName("name");
        name.setEnableSensitive(true);
        name.setEnableEncrty(true);
        name.setSensitiveExpression(value -> "***");
        metaSupportService.userTable.getColumsByColName("enabled").setAnnotationInfo("yes_no");
        // With microservice mode on, the annotation info of a translated column also carries
        // spring.application.name. The finally block clears that property so it cannot leak into
        // other tests.
        hussarCoreProperties.setEnableMicroService(true);
        System.setProperty("spring.application.name", "hussar-demo");
        SqlRecorder sqlRecorder = new SqlRecorder();
        try {
            start(metaSupportService, ExecutorType.SIMPLE);
            // Added after start(), so it captures statements prepared from here on, including the
            // query issued before the update.
            sqlSessionFactory.getConfiguration().addInterceptor(sqlRecorder);
            // minAge 30 hits only id 2.
            userMapper.updateByMinAge(updateValues("王五", "13900009999", "2.00", 1, 30));
        } finally {
            System.clearProperty("spring.application.name");
        }

        assertEquals(1, rows.size());
        assertEquals("master", rows.get(0).getSchemaName());
        assertEquals("用户表", rows.get(0).getTableDesc());
        assertEquals("姓名", change(0, "name").getNameDesc());
        // The query run before the update selects the SET columns plus the metadata's primary key,
        // with the UPDATE's own WHERE clause.
        assertTrue(sqlRecorder.sqls.contains("SELECT name, phone, balance, enabled, id FROM sys_user WHERE age >= ?"), sqlRecorder.sqls.toString());
        // The mask applies to old and new values alike: 13800002222 keeps indexes 0-2 and
        // everything from 7 on, giving 138****2222.
        assertEquals("138****2222", change(0, "phone").getOldValue());
        assertEquals("139****9999", change(0, "phone").getNewValue());
        assertNull(change(0, "phone").getAnnotationInfo());
        // name is marked sensitive with a "***" mask, yet its values stay plain because encryption
        // is also on; the annotation info then reports isEncrypt true instead.
        assertEquals("李四", change(0, "name").getOldValue());
        assertEquals("王五", change(0, "name").getNewValue());
        assertEquals(Collections.singletonMap("isEncrypt", true), JSON.parseObject(change(0, "name").getAnnotationInfo()));
        Map<String, Object> enabledInfo = new HashMap<>();
        enabledInfo.put("transInfo", "yes_no");
        enabledInfo.put("serviceName", "hussar-demo");
        assertEquals(enabledInfo, JSON.parseObject(change(0, "enabled").getAnnotationInfo()));
    }

    @Test
    void valuesAreComparedByValueBooleanAndFormattedTime() throws Exception {
        start(null, ExecutorType.SIMPLE);
        // minAge 20 hits both rows. For id 2 the stored 2.00 equals Integer 2 and TINYINT 0 equals
        // FALSE, so neither column appears. For id 1 both columns differ, and the old enabled
        // value 1 is reported as TRUE to match the boolean it was compared with.
        userMapper.updateByMinAge(updateValues("王五", "13900009999", 2, Boolean.FALSE, 20));
        userMapper.insert(user(3L, "赵六"));

        assertEquals("10.50", change(0, "balance").getOldValue().toString());
        assertEquals(2, change(0, "balance").getNewValue());
        assertEquals(Boolean.TRUE, change(0, "enabled").getOldValue());
        assertEquals(Boolean.FALSE, change(0, "enabled").getNewValue());
        assertNotNull(change(1, "name"));
        assertNull(change(1, "balance"));
        assertNull(change(1, "enabled"));
        // The inserted LocalDateTime is reported as a string to whole seconds, with the
        // 500-nanosecond fraction dropped.
        assertEquals("2026-03-01 09:30:15", change(2, "created_at").getNewValue());

        // 库中的 TIMESTAMP 与参数的 LocalDateTime 是同一时间时，不算变化
        addXmlStatement("renameById", "UPDATE sys_user SET name = #{name}, created_at = #{createdAt} WHERE id = #{id}", SqlCommandType.UPDATE);
        // This is the same instant as the stored created_at of id 2, so only name counts as a
        // change.
        sqlSession.update("userXml.renameById", AuditLogExample.user(2L, "钱七", "", 0, "0", 0, LocalDateTime.of(2026, 1, 2, 8, 0)));
        assertEquals("钱七", change(3, "name").getNewValue());
        assertNull(change(3, "created_at"));
    }

    @Test
    void auditFailuresNeitherFailTheStatementNorKeepAConnection() throws Exception {
        start(null, ExecutorType.SIMPLE);
        addXmlStatement("addBalance", "UPDATE sys_user SET name = #{name}, balance = balance + #{amount} WHERE id = #{id}", SqlCommandType.UPDATE);
        addXmlStatement("deleteById", "DELETE FROM sys_user WHERE id = #{id}", SqlCommandType.DELETE);
        int sessions = sessions();

        // 执行前的查询出错（参数与 where 条件对不上）
        Map<String, Object> values = updateValues("王五", null, null, null, 0);
        // The update itself is valid and must still change id 1 and return 1, even though the
        // audit step before it fails.
        values.put("amount", 1);
        values.put("id", 1L);
        assertEquals(1, sqlSession.update("userXml.addBalance", values));
        assertEquals("王五", userMapper.nameOf(1L));
        // An unchanged session count shows that no extra connection stays open after the failure.
        assertEquals(sessions, sessions());

        // 监听器出错
        listenerFailure = new IllegalStateException("审计日志存储不可用");
        // The listener throws during publishing, yet the delete still returns 1 and the row is
        // gone.
        assertEquals(1, sqlSession.delete("userXml.deleteById", Collections.singletonMap("id", 2L)));
        assertEquals(1, userMapper.count());
    }

    /**
     * H2 中打开的会话（连接）数
     */
    private int sessions() throws SQLException {
        // The count includes the session this query runs on, so comparing two calls cancels it
        // out.
        try (Statement statement = sqlSession.getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /**
     * 记录 MyBatis 预编译的每条 sql
     */
    @Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
    static class SqlRecorder implements Interceptor {

        // Every prepared SQL, in prepare order.
        final List<String> sqls = new ArrayList<>();

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            // The SQL is read before proceeding, so it is kept even if preparing fails.
            sqls.add(((StatementHandler) invocation.getTarget()).getBoundSql().getSql());
            return invocation.proceed();
        }
    }
}
