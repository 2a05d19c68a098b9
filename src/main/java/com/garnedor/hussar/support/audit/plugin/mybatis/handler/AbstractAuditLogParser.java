/*
 * Captures the rows a MyBatis statement touches and turns them into per-column audit changes for a
 * listener. query builds a SELECT from the invocation's table, its WHERE clause, its ORDER BY and
 * its LIMIT, runs it through a copied mapped statement on the invocation's query executor, and
 * then closes that executor. dataMapToColumnDataList turns each result row into column entries.
 * packageChangeRowData fills the row's metadata, calls doCreateChangeDataMap to diff the before
 * and after values, and then masks and annotates that same map in place. sendData routes the
 * finished rows to the listener by command name, and parseBefore is left to subclasses.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.handler;

import com.alibaba.fastjson.JSON;
import com.garnedor.hussar.platform.core.config.HussarCoreProperties;
import com.garnedor.hussar.platform.core.support.service.dto.ColumnMetaInfo;
import com.garnedor.hussar.platform.core.support.service.dto.TableMetaInfo;
import com.garnedor.hussar.platform.core.utils.DateUtil;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.SpringContextUtil;
import com.garnedor.hussar.platform.core.utils.StringUtil;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeColumnData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeData;
import com.garnedor.hussar.support.audit.core.support.dto.ChangeRowData;
import com.garnedor.hussar.support.audit.core.support.listener.AuditLogChangeEventListener;
import com.garnedor.hussar.support.audit.core.util.JsqlParserUtil;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.MybatisInvocation;
import com.garnedor.hussar.support.audit.plugin.mybatis.support.dto.CompareDataDto;
import com.garnedor.hussar.support.audit.plugin.mybatis.utils.MybatisUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import oracle.sql.TIMESTAMP;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * <p>
 * 日志记录Parser抽象类
 * </p>
 *
 */
public abstract class AbstractAuditLogParser implements AuditLogParser {

    /**
     * Private to this class; it records the skipped no-WHERE case, debug dumps of rows when no
     * listener is given, and failures while masking or annotating a column.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractAuditLogParser.class);

    /**
     * 执行select 语句，并返回查询结果
     *
     * @param mybatisInvocation sql 信息
     * @return 查询结果
     * @throws SQLException
     */
    @Override
    public List<Map<String, Object>> query(MybatisInvocation mybatisInvocation) throws SQLException {
        Table table = mybatisInvocation.getTable();
        MappedStatement mappedStatement = mybatisInvocation.getMappedStatement();

        // 根据命令类型获取对应的列名及条件的参数
        List<Column> updateColumns = new ArrayList<>();
        List<ParameterMapping> whereParameterMappings;

        // 更新操作只查询更新的列及主键列
        if (mybatisInvocation.getSqlCommandType() == SqlCommandType.UPDATE) {
            // Example: "UPDATE t SET a=?, b=? WHERE id=?" on a table whose key is id gives the
            // columns a, b and id, since addPkColumn appends the key only when it is missing.
            updateColumns.addAll(mybatisInvocation.getColumns());
            this.addPkColumn(updateColumns, mybatisInvocation);
            // Only the WHERE-clause mappings are bound, because the generated SELECT has no SET
            // placeholders and positional binding would otherwise shift the values.
            whereParameterMappings = mybatisInvocation.getWhereParameterMappings();

        } else {
            //其他操作select *，不用管修改列的数量
            Column column = new Column();
            column.setColumnName("*");
            updateColumns.add(column);
            // Every parameter mapping of the statement is bound to the SELECT's placeholders here,
            // so all of them must belong to the WHERE clause.
            whereParameterMappings = mybatisInvocation.getParameterMappings();
        }

        Expression whereExpression = mybatisInvocation.getWhereExpression();

        //如果没有where，不记录日志
        if (HussarUtils.isEmpty(whereExpression)) {
            logger.warn("审计日志sql语句没有where条件，不进行记录日志");
            // Callers get null, not an empty list, when there is no WHERE clause.
            return null;
        }

        // The SELECT reuses the original WHERE expression unchanged, so its placeholders match the
        // mappings chosen above.
        Select select = JsqlParserUtil.getSelect(table, updateColumns, whereExpression);
        PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
        // ORDER BY and LIMIT are copied so that a limited statement selects the same rows it will
        // modify.
        plainSelect.setOrderByElements(mybatisInvocation.getOrderByElements());
        plainSelect.setLimit(mybatisInvocation.getLimit());

        //复制新的查询mappedStatement
        MappedStatement selectMappedStatement = MybatisUtils.newHashMapMappedStatement(mappedStatement);
        // The bound SQL comes from the copy with the original parameter object; its SQL text and
        // mappings are then overwritten.
        BoundSql queryBoundSql = selectMappedStatement.getBoundSql(mybatisInvocation.getParameterObject());

        //设置查询语句
        MybatisUtils.setQuerySql(queryBoundSql, select.toString());
        MybatisUtils.setParameterMappings(queryBoundSql, whereParameterMappings);

        //查询并设置结果 进行查询
        Executor queryExecutor = mybatisInvocation.getQueryExecutor();
        List<Map<String, Object>> queryResults;
        try {
            // RowBounds.DEFAULT means no paging and a null cache key is passed; the results come
            // back as a list that may be empty.
            queryResults = queryExecutor.query(selectMappedStatement, mybatisInvocation.getParameterObject(), RowBounds.DEFAULT, Executor.NO_RESULT_HANDLER, null, queryBoundSql);
        } finally {
            // 查询之后（查询出错时也是），关闭查询用的执行器
            logger.debug("***************************************************************************");
            logger.debug("*************************" + queryExecutor.isClosed() + "**************************************************");
            // close(true) asks MyBatis to roll back the executor's pending work; once this runs,
            // the invocation's executor is closed, so it cannot serve a second query.
            if (!queryExecutor.isClosed()) {
                queryExecutor.close(true);
            }
            logger.debug("*************************" + queryExecutor.isClosed() + "**************************************************");
            logger.debug("***************************************************************************");
        }

        return queryResults;
    }

