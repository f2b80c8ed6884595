/*
 * Detail view of a data source instance that adds its JDBC connection attributes to the fields
 * inherited from DatasourceInstanceBean.
 */
package com.calnelor.bi.commons.datasourceinstance.service.vo;

import com.calnelor.bi.commons.datasourceinstance.service.beans.DatasourceInstanceBean;
import com.calnelor.bi.commons.datasourceinstance.service.beans.JdbcAttribute;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder and all-args constructor set only jdbcAttribute, so inherited fields need setters,
 * and the generated equals/hashCode ignore them.
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class JdbcDataSourceDetailVo extends DatasourceInstanceBean {

    /**
     * Description:数据源jdbc属性信息
     */
    private JdbcAttribute jdbcAttribute;

}
