package com.calnelor.bi.commons.datapermission.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.beans.UserModelPermission.DataPermission;
import com.calnelor.bi.commons.integration.user.beans.UserModelPermission.DataPermission.DataPermissionValue;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class DataPermissionServiceImplTest {

    private final DataPermissionServiceImpl service = new DataPermissionServiceImpl();

    @BeforeEach
    void userWithPermissionsOnOrders() {
        ReflectionTestUtils.setField(service, "permissionHandler", new PermissionHandlerImpl());

        DataPermissionValue regions = new DataPermissionValue();
        regions.setSelectType("standardSelect");
        regions.setValue("north,south");
        DataPermission region = permission("region", null, null, regions);

        DataPermissionValue.Range january = new DataPermissionValue.Range();
        january.setStart("2023-01-01");
        january.setEnd("2023-01-31");
        DataPermissionValue days = new DataPermissionValue();
        days.setSelectType("timeRange");
        days.setRanges(Collections.singletonList(january));
        DataPermission created = permission("created", "TYPE_DATETIME", "yyyy-MM-dd", days);

        UserInfo<Object> user = new UserInfo<>();
        user.setPermissionParamS(Collections.singletonMap("db1.orders", Arrays.asList(region, created)));
        RequestUserContext.set(user);
    }

    @AfterEach
    void clearUser() {
        RequestUserContext.remove();
    }

    @Test
    void permittedValuesAndRangeAreAddedToTheWhereOfThatTable() throws Exception {
        String sql = service.convertPermission("db1", "mysql", "SELECT id, region FROM orders WHERE amount > 0");

        assertEquals("SELECT id, region FROM orders WHERE amount > 0"
                + " AND (orders.region IN ('north', 'south'))"
                + " AND ((CAST(orders.created AS DATE) >= '2023-01-01' AND CAST(orders.created AS DATE) <= '2023-01-31'))", sql);
    }

    @Test
    void quotedTableNamesGetTheConditionsOfTheBareName() throws Exception {
        assertTrue(service.convertPermission("db1", "mysql", "SELECT id FROM `orders`")
                .startsWith("SELECT id FROM `orders` WHERE (orders.region IN ('north', 'south')) AND "));
        assertTrue(service.convertPermission("db1", "postgresql", "SELECT id FROM \"orders\"")
                .startsWith("SELECT id FROM \"orders\" WHERE (orders.region IN ('north', 'south')) AND "));
    }

    @Test
    void tableWithoutPermissionsComesBackUnchanged() throws Exception {
        String sql = "SELECT id FROM customers WHERE id = 1";

        assertEquals(sql, service.convertPermission("db1", "mysql", sql));
    }

    private static DataPermission permission(String field, String type, String format, DataPermissionValue value) {
        DataPermission permission = new DataPermission();
        permission.setTableRealName("orders");
        permission.setFieldRealName(field);
        permission.setFieldType(type);
        permission.setFieldFormat(format);
        permission.setDataPermissionValues(Collections.singletonList(value));
        return permission;
    }
}