    /**
     *
     * 发送变化数据
     *
     * @param listener      监听器，可以不设置
     * @param commandName   命令类型
     * @param changeDataList
     */
    @Override
    public void sendData(AuditLogChangeEventListener listener, String commandName, List<ChangeRowData> changeDataList) {
        // An empty or null list sends nothing.
        if (HussarUtils.isEmpty(changeDataList)) {
            return;
        }

        // Without a listener the rows are only written to the debug log.
        if (HussarUtils.isEmpty(listener)) {
            logger.debug("审计日志变化的数据：" + changeDataList);
            return;
        }

        // Names are matched against the MyBatis enum names ignoring case, so "update" reaches
        // onUpdate, while any other name, such as SELECT, is dropped silently.
        if (SqlCommandType.UPDATE.name().equalsIgnoreCase(commandName)) {
            listener.onUpdate(changeDataList);
        } else if (SqlCommandType.INSERT.name().equalsIgnoreCase(commandName)) {
            listener.onInsert(changeDataList);
        } else if (SqlCommandType.DELETE.name().equalsIgnoreCase(commandName)) {
            listener.onDelete(changeDataList);
        }
    }

    /**
     *
     * 后置操作，通用处理
     *
     * @param mybatisInvocation
     * @param changeDataList
     * @return
     */
    @Override
    public List<ChangeRowData> parseAfter(MybatisInvocation mybatisInvocation, List<ChangeRowData> changeDataList) {
        // An empty result is normalised to null; a non-empty list is returned unchanged.
        if (HussarUtils.isEmpty(changeDataList)) {
            return null;
        }

        return changeDataList;
    }

    /**
     *
     * 创建变化的数据Map
     *
     * @param changeRowData
     * @return
     */
    @Override
    public Map<String, ChangeData> doCreateChangeDataMap(ChangeRowData changeRowData) {
        // Null comes back for a null row or when both column lists are empty.
        if (HussarUtils.isEmpty(changeRowData)) {
            return null;
        }

        List<ChangeColumnData> afterColumnList = changeRowData.getAfterColumnList();
        List<ChangeColumnData> beforeColumnList = changeRowData.getBeforeColumnList();

        if (HussarUtils.isEmpty(afterColumnList) && HussarUtils.isEmpty(beforeColumnList)) {
            return null;
        }

        // 变化的数据，key是列名，value是ChangeData(列描述，旧值，新值)
        Map<String, ChangeData> changeDataMap = new HashMap<>();

        // An after list means an insert or update and is diffed against the before list; a row
        // with only before values is recorded as old values with a null new value.
        if (HussarUtils.isNotEmpty(afterColumnList)) {
            return getChangeDataMap(afterColumnList, beforeColumnList, changeDataMap);
        }

        return getChangeDataMap(beforeColumnList, changeDataMap);
    }

