package com.calnelor.bi.commons.datapermission.impl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGSchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.calnelor.bi.commons.datapermission.PermissionConvertService;
import com.calnelor.bi.commons.datapermission.PermissionHandler;
import com.calnelor.bi.commons.integration.user.beans.UserModelPermission;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterRangeBean;
import com.calnelor.bi.commons.sqlparser.clauses.beans.ConditionBean;
import com.calnelor.bi.commons.sqlparser.clauses.utils.ConditionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * sql 权限过滤
 */
@Service("dataPermission")
public class DataPermissionServiceImpl implements PermissionConvertService {

    /**
     * Supplies the lookup keys and the filter groups. Its key format must match the keys of the
     * request user's permission map.
     */
    @Autowired
    private PermissionHandler permissionHandler;


    /**
     * Returns the SQL unchanged when the user has no permissions or none match the queried tables.
     * Otherwise it appends one condition per non-empty filter group. Throws when the database type
     * is empty or no table is found.
     */
    public String convertPermission(String databaseId, String databaseType, String sql) throws Exception {
        if (StringUtils.isEmpty(databaseType)) {
            throw new RuntimeException("数据库配置错误");
        }
        Set<String> tables;

        // Parsing rejects the SQL before any permission lookup if any table is used by anything
        // but a select.
        tables = getTables(sql, databaseType);
        if (CollectionUtils.isEmpty(tables)) {
            throw new RuntimeException("SQL语句错误");
        }
        Map<String, List<UserModelPermission.DataPermission>> permissionsMap = RequestUserContext.get().getPermissionParamS();
        // no permissions configured, no filter condition needed
        if (CollectionUtils.isEmpty(permissionsMap)) {
            return sql;
        }
        // Permissions of all queried tables are merged; a table with no entry adds no filter. Keys
        // are matched ignoring letter case, as the query may write the table's name in any case.
        List<UserModelPermission.DataPermission> permissions = Lists.newArrayList();
        for (String table : tables) {
            String permissionKey = permissionHandler.getPermissionKey(databaseId,table);
            for (Map.Entry<String, List<UserModelPermission.DataPermission>> permissionTemp : permissionsMap.entrySet()) {
                if (permissionTemp.getKey().equalsIgnoreCase(permissionKey) && !CollectionUtils.isEmpty(permissionTemp.getValue())) {
                    permissions.addAll(permissionTemp.getValue());
                }
            }
        }
        if (!CollectionUtils.isEmpty(permissions)) {
            List<QueryFilterGroupBean> userPermissions = permissionHandler.getUserPermissions(permissions);
            List<ConditionBean> conditionBeans = addConditions(userPermissions, databaseType);
            sql = ConditionUtils.appendConditions(sql, conditionBeans);
        }
        return sql;
    }


    /**
     * 为SQL语句生成过滤条件
     *
     * @param queryFilterGroupBeans 过滤条件信息
     * @return 过滤条件列表
     */
    private List<ConditionBean> addConditions(List<QueryFilterGroupBean> queryFilterGroupBeans, String dbType) {
        List<ConditionBean> conditionBeans = Lists.newArrayList();
        for (QueryFilterGroupBean queryFilterGroupBean : queryFilterGroupBeans) {
            ConditionBean conditionBean = new ConditionBean();
            conditionBean.setConditionOnTable(queryFilterGroupBean.getTableRealName());
            String condition = addCondition(queryFilterGroupBean, dbType);
            // A group whose condition comes back null or empty is dropped, so no blank condition
            // is appended.
            if (StringUtils.isNotEmpty(condition)) {
                conditionBean.setCondition(condition);
                conditionBeans.add(conditionBean);
            }

        }
        return conditionBeans;
    }

    /**
     * 为SQL语句添加过滤条件
     *
     * @param queryFilterGroupBean 过滤条件信息
     */
    private String addCondition(QueryFilterGroupBean queryFilterGroupBean, String dbType) {

        List<QueryFilterBean> queryFilterBeans = queryFilterGroupBean.getQueryFilterBeans();

        // A group with no filters yields null, which addConditions skips.
        if (CollectionUtils.isEmpty(queryFilterBeans)) {
            return null;
        }

        // Filters are joined by OR inside one pair of parentheses, e.g. "( t.a = 'x' OR t.b IN (
        // 'y','z' ) )". A filter that writes nothing gets no OR either.
        StringBuilder condtionTemp = new StringBuilder();

        condtionTemp.append("( ");
        int emptyLength = condtionTemp.length();

        int size = queryFilterBeans.size();
        for (int i = 0; i < size; i++) {

            // 过滤条件值
            QueryFilterBean queryFilterBean = queryFilterBeans.get(i);
            String field = queryFilterBean.getField();

            List<Object> values = queryFilterBean.getValues();
            if (!CollectionUtils.isEmpty(values)) {
                if (condtionTemp.length() > emptyLength) {
                    condtionTemp.append(" OR ");
                }
                addValues(condtionTemp, field, values);
            }

            List<QueryFilterRangeBean> ranges = queryFilterBean.getRanges();
            if (!CollectionUtils.isEmpty(ranges)) {
                // The ranges ask for a leading OR when a term, of this filter or an earlier one,
                // is already written.
                addRanges(condtionTemp, field, condtionTemp.length() > emptyLength, ranges);
            }
        }

        condtionTemp.append(" )");

        return condtionTemp.toString();
    }

