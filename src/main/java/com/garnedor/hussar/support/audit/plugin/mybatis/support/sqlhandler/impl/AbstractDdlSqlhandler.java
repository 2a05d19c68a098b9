package com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.impl;

import com.garnedor.hussar.support.audit.plugin.mybatis.support.sqlhandler.AuditSqlHandler;

/**
 *
 * 数据结构变更解析器
 *
 */
public abstract class AbstractDdlSqlhandler implements AuditSqlHandler {
}
