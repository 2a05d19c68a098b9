/*
 * Runs as a demo and also builds the fixtures the tests reuse. startContext puts the given
 * properties objects and a listener into a Spring context. buildSqlSessionFactory creates a new
 * in-memory H2 database behind a routing data source named master, creates sys_user, and registers
 * the audit interceptor with the context and an optional metadata service. main runs each
 * statement kind inside the thread-local audit context, and RowPrinter prints what is published.
 * The context must exist before the factory, because the interceptor is autowired from it.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.example;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.ds.ItemDataSource;
import com.garnedor.hussar.platform.core.config.HussarCoreProperties;
import com.garnedor.hussar.platform.core.support.service.TableMetaSupportService;
import com.garnedor.hussar.platform.core.support.service.dto.ColumnMetaInfo;
import com.garnedor.hussar.platform.core.support.service.dto.TableMetaInfo;
import com.garnedor.hussar.platform.core.utils.SpringContextUtil;
import com.garnedor.hussar.support.audit.core.auditlog.entity.AuditLogEntity;
import com.garnedor.hussar.support.audit.core.config.AuditLogProperties;
import com.garnedor.hussar.support.audit.core.support.cache.AuditLogThreadLocalCache;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.event.AuditLogChangeDataEvent;
import com.garnedor.hussar.support.audit.plugin.mybatis.interceptor.AuditLogMybatisInterceptor;
import com.garnedor.hussar.support.audit.plugin.mybatis.listener.MybatisAuditLogEventListener;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 审计日志插件示例：宿主应用的工作——启动 Spring 上下文，在 MyBatis（H2，MODE=MySQL）中注册审计日志拦截器，
 * 在审计上下文中执行 INSERT、REPLACE、UPDATE、DELETE，并打印监听到的每一行变化数据
 */
public class AuditLogExample {

    /**
     * Gives each factory its own database name (audit1, audit2, …), so factories in one JVM never
     * share tables.
     */
    private static final AtomicInteger DATABASE_NO = new AtomicInteger();

    public static void main(String[] args) throws SQLException {
        AnnotationConfigApplicationContext context = startContext(new AuditLogProperties(), new HussarCoreProperties(), new RowPrinter());
        SqlSessionFactory sqlSessionFactory = buildSqlSessionFactory(context, new ExampleTableMetaSupportService());
        // 开启审计上下文，之外的语句不记录审计日志
        AuditLogThreadLocalCache.set(new AuditLogEntity());
        // The finally block clears the audit context and closes Spring even if a statement throws.
        try (SqlSession sqlSession = sqlSessionFactory.openSession(true)) {
            UserMapper userMapper = sqlSession.getMapper(UserMapper.class);
            userMapper.insertList(Arrays.asList(
                    user(1L, "张三", "13800001111", 20, "10.50", 1, LocalDateTime.of(2026, 1, 2, 3, 4, 5)),
                    user(2L, "李四", "13800002222", 30, "2.00", 0, LocalDateTime.of(2026, 2, 3, 4, 5, 6))));
            userMapper.replace(user(3L, "王五", "13800003333", 40, "3.00", 1, LocalDateTime.of(2026, 3, 4, 5, 6, 7)));
            Map<String, Object> values = new HashMap<>();
            values.put("name", "赵六");
            values.put("phone", "13900009999");
            // With minAge 30, both id 2 (age 30) and id 3 (age 40, from the replace) are updated.
            values.put("balance", new BigDecimal("2"));
            values.put("enabled", Boolean.TRUE);
            values.put("minAge", 30);
            userMapper.updateByMinAge(values);
            // Deleting id 1 publishes its old values only.
            userMapper.deleteById(1L);
        } finally {
            AuditLogThreadLocalCache.remove();
            context.close();
        }
    }

