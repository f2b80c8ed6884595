/*
 * Rewrites a query so it only returns rows the current user may see. convertPermission first has
 * getTables parse the SQL with Druid and collect its table names, rejecting anything but reads. It
 * then matches those tables against the request user's permission map through keys from
 * PermissionHandler, and has the handler turn the matches into filter groups. addConditions then
 * writes each group as one parenthesised OR term and passes it to Druid's SQLUtils.addCondition,
 * which joins it to the WHERE clause with AND. Apart from the injected handler, the methods share
 * no state; each call works only on its arguments and the request user context.
 */
package com.calnelor.bi.datapermission.impl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGSchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.xforce.bi.user.beans.UserModelPermission;
import com.xforce.bi.user.utils.RequestUserContext;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterRangeBean;
import com.calnelor.bi.datapermission.PermissionConvertService;
import com.calnelor.bi.datapermission.PermissionHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 按照postgres语法进行转换
 */
@Service
public class PermissionConvertServiceImpl implements PermissionConvertService {
    /**
     * Supplies both the lookup key for a table and the conversion of raw permissions into filter
     * groups, so the two must agree on key format.
     */
    @Autowired
    private PermissionHandler permissionHandler;
    /**
     * 按照数据库中表名
     * @param sql
     * @param databaseId
     * @param databaseType
     * @return
     */
    @Override
    public String convertPermission(String databaseId, String databaseType, String sql) {
        // The same text, lowercased, names the Druid dialect both when parsing and when adding
        // conditions.
        if (StringUtils.isEmpty(databaseType)) {
            throw new RuntimeException("数据库配置错误");
        }
        // getTables throws for any statement that does more than select, so writes never reach the
        // permission lookup.
        Set<String> tables = getTables(sql, databaseType);
        // A query with no table reference, such as "select 1", is rejected instead of passed
        // through.
        if (CollectionUtils.isEmpty(tables)) {
            throw new RuntimeException("SQL语句错误");
        }
        //添加对应的权限条件
        Map<String, List<UserModelPermission.DataPermission>> permissionsMap = RequestUserContext.get().getPermissionParamS();
        if (CollectionUtils.isEmpty(permissionsMap)) {
            //无权限参数，则直接返回原SQL
            return sql;
        }

        List<UserModelPermission.DataPermission> permissions = Lists.newArrayList();
        for(String table : tables) {
            // Keys come from the handler, e.g. "db1.orders", and are matched ignoring letter case.
            // A table with no entry adds no condition.
            String permissionKey = permissionHandler.getPermissionKey(databaseId, table);
            // The map is scanned entry by entry because keys are compared without case; if two
            // keys differ only in case, the lists of both are added.
            for (Map.Entry<String, List<UserModelPermission.DataPermission>> permissionTemp : permissionsMap.entrySet()) {
                if (permissionTemp.getKey().equalsIgnoreCase(permissionKey) && !CollectionUtils.isEmpty(permissionTemp.getValue())) {
                    permissions.addAll(permissionTemp.getValue());
                }
            }
            //如果为空则为对该表无权限
        }
        // When no table of the query has a matching entry, the SQL comes back unchanged, just as
        // with an empty map.
        if (!CollectionUtils.isEmpty(permissions)) {
            List<QueryFilterGroupBean> userPermissions = permissionHandler.getUserPermissions(permissions);
            sql = addConditions(sql, userPermissions, databaseType);
        }
        return sql;
    }

    /**
     * 添加权限条件
     * @param sql
     * @param queryFilterGroupBeans
     * @param dbType
     * @return
     */
    private String addConditions(String sql, List<QueryFilterGroupBean> queryFilterGroupBeans, String dbType) {
        // Each group rewrites the output of the one before, so three groups give three conditions
        // joined by AND.
        String sqlTemp = sql;
        for (QueryFilterGroupBean queryFilterGroupBean: queryFilterGroupBeans) {
            sqlTemp = addCondition(sqlTemp, queryFilterGroupBean, dbType);
        }
        return sqlTemp;
    }

    /**
     * Turns one group into a single disjunction; a group with no filter beans leaves the SQL
     * unchanged.
     */
    private String addCondition(String sql, QueryFilterGroupBean queryFilterGroupBean, String dbType) {
        List<QueryFilterBean> queryFilterBeans = queryFilterGroupBean.getQueryFilterBeans();
        if (CollectionUtils.isEmpty(queryFilterBeans)) {
            return sql;
        }
        String sqlTemp = sql;
        //拼接条件语句 (A or B or C) and (B or c)
        StringBuilder condtionTemp = new StringBuilder();
        condtionTemp.append("( ");
        // Equals 2, the length of "( "; a longer buffer means some term has already been written.
        int emptyLength = condtionTemp.length();
        int size = queryFilterBeans.size();
        for (int i = 0; i < size; i++) {
            QueryFilterBean queryFilterBean = queryFilterBeans.get(i);
            String field = queryFilterBean.getField();
            //拼接 IN 的值
            List<Object> values = queryFilterBean.getValues();
            if (!CollectionUtils.isEmpty(values)) {
                // Example: values [a] then [b,c] on t.f give "( t.f = 'a' OR t.f IN ( 'b','c' ) )".
                // A filter that writes nothing gets no OR.
                if (condtionTemp.length() > emptyLength) {
                    condtionTemp.append(" OR ");
                }
                addValues(condtionTemp, field, values);
            }

            //判断第一个范围前是否加OR
            List<QueryFilterRangeBean> ranges = queryFilterBean.getRanges();
            // Ranges come after the values of the same bean, e.g. [a] and a range 1 to 5 on f give
            // "f = 'a' OR ( f >= '1' AND f <= '5' )".
            if (!CollectionUtils.isEmpty(ranges)) {
                //在已有条件的情况下才需要加OR
                addRanges(condtionTemp, field, condtionTemp.length() > emptyLength, ranges);
            }
        }
        condtionTemp.append(" )");
        sqlTemp = SQLUtils.addCondition(sqlTemp, condtionTemp.toString(), dbType.toLowerCase());
        return sqlTemp;
    }