    /**
     *
     * 转为 ChangeColumnData 的 List
     *
     * @param dataMap
     * @return
     */
    protected List<ChangeColumnData> dataMapToColumnDataList(MybatisInvocation mybatisInvocation, Map<String, Object> dataMap) {
        // Returns an empty list rather than null when there is no data, and keeps the iteration
        // order of the map.
        List<ChangeColumnData> columnList = new ArrayList<>();

        if (HussarUtils.isEmpty(dataMap)) {
            return columnList;
        }

        TableMetaInfo tableMetaInfo = mybatisInvocation.getTableMetaInfo();
        for (Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {

            // Columns that MybatisUtils excludes for this table are left out of the audit
            // entirely.
            boolean recordAuditLogByColumnName = MybatisUtils.isRecordAuditLogByColumnName(mybatisInvocation.getTable().getName(), dataEntry.getKey());
            if (!recordAuditLogByColumnName) {
                continue;
            }

            ChangeColumnData changeColumn = new ChangeColumnData();
            changeColumn.setName(dataEntry.getKey());
            changeColumn.setValue(dataEntry.getValue());

            // The description falls back to the raw column name when there is no table metadata,
            // no column entry or no description.
            if (HussarUtils.isEmpty(tableMetaInfo)) {
                changeColumn.setNameDesc(dataEntry.getKey());

            } else {
                ColumnMetaInfo columsMetaInfo = tableMetaInfo.getColumsByColName(dataEntry.getKey());
                if (HussarUtils.isNotEmpty(columsMetaInfo) && HussarUtils.isNotEmpty(columsMetaInfo.getColumnsDesc())) {
                    changeColumn.setNameDesc(columsMetaInfo.getColumnsDesc());
                } else {
                    changeColumn.setNameDesc(dataEntry.getKey());
                }
            }

            columnList.add(changeColumn);
        }

        return columnList;
    }

    /**
     *
     * 设置 ChangeRowData 的属性
     *
     * @param changeRowData
     * @param mybatisInvocation
     * @return
     */
    protected ChangeRowData packageChangeRowData(ChangeRowData changeRowData, MybatisInvocation mybatisInvocation) {
        changeRowData.setSchemaName(mybatisInvocation.getSchemaName());
        changeRowData.setTableName(mybatisInvocation.getTable().getName());
        changeRowData.setSql(mybatisInvocation.getSql());
        changeRowData.setMapperId(mybatisInvocation.getMappedStatement().getId());
        // The change map is built after the basic fields are set and may be null; the masking and
        // annotation steps below return early on an empty map.
        Map<String, ChangeData> changeDataMap = doCreateChangeDataMap(changeRowData);
        changeRowData.setChangeColumnMap(changeDataMap);
        // The enum name stored here is the same form of command name that sendData compares
        // against.
        changeRowData.setSqlCommandType(mybatisInvocation.getSqlCommandType().name());

        //设置表的注释信息
        TableMetaInfo tableMetaInfo = mybatisInvocation.getTableMetaInfo();
        if (HussarUtils.isNotEmpty(tableMetaInfo)) {
            changeRowData.setTableDesc(tableMetaInfo.getTableDesc());

        } else {
            changeRowData.setTableDesc(mybatisInvocation.getTable().getName());
        }

        //脱敏处理
        sensitiveAuditColumns(mybatisInvocation, changeDataMap);

        //添加字段注释信息
        appendAnnoForAuditColumns(mybatisInvocation, changeDataMap);

        return changeRowData;
    }

    /**
     * Normalises a value for comparison and display; type is the class picked by getClassType, or
     * null when there is only a before list.
     */
    private Object dataFormat(Object value, Class type) {

        // Null or empty values become "", so a null and an empty string compare as equal.
        if (HussarUtils.isEmpty(value)) {
            return "";
        }

        // 数据库时间类型处理
        if (value instanceof TIMESTAMP) {
            TIMESTAMP timestamp = (TIMESTAMP) value;
            try {
                value = timestamp.toLocalDateTime();
            } catch (SQLException sqlException) {
                value = null;
            }
        }

        if (value instanceof Timestamp) {
            value = ((Timestamp) value).toLocalDateTime();
        }

        if (value instanceof LocalDateTime) {
            LocalDateTime ldt = (LocalDateTime) value;
            // Nanoseconds are dropped, so 10:15:30.123 and 10:15:30 format to the same text and
            // are not reported as a change.
            ldt = ldt.withNano(0);
            return DateUtil.DATETIME_FORMAT.format(Timestamp.valueOf(ldt));
        }

        // 处理 0 或 1 到 布尔值
        if (HussarUtils.equals(Boolean.class, type)
                && !(value instanceof Boolean)) {
            return dataFormatToBoolean(value);
        }

        return value;
    }

    /**
     * 只有操作前的数据时，将其作为旧值放入Map
     *
     * @param beforeColumnList 操作前的所有列信息
     * @return 变化的新旧数据
     */
    private Map<String, ChangeData> getChangeDataMap(List<ChangeColumnData> beforeColumnList, Map<String, ChangeData> changeData) {
        // An empty map passed in is replaced by a fresh one.
        if (HussarUtils.isEmpty(changeData)) {
            changeData = new HashMap<>();
        }

        for (ChangeColumnData before : beforeColumnList) {
            String name = before.getName();
            Object value = before.getValue();

            // No type is passed, so Boolean conversion never happens here, and columns whose value
            // formats to empty are omitted.
            value = dataFormat(value, null);
            if (HussarUtils.isEmpty(value)) {
                continue;
            }

            changeData.put(name, new ChangeData(before.getNameDesc(), value, null));
        }

        return changeData;
    }

    /**
     * 比较操作前后的数据，获取变化的新旧数据
     *
     * @param afterColumnList  操作后的所有列信息
     * @param beforeColumnList 操作前的所有列信息
     * @return 变化的新旧数据
     */
    private Map<String, ChangeData> getChangeDataMap(List<ChangeColumnData> afterColumnList, List<ChangeColumnData> beforeColumnList, Map<String, ChangeData> changeData) {
        if (HussarUtils.isEmpty(changeData)) {
            changeData = new HashMap<>();
        }

        // A null before list is treated as empty, so each after column is compared with null, as
        // happens for an insert.
        if (HussarUtils.isEmpty(beforeColumnList)) {
            beforeColumnList = new ArrayList<>();
        }

        for (int i = 0; i < afterColumnList.size(); i++) {
            ChangeColumnData afterChangeData = afterColumnList.get(i);
            String afterName = afterChangeData.getName();

            // Names match ignoring case and the first match wins; this is a linear scan for each
            // after column.
            Optional<ChangeColumnData> first = beforeColumnList.stream()
                    .filter(cd -> StringUtil.equalsIgnoreCase(cd.getName(), afterName))
                    .findFirst();

            Object beforeValue;
            if (first.isPresent()) {
                ChangeColumnData beforeChangeData = first.get();
                beforeValue = beforeChangeData.getValue();
            } else {
                beforeValue = null;
            }
            Object afterValue = afterChangeData.getValue();

            // 获取值的类型
            Class<?> type = getClassType(beforeValue, afterValue);
            // 新旧值都为空时跳过
            if (HussarUtils.isEmpty(type)) {
                continue;
            }

            // 如果两者不相等，放入Map
            CompareDataDto compareDataDto = new CompareDataDto(beforeValue, afterValue, afterName, afterChangeData.getNameDesc(), type);

            // doDataCompare returns the same object with formatted values and the equality flag;
            // equal pairs are skipped.
            compareDataDto = doDataCompare(compareDataDto);
            if (HussarUtils.isEmpty(compareDataDto) || compareDataDto.isCompare()) {
                continue;
            }

            // The stored old and new values are the formatted ones, not the raw database values.
            changeData.put(compareDataDto.getColumnName(), new ChangeData(compareDataDto.getColumnDesc(), compareDataDto.getBeforeValue(), compareDataDto.getAfterValue()));
        }

        return changeData;
    }

    private CompareDataDto doDataCompare(CompareDataDto compareDataDto) {
        if (HussarUtils.isEmpty(compareDataDto)) {
            return null;
        }

        Class type = compareDataDto.getType();
        // Empty values are replaced by "" first, so before null and after "" both end as "" and
        // produce no entry.
        Object afterValue = HussarUtils.isEmpty(compareDataDto.getAfterValue()) ? "" : compareDataDto.getAfterValue();
        Object beforeValue = HussarUtils.isEmpty(compareDataDto.getBeforeValue()) ? "" : compareDataDto.getBeforeValue();

        afterValue = dataFormat(afterValue, type);
        beforeValue = dataFormat(beforeValue, type);

        compareDataDto.setAfterValue(afterValue);
        compareDataDto.setBeforeValue(beforeValue);

        compareDataDto.setCompare(compareValue(afterValue, beforeValue));

        return compareDataDto;
    }

    /**
     * 比较数据是否一致
     */
    private boolean compareValue(Object afterValue, Object beforeValue) {
        // Numbers compare by double value, so Integer 5, Long 5 and BigDecimal 5.00 count as
        // equal.
        if (afterValue instanceof Number && beforeValue instanceof Number) {
            // 数字
            return HussarUtils.equals(((Number) afterValue).doubleValue(), ((Number) beforeValue).doubleValue());

        } else {
            // All other pairs are left to HussarUtils.equals.
            return HussarUtils.equals(afterValue, beforeValue);
        }
    }

    /**
     * 数据格式化
     */
    private Object dataFormatToBoolean(Object value) {
        // Only exactly 1 after int conversion is true: 2 gives false, and 1.5 truncates to 1 and
        // gives true.
        if (value instanceof Number) {
            return HussarUtils.equals(((Number) value).intValue(), 1);

        } else if (value instanceof String) {
            return HussarUtils.equals("1", value.toString());

        } else if (value instanceof byte[]) {
            // The bytes are decoded with the platform default charset before being compared with
            // "1".
            return HussarUtils.equals("1", new String((byte[]) value));

        }

        // Values of any other type are returned unchanged.
        return value;
    }

    /**
     * 那个参数不为空就返回那个参数的类型class
     *
     * @param beforeValue 修改前的值
     * @param afterValue  修改后的值
     * @return 值的类型
     */
    private Class<?> getClassType(Object beforeValue, Object afterValue) {
        // Returning null tells the caller that both values are null and the column is skipped.
        if (afterValue != null) {
            return afterValue.getClass();

        } else if (beforeValue != null) {
            return beforeValue.getClass();

        }

        return null;
    }

    /**
     * Masks old and new values in place for columns whose metadata enables masking.
     */
    private void sensitiveAuditColumns(MybatisInvocation mybatisInvocation, Map<String, ChangeData> changeDataMap) {
        // This is a no-op when there are no changes or no column metadata.
        if (HussarUtils.isEmpty(changeDataMap)) {
            return;
        }

        TableMetaInfo tableMetaInfo = mybatisInvocation.getTableMetaInfo();
        if (HussarUtils.isEmpty(tableMetaInfo)
                || HussarUtils.isEmpty(tableMetaInfo.getColumnMetaInfoList())) {
            return;
        }

        changeDataMap.keySet().stream().forEach(key -> {
            ChangeData changeData = changeDataMap.get(key);

            // The lookup key is the change-map key, which is the column name taken from the row
            // data.
            ColumnMetaInfo columsByColName = tableMetaInfo.getColumsByColName(key);
            if (HussarUtils.isEmpty(columsByColName)) {
                return;
            }

            try {
                Function<String, String> sensitiveExpression = columsByColName.getSensitiveExpression();
                // 如果开启加密的话则不再重复解密和脱敏
                if (!columsByColName.isEnableEncrty() && columsByColName.isEnableSensitive() && HussarUtils.isNotEmpty(sensitiveExpression)) {

                    // Only String values are masked; numbers, dates and other types pass through
                    // unchanged.
                    if (HussarUtils.isNotEmpty(changeData.getOldValue()) && String.class.isAssignableFrom(changeData.getOldValue().getClass())) {
                        changeData.setOldValue(sensitiveExpression.apply((String) changeData.getOldValue()));
                    }

                    if (HussarUtils.isNotEmpty(changeData.getNewValue()) && String.class.isAssignableFrom(changeData.getNewValue().getClass())) {
                        changeData.setNewValue(sensitiveExpression.apply((String) changeData.getNewValue()));
                    }


                }
            } catch (Exception e) {
                // A failure leaves that column unmasked, and the loop continues with the next key.
                logger.warn("审计日志在进行处理脱敏出错了");
            }

        });
    }

    /**
     * Adds a JSON annotation string to each change whose column has translation info or is
     * encrypted; it is protected, so subclasses may replace it.
     */
    protected void appendAnnoForAuditColumns(MybatisInvocation mybatisInvocation, Map<String, ChangeData> changeDataMap) {
        if (HussarUtils.isEmpty(changeDataMap)) {
            return;
        }

        TableMetaInfo tableMetaInfo = mybatisInvocation.getTableMetaInfo();
        if (HussarUtils.isEmpty(tableMetaInfo)
                || HussarUtils.isEmpty(tableMetaInfo.getColumnMetaInfoList())) {
            return;
        }

        changeDataMap.keySet().stream().forEach(key -> {
            ChangeData changeData = changeDataMap.get(key);

            ColumnMetaInfo columsByColName = tableMetaInfo.getColumsByColName(key);
            if (HussarUtils.isEmpty(columsByColName)) {
                return;
            }

            try {
                Object transInfo = columsByColName.getAnnotationInfo();
                // The map collects the keys transInfo, serviceName and isEncrypt, and it is
                // serialised with fastjson only when non-empty, so columns with none of these keep
                // their existing annotation.
                Map<String, Object> annoMap = new HashMap<>();

                // 需要翻译或者其他处理的情况下
                if (!HussarUtils.isEmpty(transInfo)) {
                    annoMap.put("transInfo", transInfo);

                    // The beans are fetched from the Spring context for each column, so a running
                    // application context is required here.
                    HussarCoreProperties hussarCoreProperties = SpringContextUtil.getBean(HussarCoreProperties.class);
                    // 如果是微服务的话，则加上服务的名称，用于进行翻译
                    if (hussarCoreProperties.isEnableMicroService()) {
                        Environment environment = SpringContextUtil.getBean(Environment.class);
                        // The service name may be null if spring.application.name is not set.
                        String serviceName = environment.getProperty("spring.application.name");

                        annoMap.put("serviceName", serviceName);
                    }
                }

                if (columsByColName.isEnableEncrty()) {
                    // Encrypted columns are flagged here, and sensitiveAuditColumns skips masking
                    // them.
                    annoMap.put("isEncrypt", true);
                }

                if (HussarUtils.isNotEmpty(annoMap)) {
                    changeData.setAnnotationInfo(JSON.toJSONString(annoMap));
                }
            } catch (Exception e) {
                // An error affects only this column; the remaining keys are still annotated.
                logger.warn("审计日志在记录注解信息时出错了，{}", e.getMessage());
            }

        });
    }

    /**
     * 拼接需要更新的列名，添加上主键列
     *
     * @param updateColumns     需要更新的列
     * @param mybatisInvocation sql信息
     */
    private void addPkColumn(List<Column> updateColumns, MybatisInvocation mybatisInvocation) {
        // Nothing is added when the table metadata or its primary-key entry is missing.
        TableMetaInfo tableMetaInfo = mybatisInvocation.getTableMetaInfo();
        if (HussarUtils.isNotEmpty(tableMetaInfo)
                && HussarUtils.isNotEmpty(tableMetaInfo.getPkColumnMetaInfo())) {

            ColumnMetaInfo pkColumnMetaInfo = tableMetaInfo.getPkColumnMetaInfo();

            // A case-insensitive check means SET ID=? on key "id" keeps a single key column in the
            // SELECT.
            Optional<Column> first = updateColumns.stream()
                    .filter(uc -> uc.getColumnName().equalsIgnoreCase(pkColumnMetaInfo.getColumnsName()))
                    .findFirst();

            if (!first.isPresent()) {
                Column column = new Column();
                column.setColumnName(pkColumnMetaInfo.getColumnsName());
                updateColumns.add(column);
            }
        }
    }
}
