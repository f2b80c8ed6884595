/*
 * Lists the current request tenant's data source instances, stores and edits them, and runs table
 * previews and row edits against them. Instance rows and their key-value attribute rows are
 * written through the DAO in one transaction, and each update or delete also evicts the id from
 * the metadata cache that table and column lookups read from. Previews are asynchronous:
 * previewDataExecute and fieldValuesExecute render SQL with jOOQ in the instance's dialect, submit
 * it as query tasks and return a task id. The caller then polls the matching status method and
 * reads the matching result method. Paging parameters of a preview stay in Redis for ten minutes
 * under that id, so the result call can fill in page metadata.
 */
package com.calnelor.bi.datasource.server.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.jdk.util.UUIDUtil;
import com.calnelor.bi.commons.webcore.bean.PageResultBean;
import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.core.bean.ColumnsBean;
import com.calnelor.bi.datasource.core.bean.DataBean;
import com.calnelor.bi.datasource.core.bean.FieldType;
import com.calnelor.bi.datasource.core.bean.JdbcDbType;
import com.calnelor.bi.datasource.core.bean.Status;
import com.calnelor.bi.datasource.core.bean.TableInfoResultBean;
import com.calnelor.bi.datasource.core.request.QueryRequest;
import com.calnelor.bi.datasource.core.response.QueryResultStateResponse;
import com.calnelor.bi.datasource.server.dao.DataSourceInstanceDao;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.datasource.DataSourceType;
import com.calnelor.bi.datasource.server.datasource.impl.jdbc.meta.ColumnMeta;
import com.calnelor.bi.datasource.server.dto.AttributeDto;
import com.calnelor.bi.datasource.server.dto.DataSourceDetailDto;
import com.calnelor.bi.datasource.server.dto.DataSourceInstanceDto;
import com.calnelor.bi.datasource.server.param.ModifyDataParam;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceSaveParam;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceTestParam;
import com.calnelor.bi.datasource.server.param.datasources.TableDataFilterValuesParam;
import com.calnelor.bi.datasource.server.param.datasources.TableDataPreviewFilterParam;
import com.calnelor.bi.datasource.server.param.datasources.TableDataPreviewParam;
import com.calnelor.bi.datasource.server.param.datasources.TableListParam;
import com.calnelor.bi.datasource.server.service.DataBaseMetaCache;
import com.calnelor.bi.datasource.server.service.DataSourceInstanceService;
import com.calnelor.bi.datasource.server.service.DataSourceService;
import com.calnelor.bi.datasource.server.service.DataSourceTypesService;
import com.calnelor.bi.datasource.server.sqlgen.domain.FieldValueBean;
import com.calnelor.bi.datasource.server.sqlgen.domain.SqlWithParams;
import com.calnelor.bi.datasource.server.sqlgen.service.TableDataService;
import com.calnelor.bi.datasource.server.util.DataUtils;
import com.calnelor.bi.datasource.server.util.DatasourcePageUtil;
import com.calnelor.bi.commons.sql.core.JooqUtils;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceDetailVo;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceListVo;
import com.calnelor.bi.datasource.server.vo.datasources.DatasourceInstanceTableHeadVo;
import com.calnelor.bi.datasource.server.vo.datasources.PreviewDataJobVo;
import com.calnelor.bi.datasource.server.vo.datasources.TableVo;
import com.calnelor.bi.datasource.server.vo.types.DataSourceJdbcDetailAttrVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectField;
import org.jooq.SelectForUpdateStep;
import org.jooq.SelectGroupByStep;
import org.jooq.SelectJoinStep;
import org.jooq.SelectLimitStep;
import org.jooq.SelectWhereStep;
import org.jooq.impl.DSL;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataSourceInstanceServiceImpl implements DataSourceInstanceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceInstanceServiceImpl.class);

    /**
     * Wraps a whole query as a derived table so the count matches its filters, e.g. "SELECT a FROM
     * t WHERE x" becomes "SELECT COUNT(1) FROM (SELECT a FROM t WHERE x) AS FOO".
     */
    private static final String COUNT_SQL = "SELECT COUNT(1) FROM (%s) AS FOO";
    /**
     * Column that single-row update and delete use to pick the row, so the edited table must
     * contain it.
     */
    private static final String AUTO_INCREMENT_ID = "auto_increment_id";

    @Autowired
    DataSourceInstanceDao dataSourceInstanceDao;
    @Autowired
    DataSourceTypesService dataSourceTypesService;
    @Autowired
    private DataBaseMetaCache dataBaseMetaCache;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private TableDataService tableDataService;

    @Override
    public List<DataSourceListVo> findInstances(String instanceName){
        // With no name the DAO gets null rather than a pattern; a name such as "sales" becomes
        // "%sales%" for a substring match.
        String instanceNameLikeWords = null;
        if(StringUtils.isNotEmpty(instanceName)){
            instanceNameLikeWords = "%"+instanceName+"%";
        }
        // Scoped to the tenant of the user bound to the current request.
        return dataSourceInstanceDao.findInstances(RequestUserContext.get().getTenantId(), instanceNameLikeWords);
    }

    @Override
    public List<SelectorBean> findAvailableInstances(){
        return dataSourceInstanceDao.findAvailableInstances(RequestUserContext.get().getTenantId());
    }

    @Override
    public DataSourceDetailVo findInstanceById(String id){

        // Copies the stored detail field by field, then flattens the attribute list into a
        // key-value map.
        DataSourceDetailVo dataSourceDetailVo = new DataSourceDetailVo();

        DataSourceDetailDto dataSourceDetailDto = dataSourceInstanceDao.getInstanceById(id);

        dataSourceDetailVo.setId(dataSourceDetailDto.getId());
        dataSourceDetailVo.setName(dataSourceDetailDto.getName());
        dataSourceDetailVo.setType(dataSourceDetailDto.getType());
        dataSourceDetailVo.setJdbcType(dataSourceDetailDto.getJdbcType());
        dataSourceDetailVo.setAvailable(dataSourceDetailDto.getAvailable());
        dataSourceDetailVo.setJdbcTypeName(dataSourceDetailDto.getJdbcTypeName());
        Map<String, String> attributes = new HashMap<>();
        for(DataSourceJdbcDetailAttrVo attributeVo: dataSourceDetailDto.getAttributes()){
            String key = attributeVo.getKey();
            // Attributes with a null key are skipped; if a key repeats, the later value wins.
            if(key!=null){
                attributes.put(key, attributeVo.getValue());
            }
        }
        dataSourceDetailVo.setAttributes(attributes);
        return dataSourceDetailVo;
    }

    @Override
    @Transactional
    public boolean deleteInstance(String instanceId){
        // Instance row and attribute rows go in one transaction; the cache eviction afterwards
        // keeps later lookups from reusing the entry for the removed id. Always returns true.
        dataSourceInstanceDao.deleteInstance(instanceId);
        dataSourceInstanceDao.deleteAttributes(instanceId);
        dataBaseMetaCache.remove(instanceId);
        return true;
    }

    @Override
    @Transactional
    public String addInstance(DataSourceSaveParam dataSourceSaveParam){

        DataSourceInstanceDto dataSourceInstanceDto = new DataSourceInstanceDto();
        // The generated id is both the instance key and the foreign key written into every
        // attribute row below.
        String uuid = UUIDUtil.gen();
        dataSourceInstanceDto.setId(uuid);
        dataSourceInstanceDto.setName(dataSourceSaveParam.getName());
        dataSourceInstanceDto.setType(dataSourceSaveParam.getType().name());
        dataSourceInstanceDto.setAvailable(dataSourceSaveParam.isAvailable());
        dataSourceInstanceDto.setJdbcType(dataSourceSaveParam.getJdbcType());

        // Creator, platform and tenant come from the request user, not from the parameter.
        UserInfo userInfo = RequestUserContext.get();

        dataSourceInstanceDto.setCreator(userInfo.getId());
        dataSourceInstanceDto.setBelongPlatform(userInfo.getAuthSource().name());
        dataSourceInstanceDto.setBelongTenant(userInfo.getTenantId());

        // A duplicate key is logged and reported as a null id instead of thrown, so callers must
        // check for null; no attributes are written in that case.
        try {
            dataSourceInstanceDao.addInstance(dataSourceInstanceDto);
        } catch (DuplicateKeyException e) {
            log.error("数据源实例名称已存在！");
            return null;
        }

        Map<String, String> attributes = dataSourceSaveParam.getAttributes();
        // With no attributes only the instance row is stored.
        if(attributes.size()==0){
            return uuid;
        }
        // Each attribute becomes its own row with a freshly generated id.
        List<AttributeDto> attributeDtos = new ArrayList<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            AttributeDto attributeDto = new AttributeDto();
            attributeDto.setId(UUIDUtil.gen());
            attributeDto.setInstanceId(uuid);
            attributeDto.setKey(entry.getKey());
            attributeDto.setValue(entry.getValue());
            attributeDtos.add(attributeDto);
        }
        dataSourceInstanceDao.addAttributes(attributeDtos);
        return uuid;
    }

    @Override
    @Transactional
    public void testInstance(DataSourceTestParam dataSourceTestParam) throws Exception {

        // Builds a temporary data source of the requested type from the submitted attributes;
        // nothing is saved.
        DataSourceType dataSourceType = dataSourceTestParam.getType();
        BaseDataSource dataSource = dataSourceType.getInstance();
        Map<String, String> attributes = dataSourceTestParam.getAttributes();
        // For JDBC the required attributes of that JDBC type are merged into the caller's map, and
        // putAll lets them replace same-named keys sent in the request.
        if(DataSourceType.JDBC.equals(dataSourceType)){
            Map<String, String> jdbcMustAttributes = dataSourceTypesService.findJdbcMustAttributes(dataSourceTestParam.getJdbcType());
            attributes.putAll(jdbcMustAttributes);
        }
        // destroy runs even when test throws, and the exception still reaches the caller.
        try {
            dataSource.test((Map) attributes);
        } finally {
            dataSource.destroy();
        }
    }

    @Override
    @Transactional
    public boolean updateInstance(String instanceId, DataSourceSaveParam dataSourceSaveParam){

        // Rewrites every instance column, including creator, which becomes the current user.
        DataSourceInstanceDto dataSourceInstanceDto = new DataSourceInstanceDto();

        dataSourceInstanceDto.setId(instanceId);
        dataSourceInstanceDto.setName(dataSourceSaveParam.getName());
        dataSourceInstanceDto.setType(dataSourceSaveParam.getType().name());
        dataSourceInstanceDto.setAvailable(dataSourceSaveParam.isAvailable());
        dataSourceInstanceDto.setJdbcType(dataSourceSaveParam.getJdbcType());
        UserInfo userInfo = RequestUserContext.get();
        dataSourceInstanceDto.setCreator(userInfo.getId());
        dataSourceInstanceDto.setBelongPlatform(userInfo.getAuthSource().name());
        dataSourceInstanceDto.setBelongTenant(userInfo.getTenantId());
        dataSourceInstanceDao.updateInstance(dataSourceInstanceDto);

        // Attributes are replaced as a whole: old rows are deleted and the new set is inserted
        // with fresh ids, so any key left out of the request is dropped.
        Map<String, String> attributes = dataSourceSaveParam.getAttributes();
        List<AttributeDto> attributeDtos = new ArrayList<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            AttributeDto attributeDto = new AttributeDto();
            attributeDto.setId(UUIDUtil.gen());
            attributeDto.setInstanceId(instanceId);
            attributeDto.setKey(entry.getKey());
            attributeDto.setValue(entry.getValue());
            attributeDtos.add(attributeDto);
        }
        // Delete comes before insert inside the same transaction.
        dataSourceInstanceDao.deleteAttributes(instanceId);
        dataSourceInstanceDao.addAttributes(attributeDtos);
        // Evicted so later lookups for this id do not use the entry cached before the update.
        dataBaseMetaCache.remove(instanceId);
        return true;
    }

    @Override
    public String findJdbcDbType(String id){
        // Returns the stored JDBC type name that getDslContext passes to JdbcDbType.valueOf.
        return dataSourceInstanceDao.findJdbcDbTypeById(id);
    }

    @Override
    public List<TableVo> tables(String instanceId) throws Exception {
        // Passes no table-name filter, unlike tablesPage, so every table the data source reports
        // is listed.
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(instanceId);
        List<TableInfoResultBean> tables = dataSource.findTables(null, null);
        List<TableVo> retList = Lists.newArrayList();
        for (TableInfoResultBean table : tables) {
            TableVo tableVo = new TableVo();
            tableVo.setTableRealName(table.getTableName());
            // Display name falls back to the real name only when the comment is null; an empty
            // comment is kept as is.
            tableVo.setTableShowName(table.getTableComment()==null?table.getTableName():table.getTableComment());
            retList.add(tableVo);
        }
        return retList;
    }

    @Override
    public PageResultBean tablesPage(String instanceId, TableListParam pageParam) throws Exception {
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(instanceId);
        List<TableInfoResultBean> tables = dataSource.findTables(pageParam.getTableName(), null);
        // Zero page or size counts as unset and becomes page 1 and 20 rows, written back into the
        // caller's param; paging then runs in memory over the full table list.
        if(pageParam.getCurPage()==0){
            pageParam.setCurPage(1);
        }
        if(pageParam.getPageSize()==0){
            pageParam.setPageSize(20);
        }
        return DatasourcePageUtil.getPageFromList(pageParam, tables);
    }

    @Override
    public List<ColumnMeta> columns(String instanceId, String tableName) throws Exception {
        // Column metadata is read through the cached data source of the instance.
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(instanceId);
        return dataSource.findColumns(tableName);
    }

    @Override
    public List<DatasourceInstanceTableHeadVo> previewHeads(String instanceId, String tableName) throws Exception {
        // One head per column in column order; date and datetime columns get "timeRange" filtering
        // and all others "standardSelect", which getConditions reads back per field.
        List<DatasourceInstanceTableHeadVo> retList = Lists.newArrayList();
        List<ColumnMeta> columns = this.columns(instanceId, tableName);
        for (ColumnMeta column : columns) {
            DatasourceInstanceTableHeadVo vo = new DatasourceInstanceTableHeadVo();
            vo.setFieldName(column.getColumnName());
            vo.setSelectMethod(getSelectMethod(column.getColumnType()));
            retList.add(vo);
        }
        return retList;
    }

    @Override
    public String previewDataExecute(String instanceId, String tableName, TableDataPreviewParam queryParam) throws Exception {
        // Heads give the column list and filter kinds; every column is selected, filters form the
        // WHERE clause, the count wraps the filtered select, and only the data query gets limit
        // and offset.
        List<DatasourceInstanceTableHeadVo> heads = this.previewHeads(instanceId, tableName);
        DSLContext dslContext = this.getDslContext(instanceId);
        SelectWhereStep whereStep = dslContext.select(getSelectFields(heads)).from(DSL.table(DSL.name(tableName)));
        SelectGroupByStep selectGroupByStep = selectWhereStep(whereStep, queryParam.getFilters(), heads);
        // The count is rendered before paging is applied, so it covers all matching rows rather
        // than one page.
        String countSQL = String.format(COUNT_SQL, selectGroupByStep.getSQL());
        log.info("预览查询SQL-count: {}", countSQL);
        SelectForUpdateStep selectStep = selectLimitStep(selectGroupByStep, queryParam);
        log.info("预览查询SQL-data: {}", selectStep.getSQL());

        // Both tasks share one id with the suffixes "count" and "data"; previewDataStatus and
        // previewDataResult rebuild the same suffixes from the returned id.
        String taskId = UUIDUtil.gen();
        submitTask(taskId+"count", countSQL, instanceId);
        submitTask(taskId+"data", selectStep.getSQL(), instanceId);

        // previewDataResult reads this param back to fill in page number and size, so results are
        // expected within the ten-minute window.
        RBucket<Object> bucket = redissonClient.getBucket(taskCacheKey(taskId));
        bucket.set(queryParam, 10, TimeUnit.MINUTES);

        return taskId;
    }

    @Override
    public DSLContext getDslContext(String datasourceInstanceId) {
        // The stored name must match a JdbcDbType constant exactly, otherwise valueOf throws
        // IllegalArgumentException; its dialect shapes all SQL rendered here.
        JdbcDbType jdbcDbType = JdbcDbType.valueOf(this.findJdbcDbType(datasourceInstanceId));
        return JooqUtils.getDSLContext(jdbcDbType.getDialect());
    }

    private String taskCacheKey(String taskId){
        // Redis key under which a preview's paging param is kept.
        return "bi:worker:data_preview:" + taskId;
    }

    @Override
    public PreviewDataJobVo previewDataStatus(String taskId) {
        // The two preview tasks are reported to the caller as one job.
        QueryResultStateResponse countState = dataSourceService.getQueryStatus(taskId+"count");
        QueryResultStateResponse dataState = dataSourceService.getQueryStatus(taskId+"data");
        PreviewDataJobVo jobVo = new PreviewDataJobVo();
        jobVo.setJobId(taskId);
        jobVo.setStatus(mergeStatus(countState.getStatus(), dataState.getStatus()));
        jobVo.setError(mergeError(countState.getError(), dataState.getError()));
        return jobVo;
    }

    private String mergeError(String countError, String dataError) {
        // Returns an empty string when neither task failed; a count failure alone gives "Count
        // query error:" plus the message and a semicolon.
        String error = "";
        if (StringUtils.isNotEmpty(countError)) {
            error += "Count query error:" + countError + ";";
        }
        if (StringUtils.isNotEmpty(dataError)) {
            error += "Data query error:" + dataError + ";";
        }
        return error;
    }

    private Status mergeStatus(Status countStatus, Status dataStatus) {
        // A failure in either task wins, success needs both, and any other mix, such as one
        // finished and one running, reports STARTED.
        if (countStatus == Status.FAILURE || dataStatus == Status.FAILURE) {
            return Status.FAILURE;
        }
        if (countStatus == Status.SUCCESS && dataStatus == Status.SUCCESS) {
            return Status.SUCCESS;
        }
        return Status.STARTED;
    }

    @Override
    public PageResultBean previewDataResult(String taskId) {
        // The count result holds one row with a single column, read by getCount.
        DataBean countResult = dataSourceService.getQueryDataByTaskId(taskId+"count").getDataBean();
        DataBean dataResult = dataSourceService.getQueryDataByTaskId(taskId+"data").getDataBean();
        // The count is narrowed to int for the page bean.
        int total = (int) getCount(countResult.getRows());

        RBucket<Object> bucket = redissonClient.getBucket(taskCacheKey(taskId));
        TableDataPreviewParam queryParam = (TableDataPreviewParam) bucket.get();

        PageResultBean pageResultBean = new PageResultBean();
        pageResultBean.setCurPage(queryParam.getCurPage());
        pageResultBean.setPageSize(queryParam.getPageSize());
        pageResultBean.setAllCount(total);
        // Page count is derived from the total and the page size stored at submit time.
        pageResultBean.setPages(DatasourcePageUtil.getPages(total, queryParam.getPageSize()));
        pageResultBean.setDatas(getDataList(dataResult.getColumns(), dataResult.getRows()));
        return pageResultBean;
    }

    @Override
    public String fieldValuesExecute(String instanceId, String tableName, String fieldName, TableDataFilterValuesParam param) {
        DSLContext dslContext = this.getDslContext(instanceId);

        // Lists distinct values of one field: the value column is aliased "code" and the display
        // column "name", which is the same field unless a separate display field is given.
        List<Field<Object>> fields = Lists.newArrayList();
        fields.add(DSL.field(DSL.name(fieldName)).as("code"));
        String showFieldName = StringUtils.isEmpty(param.getShowFieldName())?fieldName:param.getShowFieldName();
        fields.add(DSL.field(DSL.name(showFieldName)).as("name"));

        SelectJoinStep<Record> whereStep = dslContext.select(fields).from(DSL.table(DSL.name(tableName)));
        SelectGroupByStep<Record> groupByStep = whereStep;
        // The optional substring filter applies to the display column, not the value column.
        if(StringUtils.isNotEmpty(param.getFieldValue())){
            groupByStep = whereStep.where(DSL.field(DSL.name(showFieldName)).like("%"+param.getFieldValue()+"%"));
        }
        // Zero size or page counts as unset and becomes 50 rows on page 1, written back into
        // param.
        if(param.getPageSize()==0){
            param.setPageSize(50);
        }
        if(param.getCurPage()==0){
            param.setCurPage(1);
        }

        int offset = getOffset(param);
        // Groups by the value field alone when there is no separate display field, else by both
        // columns, giving one row per distinct pair; ordered by the value field, e.g. page 3 with
        // 50 rows gives offset 100.
        String sql = groupByStep.groupBy(StringUtils.isEmpty(param.getShowFieldName())?Lists.newArrayList(DSL.field(DSL.name(fieldName))):fields).
                orderBy(DSL.field(DSL.name(fieldName))).
                limit(param.getPageSize())
                .offset(offset).getSQL();

        log.info("预览数据-查询字段值SQL:{}", sql);

        // One task with no suffix, so fieldValuesStatus and fieldValuesResult use the id as
        // returned.
        String taskId = UUIDUtil.gen();
        submitTask(taskId, sql, instanceId);
        return taskId;
    }

    @Override
    public PreviewDataJobVo fieldValuesStatus(String taskId) {
        QueryResultStateResponse queryStatus = dataSourceService.getQueryStatus(taskId);
        PreviewDataJobVo jobVo = new PreviewDataJobVo();
        jobVo.setJobId(taskId);
        jobVo.setStatus(queryStatus.getStatus());
        jobVo.setError(queryStatus.getError());
        return jobVo;
    }

    @Override
    public List<Map<String, Object>> fieldValuesResult(String taskId) {
        DataBean dataResult = dataSourceService.getQueryDataByTaskId(taskId).getDataBean();
        // Rows come back without the date and number formatting getDataList applies to previews.
        return dataResult.getRows();
    }

    /**
     * Formats preview cells in place by column type: datetime and date through handleDate with the
     * patterns shown, integer and float through handleBigNumber; other types and keys without a
     * column entry pass through, and the same list is returned.
     */
    private List<Map<String, Object>> getDataList(List<ColumnsBean> columns, List<Map<String, Object>> rows) {
        Map<String, FieldType> columnsMap = Maps.newHashMap();
        for (ColumnsBean column : columns) {
            columnsMap.put(column.getName(), column.getType());
        }
        for (Map<String, Object> row : rows) {
            Iterator<String> i = row.keySet().iterator();
            while(i.hasNext()) {
                String key = i.next();
                FieldType fieldType = columnsMap.get(key);
                Object value = row.get(key);
                if (FieldType.TYPE_DATETIME.equals(fieldType)) {
                    value = DataUtils.handleDate(value, "yyyy-MM-dd HH:mm:ss");
                } else if (FieldType.TYPE_DATE.equals(fieldType)) {
                    value = DataUtils.handleDate(value, "yyyy-MM-dd");
                } else if (FieldType.TYPE_INTEGER.equals(fieldType) || FieldType.TYPE_FLOAT.equals(fieldType)) {
                    value = DataUtils.handleBigNumber(value);
                }
                // Replacing the value of an existing key is not a structural change, so the key
                // iterator stays valid.
                row.put(key, value);
            }
        }
        return rows;
    }

    /**
     * Takes the first value of the first row whatever its column name; an empty list, empty row or
     * null value counts as 0.
     */
    private long getCount(List<Map<String, Object>> countList) {
        if (CollectionUtils.isEmpty(countList)) {
            return 0;
        }
        Map map = countList.get(0);
        if (MapUtils.isEmpty(map)) {
            return 0;
        }
        Object count = map.values().toArray()[0];
        if(count==null){
            return 0;
        }
        // Parsed through BigDecimal so "42" and "42.0" both give 42.
        return new BigDecimal(count.toString()).longValue();
    }

    /**
     * Each query goes to the query service under the caller's task id, which status and result
     * lookups must reuse, and with max_age set to 0.
     */
    private void submitTask(String taskId, String sql, String dataSourceId){
        QueryRequest queryRequest = new QueryRequest();
        queryRequest.setTaskId(taskId);
        queryRequest.setDataSourceId(dataSourceId);
        queryRequest.setQueryText(sql);
        queryRequest.setMax_age(0l);
        dataSourceService.submitAsyncQueryTask(queryRequest);
    }

    private SelectForUpdateStep selectLimitStep(SelectLimitStep selectGroupByStep, TableDataPreviewParam param) {
        // Offset is size times (page − 1), floored at 0; page 3 with size 20 gives 40, and page 0
        // gives −20, which becomes 0.
        int offset = param.getPageSize() * (param.getCurPage() - 1);
        offset = offset > 0 ? offset : 0;
        return selectGroupByStep.limit(param.getPageSize()).offset(offset);
    }

    /**
     * Each column name is wrapped with DSL.name so it is rendered as an identifier in the instance
     * dialect.
     */
    private List<SelectField> getSelectFields(List<DatasourceInstanceTableHeadVo> heads) {
        List<SelectField> selectFields = Lists.newArrayList();
        for (DatasourceInstanceTableHeadVo item : heads) {
            selectFields.add(DSL.field(DSL.name(item.getFieldName())));
        }
        return selectFields;
    }

    private SelectGroupByStep selectWhereStep(SelectWhereStep selectWhereStep, List<TableDataPreviewFilterParam> filters, List<DatasourceInstanceTableHeadVo> heads) {
        // A null or empty filter list leaves the query without a WHERE clause.
        if (CollectionUtils.isEmpty(filters)) {
            return selectWhereStep;
        }
        // jOOQ joins a collection of conditions with AND.
        return selectWhereStep.where(getConditions(filters, heads));
    }

    private List<Condition> getConditions(List<TableDataPreviewFilterParam> filters, List<DatasourceInstanceTableHeadVo> heads) {
        // Filter kind comes from the column type recorded in the heads, not from the request.
        Map<String, String> selectMethodMap = Maps.newHashMap();
        for (DatasourceInstanceTableHeadVo head : heads) {
            selectMethodMap.put(head.getFieldName(), head.getSelectMethod());
        }
        List<Condition> conditions = Lists.newArrayList();
        for (TableDataPreviewFilterParam filter : filters) {
            Condition condition = null;
            Field field = DSL.field(DSL.name(filter.getFieldName()));
            // Range fields compare against start and end as strings; either bound may be missing,
            // e.g. start alone gives field >= start, and with neither no condition is added.
            if (selectMethodMap.get(filter.getFieldName()).equalsIgnoreCase("timeRange")) {
                String start = filter.getStart();
                String end = filter.getEnd();
                if (StringUtils.isNotEmpty(start)) {
                    condition = field.greaterOrEqual(start);
                }
                if (StringUtils.isNotEmpty(end)) {
                    condition = condition == null ? field.lessOrEqual(end) : condition.and(field.lessOrEqual(end));
                }
            } else {
                // Other fields: one value gives equality, several give IN, and none adds no
                // condition.
                List<String> values = filter.getValues();
                if (values.size() == 1) {
                    condition = field.equal(values.get(0));
                } else if (values.size() > 1) {
                    condition = field.in(values);
                }
            }
            if (condition != null) {
                conditions.add(condition);
            }
        }
        return conditions;
    }

    /**
     * Only date and datetime columns get range filtering.
     */
    private String getSelectMethod(FieldType columnType) {
        if (FieldType.TYPE_DATETIME.equals(columnType) || FieldType.TYPE_DATE.equals(columnType)) {
            return "timeRange";
        }
        return "standardSelect";
    }

    @Override
    public void modifyPreviewData(String datasourceInstanceId, String tableName, int dataId, List<ModifyDataParam> params) throws Exception {
        // Builds a parameterized update whose SET part comes from the params and whose filter is
        // auto_increment_id equal to dataId.
        List<FieldValueBean> values = Lists.newArrayList();
        for (ModifyDataParam param : params) {
            FieldValueBean fieldValueBean = new FieldValueBean();
            fieldValueBean.setFieldRealName(param.getFieldRealName());
            fieldValueBean.setFieldType(param.getFieldType());
            fieldValueBean.setFieldValue(this.getValue(param));
            // The pattern is cut to the cleaned value's length, so an 8-character value gets
            // "yyyyMMdd" and a 14-character one the full pattern.
            if("date".equalsIgnoreCase(param.getFieldType())){
                // cut to the value, so a date alone reads too
                fieldValueBean.setDataFormat(StringUtils.left("yyyyMMddHHmmss", StringUtils.length(fieldValueBean.getFieldValue())));
            }
            values.add(fieldValueBean);
        }
        // The row is picked by its auto_increment_id, passed as a number filter.
        FieldValueBean autoIncrementId = new FieldValueBean();
        autoIncrementId.setFieldRealName(AUTO_INCREMENT_ID);
        autoIncrementId.setFieldType("number");
        autoIncrementId.setFieldValue(String.valueOf(dataId));
        List<FieldValueBean> filters = Lists.newArrayList();
        filters.add(autoIncrementId);
        // SQL and bound values come from tableDataService and run through the cached data source
        // of the instance.
        SqlWithParams updateSQL = tableDataService.getUpdateSQL(tableName, values, filters);
        log.info("更新一行数据:{}", updateSQL);
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(datasourceInstanceId);
        dataSource.execute(updateSQL.getSql(), updateSQL.getObjects());
    }

    @Override
    public void deleteDataLine(String datasourceInstanceId, String tableName, int dataId) throws Exception {
        // Deletes the one row whose auto_increment_id equals dataId, with SQL rendered in the
        // instance dialect.
        DSLContext dslContext = this.getDslContext(datasourceInstanceId);
        String deleteSQL = dslContext.deleteFrom(DSL.table(DSL.name(tableName))).where(DSL.field(AUTO_INCREMENT_ID).eq(dataId)).getSQL();
        log.info("删除一行数据:{}", deleteSQL);
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(datasourceInstanceId);
        dataSource.execute(deleteSQL);
    }

    @Override
    public List<String> findAvailableInstanceIds() {
        // Collects the code of each available instance selector for the current tenant.
        List<String> retList = Lists.newArrayList();
        List<SelectorBean> availableInstances = this.findAvailableInstances();
        for (SelectorBean availableInstance : availableInstances) {
            retList.add(availableInstance.getCode());
        }
        return retList;
    }

    private String getValue(ModifyDataParam param) {
        // Null stays null; for date fields "/", "-", ":" and spaces are stripped, leaving only
        // digits, whose count modifyPreviewData then uses to cut the date pattern.
        Object obj = param.getValue();
        if (obj == null) {
            return null;
        }
        String retString = obj.toString();
        String fieldType = param.getFieldType();
        if ("date".equalsIgnoreCase(fieldType)) {
            retString = retString.replaceAll("/", "").replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
        }
        return retString;
    }

    private int getOffset(TableDataFilterValuesParam param) {
        // Same rule as selectLimitStep: page 2 with size 50 gives offset 50, and page 0 is floored
        // to 0.
        int offset = param.getPageSize() * (param.getCurPage() - 1);
        offset = offset > 0 ? offset : 0;
        return offset;
    }

}