    /**
     * 范围条件的生成
     * @param condtionTemp
     * @param field
     * @param termWritten
     * @param ranges
     */
    private void addRanges(StringBuilder condtionTemp, String field, boolean termWritten, List<QueryFilterRangeBean> ranges) {
        //时间范围生成
        for (int i = 0; i < ranges.size(); i++) {
            // termWritten is a local copy; setting it after the first written range makes every
            // later range start with OR.
            QueryFilterRangeBean range = ranges.get(i);

            //范围节点拼接
            StringBuilder rangTemp = new StringBuilder();
            // null and "" both mean an open bound, so a range with only an end of 5 gives "( f <=
            // '5' )".
            if (notEmpty(range.getStart())) {
                rangTemp.append(field);
                rangTemp.append(" >= ");
                rangTemp.append("'");
                rangTemp.append(escapeValue(range.getStart()));
                rangTemp.append("'");
            }
            if (notEmpty(range.getEnd())) {
                if (rangTemp.length() > 0) {
                    rangTemp.append(" AND ");
                }
                rangTemp.append(field);
                rangTemp.append(" <= ");
                rangTemp.append("'");
                rangTemp.append(escapeValue(range.getEnd()));
                rangTemp.append("'");
            }

            // A range with neither bound writes nothing, not even a separator. The OR goes before
            // a range that follows a written term.
            if (rangTemp.length() != 0) {
                if (termWritten) {
                    condtionTemp.append(" OR ");
                }
                condtionTemp.append("( ");
                condtionTemp.append(rangTemp);
                condtionTemp.append(" )");
                termWritten = true;
            }
        }
    }

    /**
     * 等值或IN语句添加
     * @param condtionTemp
     * @param field
     * @param values
     */
    private void addValues(StringBuilder condtionTemp, String field, List<Object> values) {
        // The caller passes only non-empty lists: one value gives "f = 'a'", more give "f IN (
        // 'b','c' )".
        condtionTemp.append(field);
        if (values.size() == 1) {
            condtionTemp.append(" = ");
            condtionTemp.append("'");
            condtionTemp.append(escapeValue(values.get(0)));
            condtionTemp.append("'");
        } else {
            condtionTemp.append(" IN ");
            condtionTemp.append("( ");
            for (Object value: values) {
                condtionTemp.append("'");
                condtionTemp.append(escapeValue(value));
                condtionTemp.append("'");
                condtionTemp.append(",");
            }
            // Drops the comma after the last quoted value; the list has at least two values here.
            condtionTemp.setLength(condtionTemp.length() - 1);
            condtionTemp.append(" )");
        }
    }

    /**
     * 转义单引号，防止值拼接进SQL时被注入
     * @param value
     * @return
     */
    private String escapeValue(Object value) {
        // Doubles each single quote, e.g. it's becomes it''s; a null value becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Only a String can equal "", so for other types this is a null check.
     */
    private boolean notEmpty(Object obj) {
        return obj != null && !"".equals(obj);
    }
    /**
     *  获取sql语句中所有表名，且校验该语句只包含查询
     * */
    private Set<String> getTables(String sql, String databaseType){
        // Parses with the configured dialect, but the visitor below is always the PostgreSQL one;
        // every statement in the text is checked.
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, databaseType.toLowerCase());
        Set<String> tables = Sets.newHashSet();
        for (SQLStatement stmt : stmtList) {
            PGSchemaStatVisitor visitor = new PGSchemaStatVisitor();
            stmt.accept(visitor);
            Map<TableStat.Name, TableStat> tabmap = visitor.getTables();
            for (Map.Entry<TableStat.Name, TableStat> tableStatEntry : tabmap.entrySet()) {
                String tableName = tableStatEntry.getKey().getName();
                // The stat text must equal "select" ignoring case; any other operation text on any
                // table throws and stops the whole conversion.
                String stat = tableStatEntry.getValue().toString();
                //判断为查询语句
                if (StringUtils.equalsAnyIgnoreCase("select", stat)) {
                    // A schema prefix is dropped, as permissions name the bare table.
                    tables.add(tableName.substring(tableName.lastIndexOf('.') + 1));
                } else {
                    throw new RuntimeException("SQL语句中包含非查询语句");
                }
            }
        }
        return tables;
    }
}
