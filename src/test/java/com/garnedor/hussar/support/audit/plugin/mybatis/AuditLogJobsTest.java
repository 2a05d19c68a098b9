/*
 * Runs each statement kind the interceptor records against the two seeded rows (ids 1 and 2, ages
 * 20 and 30). The cases are multi-row INSERT, INSERT with ON DUPLICATE KEY UPDATE, REPLACE, UPDATE
 * and DELETE with and without LIMIT, inserts queued by a BATCH executor, and a parameterless
 * UPDATE. Each test calls start(), runs statements through the mapper or through ad-hoc
 * statements, then checks both the collected rows and the table itself, clearing rows between
 * steps.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis;

import com.garnedor.hussar.support.audit.plugin.mybatis.example.UserMapper;

import java.util.Arrays;
import java.util.Collections;

import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ExecutorType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 审计的语句：INSERT、REPLACE、UPDATE、DELETE、批量，以及无法审计的语句照常执行
 */
class AuditLogJobsTest extends AbstractAuditLogTest {

    @Test
    void insertOfTwoRowsRecordsEachRowWithItsNewValues() throws Exception {
        start(null, ExecutorType.SIMPLE);
        // Two value tuples in one statement must give two rows, in parameter order.
        userMapper.insertList(Arrays.asList(user(3L, "王五"), user(4L, "赵六")));

        assertEquals(2, rows.size());
        assertEquals("INSERT", rows.get(0).getSqlCommandType());
        assertEquals("sys_user", rows.get(0).getTableName());
        assertEquals(UserMapper.class.getName() + ".insertList", rows.get(0).getMapperId());
        // Only the prefix is checked; the recorded sql keeps its ? placeholders rather than bound
        // values.
        assertTrue(rows.get(0).getSql().startsWith("INSERT INTO sys_user (id, name, phone, age, balance, enabled, created_at) VALUES (?"));
        assertEquals(3L, change(0, "id").getNewValue());
        assertEquals("王五", change(0, "name").getNewValue());
        assertEquals(4L, change(1, "id").getNewValue());
        assertEquals("赵六", change(1, "name").getNewValue());
        assertEquals("13900004444", change(1, "phone").getNewValue());

        // ON DUPLICATE KEY UPDATE 的参数不是插入的行
        rows.clear();
        // Only the VALUES parameters count as the inserted row, so exactly one row with id 5 is
        // expected, not a second entry for the UPDATE part.
        addXmlStatement("upsert", "INSERT INTO sys_user (id, name) VALUES (#{id}, #{name}) ON DUPLICATE KEY UPDATE name = #{name}", SqlCommandType.INSERT);
        sqlSession.insert("userXml.upsert", user(5L, "钱七"));
        assertEquals(1, rows.size());
        assertEquals(5L, change(0, "id").getNewValue());
    }

    @Test
    void replaceRecordsItsRowWithItsNewValues() throws Exception {
        start(null, ExecutorType.SIMPLE);
        userMapper.replace(user(2L, "李四新"));

        assertEquals(1, rows.size());
        assertEquals("李四新", change(0, "name").getNewValue());
        // REPLACE on the existing id 2 records the new tuple, e.g. age 40 from user(), and the
        // table really holds the new name afterwards.
        assertEquals(40, change(0, "age").getNewValue());
        assertEquals("李四新", userMapper.nameOf(2L));
    }

    @Test
    void updateRecordsEachRowHitWithOnlyItsChangedColumns() throws Exception {
        start(null, ExecutorType.SIMPLE);
        // minAge 20 hits both seeded rows. Id 1 already has that phone and enabled 1, so only name
        // and balance count as changed (2 columns). Id 2 differs in all four SET columns (4
        // columns).
        userMapper.updateByMinAge(updateValues("王五", "13800001111", "9.99", 1, 20));

        assertEquals(2, rows.size());
        assertEquals("UPDATE", rows.get(0).getSqlCommandType());
        // With no metadata service, the table and column descriptions fall back to the bare names.
        assertEquals("sys_user", rows.get(0).getTableDesc());
        assertEquals(2, rows.get(0).getChangeColumnMap().size());
        assertEquals("张三", change(0, "name").getOldValue());
        assertEquals("王五", change(0, "name").getNewValue());
        assertEquals("name", change(0, "name").getNameDesc());
        assertNull(change(0, "phone"));
        assertEquals(4, rows.get(1).getChangeColumnMap().size());
        assertEquals("13800002222", change(1, "phone").getOldValue());
        assertEquals("13800001111", change(1, "phone").getNewValue());

        // 只记录 LIMIT 更新的行
        rows.clear();
        addXmlStatement("renameOne", "UPDATE sys_user SET name = #{name} WHERE age >= #{minAge} LIMIT 1", SqlCommandType.UPDATE);
        // After the first update both rows have age >= 0, yet LIMIT 1 must restrict the recorded
        // rows to the one actually updated, whose old name was written by the previous step.
        sqlSession.update("userXml.renameOne", updateValues("钱七", null, null, null, 0));
        assertEquals(1, rows.size());
        assertEquals("王五", change(0, "name").getOldValue());
    }

    @Test
    void deleteRecordsTheOldValuesOfEachDeletedRow() throws Exception {
        start(null, ExecutorType.SIMPLE);
        // A delete records old values only; new values stay null.
        userMapper.deleteById(1L);

        assertEquals(1, rows.size());
        assertEquals("DELETE", rows.get(0).getSqlCommandType());
        assertEquals("张三", change(0, "name").getOldValue());
        assertEquals(20, change(0, "age").getOldValue());
        assertNull(change(0, "name").getNewValue());
        assertEquals(1, userMapper.count());

        // 只记录 LIMIT 删除的行
        addXmlStatement("deleteOne", "DELETE FROM sys_user WHERE age > #{age} LIMIT 1", SqlCommandType.DELETE);
        // Adds id 3 so two rows match age > 0. The single recorded id must then be the one that is
        // gone, which nameOf confirms by returning null.
        userMapper.insert(user(3L, "王五"));
        rows.clear();
        sqlSession.delete("userXml.deleteOne", Collections.singletonMap("age", 0));
        assertEquals(1, rows.size());
        assertEquals(1, userMapper.count());
        assertNull(userMapper.nameOf((Long) change(0, "id").getOldValue()));
    }

    @Test
    void batchInsertIsRecordedThroughStatementHandlerBatch() throws Exception {
        // With BATCH the inserts are queued and run at flushStatements; rows is read only after
        // that and must hold both inserts in order.
        start(null, ExecutorType.BATCH);
        userMapper.insert(user(3L, "王五"));
        userMapper.insert(user(4L, "赵六"));
        sqlSession.flushStatements();

        assertEquals(2, rows.size());
        assertEquals("王五", change(0, "name").getNewValue());
        assertEquals("赵六", change(1, "name").getNewValue());
        assertEquals(4, userMapper.count());
    }

    @Test
    void updateWithoutParameterRunsAndPublishesNothing() throws Exception {
        start(null, ExecutorType.SIMPLE);

        // The SQL has no parameters at all; it still updates one row, and nothing is published.
        assertEquals(1, userMapper.renameFirst());
        assertEquals("x", userMapper.nameOf(1L));
        assertTrue(rows.isEmpty());
    }
}