    /**
     * 增加时间类型的过滤条件
     *
     * @param condtionTemp 条件组合内容
     * @param field        原始字段
     * @param termWritten  是否已有条件
     * @param ranges       时间内容
     */
    private void addRanges(StringBuilder condtionTemp, String field, boolean termWritten, List<QueryFilterRangeBean> ranges) {
        for (int i = 0; i < ranges.size(); i++) {
            QueryFilterRangeBean range = ranges.get(i);
            // Start 10 and end 20 give "( f >= '10' AND f <= '20' )". One bound gives a single
            // comparison, and no bound writes nothing.
            StringBuilder rangTemp = new StringBuilder();
            if (notEmpty(range.getStart())) {
                rangTemp.append(field).append(" >= ").append("'").append(escapeValue(range.getStart())).append("'");
            }
            if (notEmpty(range.getEnd())) {
                if (rangTemp.length() > 0) {
                    rangTemp.append(" AND ");
                }
                rangTemp.append(field).append(" <= ").append("'").append(escapeValue(range.getEnd())).append("'");
            }
            // When termWritten is set, an OR is written before the range so it follows the term
            // written before it; every later range that writes something sets it.
            if (rangTemp.length() != 0) {
                if (termWritten) {
                    condtionTemp.append(" OR ");
                }
                condtionTemp.append("( ").append(rangTemp).append(" )");
                termWritten = true;
            }
        }
    }

    /**
     * 增加 多值的 参数信息
     *
     * @param condtionTemp 查询内容
     * @param field        原始字段
     * @param values       多参数的 内容
     */
    private void addValues(StringBuilder condtionTemp, String field, List<Object> values) {
        // Callers pass only non-empty lists.
        condtionTemp.append(field);

        // 只有一个
        if (values.size() == 1) {
            condtionTemp.append(" = ");
            condtionTemp.append("'");
            condtionTemp.append(escapeValue(values.get(0)));
            condtionTemp.append("'");
        }

        // 多个值
        else {
            // Values a and b give "f IN ( 'a','b' )".
            condtionTemp.append(" IN ");
            condtionTemp.append("( ");
            for (Object item : values) {
                condtionTemp.append("'");
                condtionTemp.append(escapeValue(item));
                condtionTemp.append("'");
                condtionTemp.append(",");
            }
            // Drops the comma after the last quoted value.
            condtionTemp.setLength(condtionTemp.length() - 1);
            condtionTemp.append(" )");
        }
    }

    /**
     * 转义单引号，避免值破坏 SQL 字符串字面量
     */
    private String escapeValue(Object value) {
        // A null value becomes the text null, and o'k becomes o''k.
        return String.valueOf(value).replace("'", "''");
    }

    private boolean notEmpty(Object obj) {
        // Only null and the empty string count as empty; a blank string counts as a value.
        return obj != null && !"".equals(obj);
    }

    private Set<String> getTables(String sql, String databaseType) {
        // The dialect name is lower-cased for parsing, but tables are always collected with
        // PGSchemaStatVisitor.
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, databaseType.toLowerCase());
        Set<String> tables = Sets.newHashSet();
        for (SQLStatement stmt : stmtList) {
            PGSchemaStatVisitor visitor = new PGSchemaStatVisitor();
            stmt.accept(visitor);
            Map<TableStat.Name, TableStat> tabmap = visitor.getTables();
            for (Map.Entry<TableStat.Name, TableStat> tableStatEntry : tabmap.entrySet()) {
                String tableName = tableStatEntry.getKey().getName();
                String stat = tableStatEntry.getValue().toString();
                // Each table's stat text must equal select, ignoring case. Any other operation on
                // any table rejects the whole SQL.
                if (!StringUtils.equalsAnyIgnoreCase("select", stat)) {
                    throw new RuntimeException("SQL语句中包含非查询语句");
                }
                // The set removes duplicates across statements, so each table's permissions are
                // looked up once. A schema prefix is dropped, as permissions name the bare table.
                tables.add(tableName.substring(tableName.lastIndexOf('.') + 1));
            }
        }
        return tables;
    }
}
