/*
 * Declares the statements the tests and the example run against sys_user: INSERT of one or many
 * rows, REPLACE, UPDATE and DELETE variants, and two SELECTs used to check results. Parameters are
 * maps keyed by camelCase names. insert and replace bind them under u, and insertList iterates
 * with the same item name u, so all three share the VALUES fragment.
 */
package com.garnedor.hussar.support.audit.plugin.mybatis.example;

import com.garnedor.hussar.support.audit.core.annotations.AuditLogIgnore;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 示例用户表 sys_user 的 Mapper，参数为列名（驼峰）到值的 Map
 */
public interface UserMapper {

    String COLUMNS = "(id, name, phone, age, balance, enabled, created_at)";

    String VALUES = "(#{u.id}, #{u.name}, #{u.phone}, #{u.age}, #{u.balance}, #{u.enabled}, #{u.createdAt})";

    /**
     * foreach writes one VALUES tuple per list element, separated by commas.
     */
    @Insert("<script>INSERT INTO sys_user " + COLUMNS + " VALUES <foreach collection='list' item='u' separator=','>" + VALUES + "</foreach></script>")
    int insertList(@Param("list") List<Map<String, Object>> users);

    @Insert("INSERT INTO sys_user " + COLUMNS + " VALUES " + VALUES)
    int insert(@Param("u") Map<String, Object> user);

    @Insert("REPLACE INTO sys_user " + COLUMNS + " VALUES " + VALUES)
    int replace(@Param("u") Map<String, Object> user);

    @Update("UPDATE sys_user SET name = #{name}, phone = #{phone}, balance = #{balance}, enabled = #{enabled} WHERE age >= #{minAge}")
    int updateByMinAge(Map<String, Object> values);

    @Update("UPDATE sys_user SET name = 'x' WHERE id = 1")
    int renameFirst();

    /**
     * With no WHERE clause, every row changes; the rules test expects such statements to run
     * unrecorded.
     */
    @Update("UPDATE sys_user SET name = #{name}")
    int renameAll(String name);

    @Delete("DELETE FROM sys_user WHERE id = #{id}")
    int deleteById(long id);

    /**
     * The only method here marked to be skipped by auditing; otherwise it is the same as
     * deleteById.
     */
    @AuditLogIgnore
    @Delete("DELETE FROM sys_user WHERE id = #{id}")
    int deleteByIdIgnored(long id);

    @Delete("DELETE FROM sys_user")
    int deleteAll();

    @Select("SELECT name FROM sys_user WHERE id = #{id}")
    String nameOf(long id);

    @Select("SELECT COUNT(*) FROM sys_user")
    int count();
}
