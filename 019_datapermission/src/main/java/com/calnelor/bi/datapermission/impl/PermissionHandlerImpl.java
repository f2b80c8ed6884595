/*
 * Builds permission keys as databaseId + "." + table name and turns each DataPermission into one
 * filter group. Each value of a permission becomes a QueryFilterBean on the qualified field
 * "table.field". Standard types carry comma-split values; range types carry start/end pairs on a
 * field expression from DataFormatUtils. The caller ORs the beans within a group and ANDs the
 * groups.
 */
package com.calnelor.bi.datapermission.impl;

import com.google.common.collect.Lists;
import com.xforce.bi.user.beans.UserModelPermission;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterRangeBean;
import com.calnelor.bi.datapermission.PermissionHandler;
import com.calnelor.bi.datapermission.util.DataFormatUtils;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 默认权限参数获取实现
 */
@Component
public class PermissionHandlerImpl implements PermissionHandler {
    @Override
    public String getPermissionKey(String databaseId, String tableRealName) {
        // E.g. "db1" and "orders" give "db1.orders"; a null id gives "null.orders".
        return databaseId + "." + tableRealName;
    }

    @Override
    public List<QueryFilterGroupBean> getUserPermissions(List<UserModelPermission.DataPermission> dataPermissions) {
        List<QueryFilterGroupBean> retList = Lists.newArrayList();

        // A null or empty list yields no groups, so the caller adds no condition.
        if(CollectionUtils.isEmpty(dataPermissions)) {
            return retList;
        }

        for (UserModelPermission.DataPermission item : dataPermissions) {
            String dimTable =  item.getTableRealName();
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
                // An "ALL" value adds no bean; if every value of a permission is "ALL", its group
                // stays empty and later leaves the SQL unchanged.
                if ("ALL".equalsIgnoreCase(value)) {
                    continue;
                }

                //转换字段名
                String fieldExpression = null;
                // standardSelect matches without case but standardText only exactly; "a,b" splits
                // into [a,b] and is later written as IN.
                if ("standardSelect".equalsIgnoreCase(type) || "standardText".equals(type)) {
                    fieldExpression = dimTable + "." + field;
                    retBean.setValues(Lists.newArrayList(value.split(",")));
                } else if (DataFormatUtils.isRange(type)) {
                    //范围转换
                    fieldExpression = DataFormatUtils.formatRangeField(dimTable + "." + field, type, fieldType, fieldFormat);
                    List<QueryFilterRangeBean> ranges = Lists.newArrayList();
                    if (!CollectionUtils.isEmpty(dataPermissionValue.getRanges())) {
                        for(UserModelPermission.DataPermission.DataPermissionValue.Range eachRange : dataPermissionValue.getRanges()) {
                            QueryFilterRangeBean range = new QueryFilterRangeBean();
                            range.setStart(eachRange.getStart());
                            range.setEnd(eachRange.getEnd());
                            ranges.add(range);
                        }
                    }
                    retBean.setRanges(ranges);
                }
                // For any other select type the field stays null and the bean has neither values
                // nor ranges, so it writes no term.
                retBean.setField(fieldExpression);
                queryFilterGroupBean.getQueryFilterBeans().add(retBean);
            }
            // The group is added even when it holds no beans.
            retList.add(queryFilterGroupBean);
        }
        return retList;
    }
}
