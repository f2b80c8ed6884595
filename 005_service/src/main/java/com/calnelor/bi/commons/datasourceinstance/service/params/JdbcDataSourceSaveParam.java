/*
 * Carries the input for saving a JDBC data source: name, type, availability flag, an optional type
 * key and the connection attributes. Bean Validation rejects a null or empty name, a null type and
 * null attributes, while an empty type string passes.
 */
package com.calnelor.bi.commons.datasourceinstance.service.params;

import com.calnelor.bi.commons.datasourceinstance.service.beans.JdbcAttribute;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Lombok generates accessors, equals/hashCode/toString, both constructors and a builder;
 * toBuilder() copies an instance into a builder so single fields can be changed.
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class JdbcDataSourceSaveParam {

    /**
     * 数据源名称
     */
    @NotEmpty(message = "数据源名称不能为空！")
    private String name;

    /**
     * 数据源类型
     */
    @NotNull(message = "数据源类型不能为空！")
    private String type;

    /**
     * Description:可用状态
     */
    @NotNull(message = "可用状态不能为null！")
    private boolean available;

    /**
     * 数据类型Key
     */
    private String jdbcType;

    /**
     * 数据源配置
     */
    @NotNull(message = "数据源配置不能为null！")
    private JdbcAttribute jdbcAttribute;

}
