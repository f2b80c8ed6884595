/*
 * Turns a user's data permissions into filter groups that DataPermissionServiceImpl renders as SQL
 * conditions, and builds the key that service uses to find a table's permissions. Each permission
 * becomes one group for its table, and each of its values becomes one filter of exact values or of
 * ranges on the table-qualified field.
 */
package com.calnelor.bi.commons.datapermission.impl;

import com.google.common.collect.Lists;
import com.calnelor.bi.commons.datapermission.PermissionHandler;
import com.calnelor.bi.commons.integration.user.beans.UserModelPermission;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterRangeBean;
import com.calnelor.bi.commons.sqlparser.utils.DataFormatUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 默认的权限处理 类
 */
@Component
public class PermissionHandlerImpl implements PermissionHandler {

    private static final Logger log = LoggerFactory.getLogger(PermissionHandlerImpl.class);


    @Override
    public String getPermissionKey(String databaseId, String tableRealName) {
        // For example, database id "db1" and table "orders" give "db1.orders"; the caller has
        // already dropped any schema prefix and compares keys ignoring case.
        return databaseId+"."+tableRealName;
    }

    @Override
    public List<QueryFilterGroupBean> getUserPermissions(List<UserModelPermission.DataPermission> dataPermissions) {

        List<QueryFilterGroupBean> retList = Lists.newArrayList();

        // A null or empty list gives an empty list, never null.
        if (CollectionUtils.isEmpty(dataPermissions)) {
            return retList;
        }


        for (UserModelPermission.DataPermission item : dataPermissions) {
            String dimTable = item.getTableRealName();
            String field = item.getFieldRealName();
            String fieldType = item.getFieldType();
            String fieldFormat = item.getFieldFormat();

            QueryFilterGroupBean queryFilterGroupBean = new QueryFilterGroupBean();
            queryFilterGroupBean.setFieldRealName(field);
            queryFilterGroupBean.setTableRealName(dimTable);
            queryFilterGroupBean.setQueryFilterBeans(Lists.newArrayList());
            for (UserModelPermission.DataPermission.DataPermissionValue dataPermissionValue : item.getDataPermissionValues()) {
                QueryFilterBean retBean = new QueryFilterBean();
                retBean.setTableName(dimTable);
                String type = dataPermissionValue.getSelectType();
                String value = dataPermissionValue.getValue();
                // A value of "ALL", in any case, adds no filter, so that value does not restrict
                // rows.
                if ("ALL".equalsIgnoreCase(value)) {
                    continue;
                }
                String fieldExpression = null;
                // standardSelect is matched ignoring case, standardText only in exact case. A
                // value "a,b" is split into two values and later written as IN ( 'a','b' ); a
                // single value is written as "= 'a'".
                if ("standardSelect".equalsIgnoreCase(type) || "standardText".equals(type)) {
                    fieldExpression = dimTable + "." + field;
                    retBean.setValues(Lists.newArrayList(value.split(",")));
                } else if (DataFormatUtils.isRange(type)) {//时间类型
                    fieldExpression = DataFormatUtils.formatRangeField(dimTable + "." + field, type, fieldType, fieldFormat);
                    List<QueryFilterRangeBean> ranges = Lists.newArrayList();
                    // With no ranges the filter gets an empty list, so it writes no range
                    // condition.
                    if (!CollectionUtils.isEmpty(dataPermissionValue.getRanges())) {
                        for (UserModelPermission.DataPermission.DataPermissionValue.Range eachRange : dataPermissionValue.getRanges()) {
                            QueryFilterRangeBean range = new QueryFilterRangeBean();
                            range.setStart(eachRange.getStart());
                            range.setEnd(eachRange.getEnd());
                            ranges.add(range);
                        }
                    }
                    retBean.setRanges(ranges);
                }
                // For any other select type the field stays null and no values or ranges are set,
                // so the filter writes nothing.
                retBean.setField(fieldExpression);
                queryFilterGroupBean.getQueryFilterBeans().add(retBean);
            }
            // A group whose values were all "ALL" has no filters, and the service writes no
            // condition for it.
            retList.add(queryFilterGroupBean);
        }
        return retList;
    }
}
