/*
 * Base for every data source type, typed by its configuration bean C. init maps a config map onto
 * a new C, found from the subclass's first generic argument, then calls the subclass's
 * initDataSource. The public query, execute and export methods each snapshot CPU ticks, delegate
 * to an abstract do method, and on an exception send a DingTalk markdown alert with system info,
 * statement and user before rethrowing. The default doExport runs the query through the public
 * query method and writes its rows to an Excel file.
 */
package com.calnelor.bi.datasource.server.datasource;

import com.google.common.collect.Lists;
import com.calnelor.bi.commons.datapermission.PermissionConvertService;
import com.calnelor.bi.commons.excel.ExcelWriter;
import com.calnelor.bi.dingtalk.DingTalkRobot;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.datasource.core.bean.DataBean;
import com.calnelor.bi.datasource.core.bean.SchemeResultBean;
import com.calnelor.bi.datasource.core.bean.TableInfoResultBean;
import com.calnelor.bi.datasource.server.datasource.configuration.AsInstanceDynamicProperty;
import com.calnelor.bi.datasource.server.datasource.exception.IDingMessageMetric;
import com.calnelor.bi.datasource.server.datasource.impl.jdbc.meta.ColumnMeta;
import com.calnelor.bi.datasource.server.datasource.requests.DatasourceExcelExportRequest;
import com.calnelor.bi.datasource.server.datasource.responses.InstanceDynamicPropertyResponse;
import com.calnelor.bi.datasource.server.util.DingClientUtil;
import com.calnelor.bi.datasource.server.util.Reflections;
import com.calnelor.bi.datasource.server.util.SystemInfoUtil;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义数据源抽象类，提供默认实现
 *
 * @param <C> 数据源配置Bean的类型
 */
public abstract class BaseDataSource<C> implements IDingMessageMetric {
    private static final Logger log = LoggerFactory.getLogger(BaseDataSource.class);

    /**
     * Set only by init; test leaves it unchanged.
     */
    protected String datasourceId;
    /**
     * 数据权限过滤是否开启，false:关闭，true:开启
     */
    protected boolean dataPermissionSwitchOn;

    /**
     * 权限sql处理器
     */
    protected PermissionConvertService permissionConvertService;

    public PermissionConvertService getPermissionConvertService() {
        return permissionConvertService;
    }

    public void setPermissionConvertService(PermissionConvertService permissionConvertService) {
        this.permissionConvertService = permissionConvertService;
    }

    public boolean isDataPermissionSwitchOn() {
        return dataPermissionSwitchOn;
    }

    public void setDataPermissionSwitchOn(boolean dataPermissionSwitchOn) {
        this.dataPermissionSwitchOn = dataPermissionSwitchOn;
    }

    public abstract String handlePermissionQuery(String queryStatement) throws Exception;

    /**
     * 查询失败告警通知机器人
     */
    private DingTalkRobot dingTalkRobot;

    public DingTalkRobot getDingTalkRobot() {
        return dingTalkRobot;
    }

    public void setDingTalkRobot(DingTalkRobot dingTalkRobot) {
        this.dingTalkRobot = dingTalkRobot;
    }

    /**
     * 数据源配置Bean
     */
    protected C configuration;

    public C getConfiguration()
    {
        return configuration;
    }

    /**
     * 获取配置Bean类中可配置的属性列表
     */
    public List<InstanceDynamicPropertyResponse> getConfigKeys() throws Exception {
        // Class.newInstance needs C to have an accessible no-argument constructor; an empty
        // instance is built only to read its annotated fields.
        Class<C> configurationClass = Reflections.getSuperClassGenericType(getClass(), 0);// 获取第一个
        return getConfigList(configurationClass.newInstance());
    }

    /** 获取Bean中带AsInstanceDynamicProperty注解的字段，并返回属性列表 */
    private List<InstanceDynamicPropertyResponse> getConfigList(C obj) {
        List<InstanceDynamicPropertyResponse> retList = Lists.newArrayList();
        // A null bean gives an empty list.
        if (obj == null) return retList;
        Class tempClass = obj.getClass();
        while (tempClass != null) {//当父类为null的时候说明到达了最上层的父类(Object类).

            tempClass = tempClass.getSuperclass(); //得到父类,然后赋给自己
        }
        // getDeclaredFields returns only fields declared on C itself, so annotated fields
        // inherited from a parent class are not listed.
        List<Field> childFields = Arrays.asList(obj.getClass().getDeclaredFields());
        for (Field field : childFields) {
            AsInstanceDynamicProperty propertyAnnotation = field.getAnnotation(AsInstanceDynamicProperty.class);
            if (propertyAnnotation != null) {
                String realName = field.getName();
                String showName = propertyAnnotation.showName();

                // An empty showName falls back to the field name, so a field host with showName ""
                // is shown as host.
                if (StringUtils.isEmpty(showName)) {
                    showName = realName;
                }
                InstanceDynamicPropertyResponse bean = new InstanceDynamicPropertyResponse();
                bean.setRealName(realName);
                bean.setShowName(showName);
                bean.setRequired(propertyAnnotation.required());

                retList.add(bean);
            }
        }
        return retList;
    }

