/*
 * Shared setup for the audit plugin tests. start() boots the Spring context with this test as the
 * change-event listener and builds a MyBatis factory over a fresh in-memory H2 database. It then
 * opens the working session and seeds ids 1 and 2 through a separate session. Only after that does
 * it set the thread-local audit context, so the seed rows are never published. Published rows
 * collect in rows, and change() reads them back by index and column name. After each test, stop()
 * clears the thread-local so no audit context leaks into the next test on the same thread, then
 * closes the session and the context.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis;

import com.garnedor.hussar.platform.core.config.HussarCoreProperties;
import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;
import com.garnedor.hussar.support.audit.core.config.AuditLogProperties;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.event.AuditLogChangeDataEvent;
import com.garnedor.hussar.support.audit.plugin.mybatis.example.AuditLogExample;
import com.garnedor.hussar.support.audit.plugin.mybatis.example.UserMapper;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.scripting.defaults.RawSqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 测试公共部分：按示例的方式启动 Spring 与 MyBatis，收集发布的变化行；表中预置两行（不在审计上下文中）
 */
public abstract class AbstractAuditLogTest implements ApplicationListener<AuditLogChangeDataEvent> {

    /**
     * Every changed row from every published event, in publication order; tests clear it between
     * steps so that indexes start at 0 again.
     */
    protected final List<ChangeRowData> rows = new ArrayList<>();

    /**
     * The context registers these objects through suppliers that return this same instance, so
     * settings changed during a test reach the beans that read them.
     */
    protected final AuditLogProperties auditLogProperties = new AuditLogProperties();

    protected final HussarCoreProperties hussarCoreProperties = new HussarCoreProperties();

    protected SqlSessionFactory sqlSessionFactory;

    protected SqlSession sqlSession;

    protected UserMapper userMapper;

    /**
     * 不为 null 时，监听器收到事件后抛出它（宿主保存审计日志失败）
     */
    protected RuntimeException listenerFailure;

    private AnnotationConfigApplicationContext context;

    /**
     * When listenerFailure is set, it is thrown before anything is collected, so the failing event
     * adds no rows.
     */
    @Override
    public void onApplicationEvent(AuditLogChangeDataEvent event) {
        if (listenerFailure != null) {
            throw listenerFailure;
        }
        rows.addAll(event.getChangeRows());
    }

    /**
     * 注册一条没有 Mapper 接口方法的语句（如 XML 中定义的），id 为 userXml.名称，参数为 Map
     */
    protected void addXmlStatement(String name, String sql, SqlCommandType sqlCommandType) {
        Configuration configuration = sqlSessionFactory.getConfiguration();
        configuration.addMappedStatement(new MappedStatement.Builder(configuration, "userXml." + name,
                new RawSqlSource(configuration, sql, Map.class), sqlCommandType).build());
    }

    /**
     * metaSupportService may be null, meaning no table metadata. executorType chooses SIMPLE or
     * BATCH for the working session, which is opened with auto-commit on.
     */
    protected void start(TableMetaSupportService metaSupportService, ExecutorType executorType) throws Exception {
        context = AuditLogExample.startContext(auditLogProperties, hussarCoreProperties, this);
        sqlSessionFactory = AuditLogExample.buildSqlSessionFactory(context, metaSupportService);
        sqlSession = sqlSessionFactory.openSession(executorType, true);
        userMapper = sqlSession.getMapper(UserMapper.class);
        // Seeds through its own auto-commit session before the audit context is set, so these
        // inserts are not recorded and rows starts empty.
        try (SqlSession seed = sqlSessionFactory.openSession(true)) {
            seed.getMapper(UserMapper.class).insertList(Arrays.asList(
                    AuditLogExample.user(1L, "张三", "13800001111", 20, "10.50", 1, LocalDateTime.of(2026, 1, 1, 8, 0)),
                    AuditLogExample.user(2L, "李四", "13800002222", 30, "2.00", 0, LocalDateTime.of(2026, 1, 2, 8, 0))));
        }
        AuditLogThreadLocalCache.set(new AuditLogEntity());
    }

    @AfterEach
    void stop() {
        AuditLogThreadLocalCache.remove();
        sqlSession.close();
        context.close();
    }

    /**
     * The phone repeats the id four times after the prefix, e.g. id 4 gives 13900004444; age is 40
     * and the timestamp carries a 500-nanosecond fraction.
     */
    protected static Map<String, Object> user(long id, String name) {
        return AuditLogExample.user(id, name, "1390000" + id + id + id + id, 40, "1.00", 1, LocalDateTime.of(2026, 3, 1, 9, 30, 15, 500));
    }

    /**
     * Builds the parameter map for updateByMinAge. A String balance such as "9.99" becomes a
     * BigDecimal, while other values such as Integer 2 or null pass through unchanged, so tests
     * can compare mixed types.
     */
    protected static Map<String, Object> updateValues(String name, String phone, Object balance, Object enabled, int minAge) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("phone", phone);
        values.put("balance", balance instanceof String ? new BigDecimal((String) balance) : balance);
        values.put("enabled", enabled);
        values.put("minAge", minAge);
        return values;
    }

    /**
     * 第 index 行中列 column 的变化（列名忽略大小写），没有时为 null
     */
    protected ChangeData change(int index, String column) {
        // Matches keys case-insensitively by a linear scan, so "PHONE" and "phone" find the same
        // entry. rows.get throws IndexOutOfBoundsException when fewer than index + 1 rows were
        // published.
        return rows.get(index).getChangeColumnMap().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(column))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }
}
