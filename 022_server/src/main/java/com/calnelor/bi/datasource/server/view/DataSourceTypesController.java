/*
 * Exposes HTTP endpoints under one versioned path for reading data source types, their
 * configuration forms, dialect lists and JDBC driver types, and for creating, updating and
 * deleting JDBC types. Every handler passes its input to the injected service and wraps the result
 * in a ResponseMsg success or failure. The controller keeps no state beyond that service and a
 * logger. Only the config-form lookup catches exceptions itself; elsewhere service exceptions,
 * including the IOException declared by the upload handlers, propagate out of the controller.
 */
package com.calnelor.bi.datasource.server.view;

import com.calnelor.bi.commons.webcore.msg.ResponseMsg;
import com.calnelor.bi.datasource.server.service.DataSourceTypesService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(value = "数据源类型管理")
@RequestMapping(value = "/pentaho/datasource/types/v1", produces = "application/json;charset=UTF-8")
public class DataSourceTypesController {
    /**
     * Used only by configKeys, to record a failure before a generic message is returned.
     */
    private static final Logger log = LoggerFactory.getLogger(DataSourceTypesController.class);

    @Autowired
    private DataSourceTypesService dataSourceTypesService;

    /**
     * 获取所有的数据源类型
     *
     * @return 数据源类型列表
     */
    @GetMapping(value = "")
    @ApiOperation("获取所有的数据源类型")
    public ResponseMsg findAllTypes() {
        return ResponseMsg.success(dataSourceTypesService.findAllTypes());
    }

    /**
     * 获取所有JDBC类型
     *
     * @return 所有JDBC类型
     */
    @GetMapping(value = "/jdbc/list")
    @ApiOperation("获取所有JDBC类型")
    public ResponseMsg findJdbcTypeList(String typeName) {
        // typeName is bound from a request parameter of the same name and is not marked required,
        // so it reaches the service as null when absent; what the service does with null is
        // decided there.
        return ResponseMsg.success(dataSourceTypesService.findJdbcTypeList(typeName));
    }


    /**
     * 获取所有JDBC类型
     *
     * @return 所有JDBC类型
     */
    @GetMapping(value = "/jdbc")
    @ApiOperation("获取所有JDBC类型")
    public ResponseMsg findAllJdbcTypes() {
        return ResponseMsg.success(dataSourceTypesService.findAllJdbcTypes());
    }


    /**
     * 获取某种数据源配置的表单
     */
    @GetMapping(value = "/{datasource-type}/config-keys")
    @ApiOperation(value = "获取某种数据源配置的表单,给用户填写")
    public ResponseMsg configKeys(@PathVariable(value = "datasource-type") String dataSourceType) {
        // Any exception from the lookup is logged with its stack trace and replaced by a fixed
        // failure message, so the client gets a ResponseMsg.fail from this handler rather than the
        // raw error.
        try {
            return ResponseMsg.success(dataSourceTypesService.findConfigKeys(dataSourceType));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseMsg.fail("获取配置表单失败");
        }
    }

    /**
     * 获取某个JDBC类型详情
     *
     * @param jdbcTypeId JDBC数据类型Id
     * @return JDBC类型详情
     */
    @GetMapping(value = "/jdbc/{jdbc-type-id}")
    @ApiOperation("获取某个JDBC类型详情")
    public ResponseMsg findJdbcType(@PathVariable("jdbc-type-id") String jdbcTypeId) {
        return ResponseMsg.success(dataSourceTypesService.findJdbcType(jdbcTypeId));
    }

    /**
     * 新增一个jdbc类型
     *
     * @param file           上传的文件
     */
    @PostMapping(value = "/jdbc")
    @ApiOperation("新增一个jdbc类型")
    public ResponseMsg addJdbcType(MultipartFile file, String name, String description, String driverClassName, String testStatement, String dbType) throws IOException {
        // file, name, driverClassName and testStatement are required; StringUtils.isEmpty treats
        // null and "" as missing but accepts whitespace-only text such as " ". description and
        // dbType may be absent and are passed on as null.
        if (null == file || StringUtils.isEmpty(name) || StringUtils.isEmpty(driverClassName) || StringUtils.isEmpty(testStatement)) {
            return ResponseMsg.fail("参数不完整！");
        }
        String id = dataSourceTypesService.addJdbcType(file, name, description, driverClassName, testStatement, dbType);
        // A null id from the service is reported as a name clash; a non-null id is the new type's
        // identifier and is returned to the client.
        if (null == id) {
            return ResponseMsg.fail("创建JDBC类型失败，名称已存在！");
        }

        return ResponseMsg.success(id);
    }

    /**
     * 更新某个JDBC类型
     *
     * @param file            上传的文件
     */
    @PostMapping(value = "/jdbc/update/{jdbc-type-id}")
    @ApiOperation("修改某个JDBC类型")
    public ResponseMsg updateJdbcType(@PathVariable("jdbc-type-id") String jdbcTypeId, MultipartFile file, String name, String description,
                                      String driverClassName, String testStatement, String dbType) throws IOException {
        // Unlike add, no file is required here, so the multipart part may be omitted and a null
        // file is passed to the service; the three text fields are checked the same way as on add.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(driverClassName) || StringUtils.isEmpty(testStatement)) {
            return ResponseMsg.fail("参数不完整！");
        }
        boolean status = dataSourceTypesService.updateJdbcType(jdbcTypeId, file, name, description, driverClassName, testStatement, dbType);
        // Any false result is reported as a duplicate name, because the boolean carries no other
        // reason.
        if (!status) {
            return ResponseMsg.fail("更新JDBC类型失败，名称已存在！");
        }

        // status is always true at this point, so success carries true.
        return ResponseMsg.success(status);
    }

    /**
     * 删除某个JDBC类型
     *
     * @param jdbcTypeId JDBC数据类型Id
     */
    @DeleteMapping(value = "/jdbc/{jdbc-type-id}")
    @ApiOperation("删除某个JDBC类型详情")
    public ResponseMsg deleteJdbcType(@PathVariable("jdbc-type-id") String jdbcTypeId) {
        boolean status = dataSourceTypesService.deleteJdbcType(jdbcTypeId);
        // A false result is reported as a possible in-use conflict; the id itself is not validated
        // here.
        if (!status) {
            return ResponseMsg.fail("删除失败，请检查此类型是否正在被使用");
        }
        return ResponseMsg.success(true);
    }


    /**
     * 获取所有JDBC类型的方言
     *
     * @return 方言列表
     */
    @GetMapping(value = "/jdbc/dbTypes")
    @ApiOperation("获取所有JDBC类型的方言")
    public ResponseMsg findDbTypes() {
        return ResponseMsg.success(dataSourceTypesService.findDbTypes());
    }
}