    /**
     * 根据数据源配置，初始化数据源
     *
     * @param configMap 数据源配置
     * @throws Exception 数据源初始化出错
     */
    public void init(Map<String, Object> configMap, String datasourceId) throws Exception {
        // Order matters: the id and configuration are in place before initDataSource runs, so the
        // subclass can read them there.
        this.datasourceId = datasourceId;
        putConfig(configMap);
        initDataSource();
    }

    private void putConfig(Map<String, Object> configMap) {
        Class<C> superClassGenericType = Reflections.getSuperClassGenericType(getClass(), 0);// 获取第一个
        this.configuration = Reflections.mapToObj(configMap, superClassGenericType);
    }

    /**
     * 执行数据源初始化操作
     *
     * @throws Exception
     */
    protected abstract void initDataSource() throws Exception;

    /**
     * 销毁数据源
     */
    public abstract void destroy();

    /**
     * 测试数据源连通性
     *
     * @param configMap 配置Map
     * @throws Exception
     */
    public void test(Map<String, Object> configMap) throws Exception {
        // Overwrites the configuration without calling initDataSource, so after a test the
        // instance holds the tested configuration.
        putConfig(configMap);
        test();
    }

    /**
     * 测试数据源连通性
     *
     * @throws Exception
     */
    protected abstract void test() throws Exception;

    public abstract List<SchemeResultBean> findSchemes(String keyword) throws Exception;

    public abstract List<TableInfoResultBean> findTables(String pattern, String[] types) throws Exception;

    public abstract List<ColumnMeta> findColumns(String tableName) throws Exception;

    /**
     * The columns of one table from the fields that findSchemes reads, for the types whose columns
     * come only with their schemes: those of the scheme named tableName, none if there is none.
     */
    protected List<ColumnMeta> findSchemeColumns(String tableName, List<SchemeResultBean> schemes) {
        // The first scheme whose table name equals tableName wins; tableName must not be null.
        // With schemes a and b and tableName b, b's fields are returned.
        for (SchemeResultBean scheme : schemes) {
            if (tableName.equals(scheme.getTableName())) {
                return fieldColumns(tableName, scheme.getFieldList());
            }
        }
        return Lists.newArrayList();
    }

    /**
     * The table's fields as its columns.
     */
    protected List<ColumnMeta> fieldColumns(String tableName, List<com.calnelor.bi.datasource.core.bean.Field> fields) {
        List<ColumnMeta> retList = Lists.newArrayList();
        for (com.calnelor.bi.datasource.core.bean.Field field : fields) {
            ColumnMeta columnMeta = new ColumnMeta();
            columnMeta.setTableName(tableName);
            columnMeta.setColumnName(field.getName());
            // The field's alias name becomes the column comment.
            columnMeta.setColumnComment(field.getAliasName());
            columnMeta.setColumnType(field.getFieldType());
            retList.add(columnMeta);
        }
        return retList;
    }

    /**
     * 查询操作
     *
     * @param queryStatement 查询语句
     * @return 查询结果
     * @throws Exception 执行语句出错
     */
    public DataBean query(String queryStatement) throws Exception {
        // Snapshot taken before the query so the alert can include it alongside the system info
        // gathered after the failure.
        long[] preTicks = SystemInfoUtil.getPrevTicks();
        try {
            return doQuery(queryStatement);
        } catch (final Exception e) {
            log.error("查询失败", e);
            // Wrapped in an Object array because dingTalkWarn reads params[0] back as a long
            // array.
            Object[] dingParams = {preTicks};
            dingTalkWarn(queryStatement, dingParams, e);
            // The same exception is rethrown after the alert; if sending the alert throws, that
            // exception is thrown instead.
            throw e;
        }
    }

    /**
     * 执行具体的查询逻辑
     * @param queryStatement
     * @return
     * @throws Exception
     */
    protected abstract DataBean doQuery(String queryStatement) throws Exception;

    /**
     * 含参数的查询操作
     *
     * @param queryStatement 查询语句
     * @return 查询结果
     * @throws Exception 执行语句出错
     */
    public DataBean query(String queryStatement, Object[] params) throws Exception {
        long[] preTicks = SystemInfoUtil.getPrevTicks();
        try {
            return doQuery(queryStatement, params);
        } catch (final Exception e) {
            log.error("查询失败", e);
            Object[] dingParams = {preTicks};
            dingTalkWarn(queryStatement, dingParams, e);
            throw e;
        }
    }

    /**
     * 执行具体的查询逻辑
     * @param queryStatement
     * @return
     * @throws Exception
     */
    protected abstract DataBean doQuery(String queryStatement, Object[] params) throws Exception;


