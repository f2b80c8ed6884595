package com.calnelor.bi.commons.sqlparser.service;

import com.calnelor.bi.commons.sqlparser.beans.DataBaseBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryFilterGroupBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryJoinBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryOrderBean;
import com.calnelor.bi.commons.sqlparser.beans.QueryPageBean;
import com.calnelor.bi.commons.sqlparser.beans.QuerySelectBean;

import java.util.List;

/**
 * SQL生成Service
 **/
public interface SqlBuilderService {

    /**
     * 生成SQL
     *
     * @param sql
     * @param selectBeanList
     * @param joinBeanList
     * @param groupBeans
     * @param filterGroupBeanList
     * @param havingBeans
     * @param orderBeanList
     * @param pageBean
     * @param dataBaseBean
     * @return
     */
    String sqlBuilder(String sql, List<QuerySelectBean> selectBeanList, List<QueryJoinBean> joinBeanList,
                      List<String> groupBeans, List<QueryFilterGroupBean> filterGroupBeanList, List<String> havingBeans,
                      List<QueryOrderBean> orderBeanList, QueryPageBean pageBean, DataBaseBean dataBaseBean);

    /***
     * 生成数据SQL
     * @param sql
     * @param selectBeanList
     * @param joinBeanList
     * @param groupBeans
     * @param filterGroupBeanList
     * @param havingBeans
     * @param orderBeanList
     * @param pageBean
     * @param dataBaseBean
     * @return
     */
    String dataSql(String sql, List<QuerySelectBean> selectBeanList, List<QueryJoinBean> joinBeanList,
                   List<String> groupBeans, List<QueryFilterGroupBean> filterGroupBeanList, List<String> havingBeans,
                   List<QueryOrderBean> orderBeanList, QueryPageBean pageBean, DataBaseBean dataBaseBean);

    /**
     * 生成Count SQL
     *
     * @param sql
     * @param selectBeanList
     * @param joinBeanList
     * @param groupBeans
     * @param filterGroupBeanList
     * @param havingBeans
     * @param orderBeanList
     * @param dataBaseBean
     * @return
     */
    String countSql(String sql, List<QuerySelectBean> selectBeanList, List<QueryJoinBean> joinBeanList,
                    List<String> groupBeans, List<QueryFilterGroupBean> filterGroupBeanList, List<String> havingBeans,
                    List<QueryOrderBean> orderBeanList, DataBaseBean dataBaseBean);

    /**
     * 生成Summary SQL
     *
     * @param sql
     * @param selectBeanList
     * @param joinBeanList
     * @param groupBeans
     * @param filterGroupBeanList
     * @param havingBeans
     * @param orderBeanList
     * @param dataBaseBean
     * @return
     */
    String summarySql(String sql, List<QuerySelectBean> selectBeanList, List<QueryJoinBean> joinBeanList,
                      List<String> groupBeans, List<QueryFilterGroupBean> filterGroupBeanList, List<String> havingBeans,
                      List<QueryOrderBean> orderBeanList, DataBaseBean dataBaseBean);
}
