package com.garnedor.hussar.support.audit.core.util;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/**
 * <p>
 * 审计日志工具类
 * </p>
 *
 */
public final class AuditUtils {

    private AuditUtils() {
    }

    /**
     * 解析sql语句
     *
     * @param sql sql语句
     * @return 解析后的语句
     * @throws JSQLParserException 无法解析时
     */
    public static Statement parseSql(String sql) throws JSQLParserException {
        return CCJSqlParserUtil.parse(sql);
    }
}