    /**
     * 执行sql语句
     *
     * @param executeStatement 执行的SQL语句
     * @throws Exception 执行语句出错
     */
    public void execute(String executeStatement) throws Exception {
        // Unlike query, a failure here is not logged, only alerted and rethrown.
        long[] preTicks = SystemInfoUtil.getPrevTicks();
        try {
            doExecute(executeStatement);
        } catch (final Exception e) {
            Object[] dingParams = {preTicks};
            dingTalkWarn(executeStatement, dingParams, e);
            throw e;
        }
    }

    protected abstract void doExecute(String executeStatement) throws Exception;


    /**
     * 执行含参数的sql语句
     *
     * @param executeStatement 执行的SQL语句
     * @throws Exception 执行语句出错
     */
    public void execute(String executeStatement, Object[] params) throws Exception {
        long[] preTicks = SystemInfoUtil.getPrevTicks();
        try {
            doExecute(executeStatement, params);
        } catch (final Exception e) {
            Object[] dingParams = {preTicks};
            dingTalkWarn(executeStatement, dingParams, e);
            throw e;
        }

    }

    protected abstract void doExecute(String executeStatement, Object[] params) throws Exception;

    /**
     * 导出查询结果生成excel文件
     * @param exportRequest
     * @throws Exception
     */
    public void export(DatasourceExcelExportRequest exportRequest) throws Exception {
        long[] preTicks = SystemInfoUtil.getPrevTicks();
        try {
            doExport(exportRequest);
        } catch (final Exception e) {
            Object[] dingParams = {preTicks};
            // The export request's query statement is the statement reported in the alert.
            dingTalkWarn(exportRequest.getQueryStatement(), dingParams, e);
            throw e;
        }
    }

    /**
     * Writes the rows of the query to the export file; the types whose rows come as a DataBean share it.
     */
    protected void doExport(DatasourceExcelExportRequest exportRequest) throws Exception {
        ExcelWriter excelWriter = new ExcelWriter(1000, exportRequest.getTargetPath());
        excelWriter.setNumberFormat(exportRequest.getNumberFormat());
        try {
            excelWriter.createSheet();

            // Goes through the public query, so a failing query alerts once there and, since it is
            // rethrown, once more from export.
            DataBean dataBean = query(exportRequest.getQueryStatement(), exportRequest.getParams());
            final int columnCount = dataBean.getColumns().size();

            // Maps each column name to its index so a cell lands under its header whatever order
            // the row map yields; with duplicate column names the later index wins.
            Map<String, Integer> headerMap = new HashMap<>();
            final String[] heads = new String[columnCount];
            for(int i =0 ; i<columnCount; ++i) {
                heads[i] = dataBean.getColumns().get(i).getName();
                headerMap.put(heads[i], i);
            }
            excelWriter.writeHeads(heads);

            List<Map<String, Object>> resultSet = dataBean.getRows();
            // A single default style is created once and shared by every cell.
            CellStyle defaultCellStyle = excelWriter.createDefaultCellStyle();
            for (Map<String, Object> row : resultSet) {
                excelWriter.createRow();
                for (Map.Entry<String, Object> col : row.entrySet()) {
                    boolean needTransferToNumber = needTransferToNumber(exportRequest.getNumberFields(), col.getKey(), col.getValue());
                    excelWriter.writeCell(headerMap.get(col.getKey()), col.getValue(), needTransferToNumber, defaultCellStyle);
                }
            }

            excelWriter.flush();

        } catch (Exception e) {
            // Rethrows unchanged; the finally block closes the writer on success and failure
            // alike.
            throw e;
        } finally {
            excelWriter.close();
        }
    }

    /**
     * True only for a non-null Number under a listed field: with numberFields [amount], amount =
     * 12.5 gives true, while amount = "12.5" or an unlisted key gives false. numberFields must not
     * be null.
     */
    private boolean needTransferToNumber(List<String> numberFields, String key, Object value) {
        if (value == null) {
            return false;
        }
        if (numberFields.contains(key) && value instanceof Number) {
            return true;
        }
        return false;
    }

    private void dingTalkWarn(String statement, Object[] params, Exception e) throws Exception {
        if (dingTalkRobot == null) {
            log.warn("未设置钉钉机器人");
            return;
        }
        long[] prevTicks = (long[]) params[0];
        // With no request user, the user name and tenant code passed on are null.
        UserInfo userInfo = RequestUserContext.get();
        List<Map<String, String>> infoMaps = SystemInfoUtil.getAllInfo(prevTicks, statement,
                userInfo == null ? null : userInfo.getUsername(), userInfo == null ? null : userInfo.getTenantCode());
        // The subclass's own metrics from IDingMessageMetric are added as one more info block.
        infoMaps.add(getDingMessageMetrics());
        String title = "数据平台查询接口异常通报";
        String mdText = SystemInfoUtil.packMdDingMessage(e, infoMaps);
        DingClientUtil dingClientUtil = new DingClientUtil();
        dingClientUtil.sendMdMsg(dingTalkRobot, title, mdText);
    }

    /**
     * Not wrapped like execute, so a failure here sends no alert.
     */
    public abstract void batchExecute(List<String> executeStatements) throws SQLException;

    public abstract boolean tableExists(String tableName) throws Exception;

}
