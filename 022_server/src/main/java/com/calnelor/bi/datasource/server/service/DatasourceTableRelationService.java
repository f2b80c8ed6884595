package com.calnelor.bi.datasource.server.service;

import com.calnelor.bi.commons.webcore.bean.PageResultBean;
import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.server.param.tablerelations.TableRelationPageParam;
import com.calnelor.bi.datasource.server.param.tablerelations.TableRelationSaveParam;
import com.calnelor.bi.datasource.server.vo.tablerelations.DatasourceTableRelationDetailVo;

import java.util.List;

/**
 * @Description : 数据源表关系
 */
public interface DatasourceTableRelationService {

    /**
     * 分页数据查询
     * @param param
     * @return
     */
    PageResultBean findPage(TableRelationPageParam param);

    /**
     * 查询表关系详情
     * @param id
     * @return DatasourceTableRelationDetailVo
     */
    DatasourceTableRelationDetailVo view(String id);

    /**
     * 添加表关系
     * @param param
     */
    void insert(TableRelationSaveParam param);


    /**
     * 修改表关系
     * @param id
     * @param param
     */
    void update(String id,TableRelationSaveParam param);

    /**
     * 删除表关系
     * @param id
     */
    void delete(String id);

    /**
     * 查询联接类型
     * @return
     */
    List<SelectorBean> findJoinTypes();
}