    /**
     * 启动 Spring 上下文：SpringContextUtil、审计日志配置、平台核心配置、审计日志事件监听器
     */
    public static AnnotationConfigApplicationContext startContext(AuditLogProperties auditLogProperties, HussarCoreProperties hussarCoreProperties,
                                                                  ApplicationListener<AuditLogChangeDataEvent> listener) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(SpringContextUtil.class);
        // The suppliers return the caller's instances, so callers can change them after startup.
        context.registerBean(AuditLogProperties.class, () -> auditLogProperties);
        context.registerBean(HussarCoreProperties.class, () -> hussarCoreProperties);
        // The listener is added before refresh, so it receives events from the first statement on.
        context.addApplicationListener(listener);
        context.refresh();
        return context;
    }

    /**
     * 新建 H2 内存库（动态数据源 master）与 sys_user 表，并在 MyBatis 中注册审计日志拦截器
     *
     * @param context            Spring 上下文
     * @param metaSupportService 表元数据服务，可为 null
     */
    public static SqlSessionFactory buildSqlSessionFactory(AnnotationConfigApplicationContext context, TableMetaSupportService metaSupportService) throws SQLException {
        JdbcDataSource h2DataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the DDL connection closes.
        // MODE=MySQL lets REPLACE, LIMIT in UPDATE and DELETE, and ON DUPLICATE KEY UPDATE run.
        h2DataSource.setURL("jdbc:h2:mem:audit" + DATABASE_NO.incrementAndGet() + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        DynamicRoutingDataSource dataSource = new DynamicRoutingDataSource();
        // master is the database name the example metadata service expects, and the tests see it
        // as the row's schema name.
        dataSource.addDataSource("master", new ItemDataSource("master", h2DataSource, h2DataSource, false, false, null));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE sys_user (id BIGINT PRIMARY KEY, name VARCHAR(50), phone VARCHAR(20), age INT,"
                    + " balance DECIMAL(10, 2), enabled TINYINT, created_at TIMESTAMP)");
        }
        Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(), dataSource));
        configuration.addMapper(UserMapper.class);
        // The listener gets the context to publish into. The metadata service may be null, and
        // then the tests expect table and column names in place of descriptions.
        AuditLogMybatisInterceptor interceptor = new AuditLogMybatisInterceptor(new MybatisAuditLogEventListener(context), metaSupportService);
        // 注入 @Autowired 的审计日志配置
        context.getAutowireCapableBeanFactory().autowireBean(interceptor);
        configuration.addInterceptor(interceptor);
        return new SqlSessionFactoryBuilder().build(configuration);
    }

    /**
     * sys_user 的一行
     */
    public static Map<String, Object> user(long id, String name, String phone, int age, String balance, int enabled, LocalDateTime createdAt) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        user.put("phone", phone);
        user.put("age", age);
        // balance is given as a string so BigDecimal keeps its scale, e.g. "10.50" stays 10.50.
        user.put("balance", new BigDecimal(balance));
        // enabled stays an int 0 or 1 for the TINYINT column.
        user.put("enabled", enabled);
        user.put("createdAt", createdAt);
        return user;
    }

    /**
     * 示例的表元数据服务：数据源 master 中 sys_user 的描述、主键和脱敏的手机号
     */
    public static class ExampleTableMetaSupportService implements TableMetaSupportService {

        /**
         * Public so tests can change column flags before calling start().
         */
        public final TableMetaInfo userTable = new TableMetaInfo();

        public ExampleTableMetaSupportService() {
            userTable.setTableDesc("用户表");
            String[][] columns = {{"id", "主键"}, {"name", "姓名"}, {"phone", "手机号"}, {"age", "年龄"},
                    {"balance", "余额"}, {"enabled", "启用"}, {"created_at", "创建时间"}};
            for (String[] column : columns) {
                ColumnMetaInfo columnMetaInfo = new ColumnMetaInfo();
                columnMetaInfo.setColumnsName(column[0]);
                columnMetaInfo.setColumnsDesc(column[1]);
                userTable.getColumnMetaInfoList().add(columnMetaInfo);
            }
            userTable.setPkColumnMetaInfo(userTable.getColumsByColName("id"));
            ColumnMetaInfo phone = userTable.getColumsByColName("phone");
            phone.setEnableSensitive(true);
            // Keeps the first three characters and everything from index 7 on, so 13800002222
            // gives 138****2222; values shorter than 8 characters are returned unmasked.
            phone.setSensitiveExpression(value -> value.length() < 8 ? value : value.substring(0, 3) + "****" + value.substring(7));
        }

        @Override
        public TableMetaInfo getTableMetaByTableName(String dbName, String tableName) {
            // Only master.sys_user has metadata, with the table name matched ignoring case; any
            // other table or database gets null.
            return "master".equals(dbName) && "sys_user".equalsIgnoreCase(tableName) ? userTable : null;
        }
    }

    /**
     * 打印收到的每一行变化数据
     */
    public static class RowPrinter implements ApplicationListener<AuditLogChangeDataEvent> {

        @Override
        public void onApplicationEvent(AuditLogChangeDataEvent event) {
            for (ChangeRowData row : event.getChangeRows()) {
                // Prints the command, schema, table, description, mapper id and SQL, then one line
                // per changed column with its old and new value.
                System.out.printf("%n[%s] %s.%s（%s） %s%n  %s%n", row.getSqlCommandType(), row.getSchemaName(), row.getTableName(),
                        row.getTableDesc(), row.getMapperId(), row.getSql());
                row.getChangeColumnMap().forEach((name, change) -> System.out.printf("  %s（%s）: %s -> %s%n",
                        name, change.getNameDesc(), change.getOldValue(), change.getNewValue()));
            }
        }
    }
}
