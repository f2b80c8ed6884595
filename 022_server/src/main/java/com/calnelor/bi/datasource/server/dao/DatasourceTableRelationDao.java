/*
 * MyBatis mapper for table relations between two tables of a datasource instance and the join
 * fields that link them; each @Param name is the parameter the mapped SQL refers to.
 */
package com.calnelor.bi.datasource.server.dao;

import com.calnelor.bi.datasource.server.bean.TableRelationJoinFieldsBean;
import com.calnelor.bi.datasource.server.dto.TableRelationDto;
import com.calnelor.bi.datasource.server.vo.tablerelations.DatasourceTableRelationDetailVo;
import com.calnelor.bi.datasource.server.vo.tablerelations.DatasourceTableRelationListVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DatasourceTableRelationDao {

    /**
     * Takes a single instance id, a list of instance ids and a table name filter together.
     */
    List<DatasourceTableRelationListVo> findList(@Param("datasourceInstanceId") String datasourceInstanceId, @Param("datasourceInstanceIds") List<String> datasourceInstanceIds, @Param("tableNameLike") String tableNameLike);

    DatasourceTableRelationDetailVo findTableRelationById(@Param("tableRelationId") String tableRelationId);

    List<TableRelationJoinFieldsBean> findJoinFields(@Param("tableRelationId") String tableRelationId);

    void insertTableRelation(TableRelationDto tableRelation);

    /**
     * Takes the relation id as a long, while the lookups and deletes take it as a String.
     */
    void insertJoinFields(@Param("tableRelationId") long tableRelationId, @Param("joinFields") List<TableRelationJoinFieldsBean> joinFields);

    void deleteTableRelation(@Param("tableRelationId") String tableRelationId);

    void deleteJoinFields(@Param("tableRelationId") String tableRelationId);

    /**
     * Returns a boxed Integer, so a query that yields no row gives null rather than zero.
     */
    Integer relationExists(@Param("datasourceInstanceId") String datasourceInstanceId, @Param("leftSideTable") String leftSideTable, @Param("rightSideTable") String rightSideTable);
}
