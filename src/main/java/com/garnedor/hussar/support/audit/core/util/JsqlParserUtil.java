/*
 * Builds JSqlParser SELECT statements from a table, a column list and a WHERE expression, turning
 * a column named * into an all-columns item.
 */
package com.garnedor.hussar.support.audit.core.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * <p>
 * JSqlParser 工具类
 * </p>
 *
 */
public final class JsqlParserUtil {

    private JsqlParserUtil() {
    }

    /**
     * 构建查询语句：SELECT 列 FROM 表 WHERE 条件，列名为 * 时查询所有列
     *
     * @param table   表
     * @param columns 查询的列
     * @param where   查询条件
     * @return 查询语句
     */
    public static Select getSelect(Table table, List<Column> columns, Expression where) {
        // Each column becomes one select item in the given order; passing columns id and * yields
        // SELECT id, * FROM t, and an empty list gives a select with no items.
        List<SelectItem> selectItems = new ArrayList<>();
        for (Column column : columns) {
            selectItems.add("*".equals(column.getColumnName()) ? new AllColumns() : new SelectExpressionItem(column));
        }
        PlainSelect plainSelect = new PlainSelect();
        plainSelect.setSelectItems(selectItems);
        plainSelect.setFromItem(table);
        // The where expression is stored as given; a null value leaves the select without a WHERE
        // clause.
        plainSelect.setWhere(where);
        Select select = new Select();
        select.setSelectBody(plainSelect);
        return select;
    }
}
