/*
 * Manages user-defined forms. Each form is a physical table in a chosen datasource instance plus a
 * settings row in UserDataFormsDao that is scoped to the current tenant and user from
 * RequestUserContext. Creating a form turns each form control into a column, adds a create-time
 * column and an auto-increment primary key, and runs the generated CREATE statement. Only then is
 * the control list saved as JSON, after newField has written each control's column name into it.
 * Updating compares the controls with the table's current columns and runs one batch of modify,
 * add and drop statements. Submitting data maps each value to its type and format from the saved
 * setup and runs a parameterised insert.
 */
package com.calnelor.bi.datasource.server.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.jdk.util.RandomUtils;
import com.calnelor.bi.commons.jdk.util.UUIDUtil;
import com.calnelor.bi.commons.webcore.bean.PageResultBean;
import com.calnelor.bi.commons.webcore.util.PageUtils;
import com.calnelor.bi.datasource.core.bean.FieldType;
import com.calnelor.bi.datasource.server.dao.UserDataFormsDao;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.datasource.impl.jdbc.meta.ColumnMeta;
import com.calnelor.bi.datasource.server.dto.UserDataFormDto;
import com.calnelor.bi.datasource.server.param.userdataforms.DynamicFormDataParam;
import com.calnelor.bi.datasource.server.param.userdataforms.DynamicFormFieldBean;
import com.calnelor.bi.datasource.server.param.userdataforms.UserDataFormPageParam;
import com.calnelor.bi.datasource.server.param.userdataforms.UserDataFormSaveParam;
import com.calnelor.bi.datasource.server.service.DataBaseMetaCache;
import com.calnelor.bi.datasource.server.service.DataSourceInstanceService;
import com.calnelor.bi.datasource.server.service.UserDataFormsService;
import com.calnelor.bi.datasource.server.sqlgen.domain.FieldDefine;
import com.calnelor.bi.datasource.server.sqlgen.domain.FieldValueBean;
import com.calnelor.bi.datasource.server.sqlgen.domain.SqlWithParams;
import com.calnelor.bi.datasource.server.sqlgen.service.TableDataService;
import com.calnelor.bi.datasource.server.sqlgen.service.TableDefineService;
import com.calnelor.bi.datasource.server.vo.userdataforms.UserDataFormDetailVo;
import com.calnelor.bi.datasource.server.vo.userdataforms.UserDataFormListVo;
import com.calnelor.bi.datasource.server.vo.userdataforms.UserDataFormSimpleVo;
import com.calnelor.bi.datasource.server.vo.userdataforms.UserDataFormViewVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class UserDataFormsServiceImpl implements UserDataFormsService {
    private static final String FORM_TABLE_PREFIX = "form_";
    private static final String FORM_FIELD_PREFIX = "form_field";
    private static final String FORM_FIELD_CREATE_TIME = "create_time";
    private static final String FORM_FIELD_AUTO_INCREMENT_ID = "auto_increment_id";
    private static final String FORM_FIELD_KEY = "fieldName";
    @Autowired
    private UserDataFormsDao userDataFormsDao;
    @Autowired
    private DataSourceInstanceService dataSourceInstanceService;
    @Autowired
    private TableDefineService tableDefineService;
    @Autowired
    private DataBaseMetaCache dataBaseMetaCache;
    @Autowired
    private TableDataService tableDataService;
    /**
     * 自定义表单分页查询
     */
    @Override
    public PageResultBean findPage(UserDataFormPageParam param) {
        // PageHelper applies the page to the next query issued on this thread, which must be the
        // findList call just below.
        PageHelper.startPage(param.getCurPage(), param.getPageSize());
        // An empty or null name passes null rather than a LIKE pattern; a non-empty one is wrapped
        // as a contains match.
        String formNameLike = StringUtils.isEmpty(param.getFormName()) ? null : "%" + param.getFormName() + "%";
        List<UserDataFormListVo> list = userDataFormsDao.findList(RequestUserContext.get().getTenantId(), formNameLike);
        return PageUtils.getPageResult(list, param);
    }

    /**
     * 创建自定义表单
     */
    @Override
    public void create(UserDataFormSaveParam param) throws Exception {
        // PART I. VALIDATE
        validateFormNameUnique(param.getFormName(), null);

        // PART II. CREATE PHYSICAL TABLE
        // generate table name
        String tableName = RandomUtils.genRandomName(FORM_TABLE_PREFIX, 8).toLowerCase();
        // Control columns are numbered from 1 in list order, and the two fixed columns follow.
        // With three controls the controls take 1 to 3, create_time takes 4 and auto_increment_id
        // takes 5.
        int index = 1;
        List<FieldDefine> fieldDefines = Lists.newArrayList();
        // columns from form definition
        String fieldPrefix = RandomUtils.genRandomName(FORM_FIELD_PREFIX, 4).toLowerCase() + "_";
        for (Map<String, Object> formControlsDatum : param.getFormControlsData()) {
            // newField also writes the column name back into the control map, so the JSON saved
            // below records which column each control uses.
            fieldDefines.add(newField(fieldPrefix, index, formControlsDatum));
            index++;
        }
        // create time
        fieldDefines.add(getCreateTimeField(fieldDefines.size() + 1));
        // auto increment field(id)
        fieldDefines.add(getAutoIncrementField(fieldDefines.size() + 1));
        DSLContext dslContext = dataSourceInstanceService.getDslContext(param.getDatasourceInstanceId());
        String tableCreateSQL = tableDefineService.tableCreateSQL(dslContext, tableName, fieldDefines);
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(param.getDatasourceInstanceId());
        // The table is created before the settings row is inserted, so the saved setup names only
        // columns from this CREATE statement.
        dataSource.execute(tableCreateSQL);
        // PART III. SAVE FORM SETTINGS
        UserDataFormDto dto = new UserDataFormDto();
        // Fields copied from the request are then overridden by the generated id, setup JSON,
        // modifier, table name and tenant.
        BeanUtils.copyProperties(param, dto);
        dto.setId(UUIDUtil.gen());
        dto.setFormSetupJson(JSONObject.toJSONString(param.getFormControlsData()));
        dto.setLastModifier(RequestUserContext.get().getId());
        dto.setTableName(tableName);
        dto.setBelongTenant(RequestUserContext.get().getTenantId());
        userDataFormsDao.insert(dto);
    }

    /**
     * This is the table's primary key. update never drops a column with this name, whatever the
     * controls say.
     */
    private FieldDefine getAutoIncrementField(int columnIndex) {
        FieldDefine fieldDefine = new FieldDefine();
        fieldDefine.setFieldName(FORM_FIELD_AUTO_INCREMENT_ID);
        fieldDefine.setFieldComment("自增长主键");
        fieldDefine.setFieldType("number");
        fieldDefine.setColumnNo(columnIndex);
        fieldDefine.setPrimaryFlag(true);
        fieldDefine.setAutoIncrement(true);
        return fieldDefine;
    }

    private FieldDefine getCreateTimeField(int columnIndex) {
        FieldDefine fieldDefine = new FieldDefine();
        fieldDefine.setFieldName(FORM_FIELD_CREATE_TIME);
        fieldDefine.setFieldComment("创建时间");
        fieldDefine.setFieldType("date");
        fieldDefine.setColumnNo(columnIndex);
        // The column defaults to the database's current timestamp, so a row inserted without it
        // still gets its creation time.
        fieldDefine.setDefaultValue(DSL.currentTimestamp());
        return fieldDefine;
    }

    /**
     * A control that already has a fieldName keeps it as the column name. One without a fieldName
     * gets the prefix followed by its index, so index 2 gives the prefix and then 2. The type and
     * format come from the control's fieldType and fieldFormat, and the comment comes from its
     * title.
     */
    private FieldDefine newField(String fieldPrefix, int index, Map<String, Object> formControlsDatum) {
        FieldDefine fieldDefine = new FieldDefine();
        fieldDefine.setFieldName(formControlsDatum.get(FORM_FIELD_KEY) == null ? fieldPrefix + index : (String) formControlsDatum.get(FORM_FIELD_KEY));
        fieldDefine.setFieldComment((String) formControlsDatum.get("title"));
        fieldDefine.setDataFormat((String) formControlsDatum.get("fieldFormat"));
        fieldDefine.setFieldType((String) formControlsDatum.get("fieldType"));
        fieldDefine.setColumnNo(index);
        // Mutates the caller's map. Both create and update rely on this so that the JSON they save
        // carries the column names.
        formControlsDatum.put(FORM_FIELD_KEY, fieldDefine.getFieldName());
        return fieldDefine;
    }

    /**
     * 修改自定义表单配置
     */
    @Override
    public void update(String formId, UserDataFormSaveParam param) throws Exception {
        // PART I. VALIDATE
        validateFormNameUnique(param.getFormName(), formId);
        // PART II . ALTER TABLE

        UserDataFormSimpleVo simpleForm = userDataFormsDao.findSimpleVoById(formId);
        // 1. get old fields
        DSLContext dslContext = dataSourceInstanceService.getDslContext(simpleForm.getDatasourceInstanceId());
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(simpleForm.getDatasourceInstanceId());

        List<ColumnMeta> columns = dataSource.findColumns(simpleForm.getTableName());

        List<String> alterSQLs = Lists.newArrayList();
        List<String> oldFieldNames = Lists.newArrayList();
        // 2. get new
        int newColumnIndex = 1;
        // columns from form definition
        String fieldPrefix = RandomUtils.genRandomName(FORM_FIELD_PREFIX, 4).toLowerCase() + "_";
        for (Map<String, Object> formControlsDatum : param.getFormControlsData()) {
            // This is read before newField runs, because newField puts a name into every map. Read
            // afterwards, every control would look like an existing column.
            String fieldName = (String)formControlsDatum.get(FORM_FIELD_KEY);
            FieldDefine newField = newField(fieldPrefix, newColumnIndex, formControlsDatum);
            if (StringUtils.isNotEmpty(fieldName)) {
                // Names kept here protect their columns from the drop loop below.
                oldFieldNames.add(fieldName);
                // 2.1   alter or changeS
                String columnModifySQL = tableDefineService.columnModifySQL(dslContext, simpleForm.getTableName(), newField);
                alterSQLs.add(columnModifySQL);
            } else {
                // 2.2   add
                String columnAddSQL = tableDefineService.columnAddSQL(dslContext, simpleForm.getTableName(), newField);
                alterSQLs.add(columnAddSQL);
                // The index advances only for added columns, so new names count from 1 among this
                // update's additions. An existing field takes whatever the index is at that point
                // as its column number.
                newColumnIndex++;
            }
        }

        // 3. drop ?
        for (ColumnMeta column : columns) {
            // Any column other than the two fixed ones that no submitted control names is dropped.
            // The fixed names are matched ignoring case, but control names are matched exactly.
            if (!FORM_FIELD_CREATE_TIME.equalsIgnoreCase(column.getColumnName())
                    && !FORM_FIELD_AUTO_INCREMENT_ID.equalsIgnoreCase(column.getColumnName())
                    && !oldFieldNames.contains(column.getColumnName())) {
                String columnDropSQL = tableDefineService.columnDropSQL(dslContext, simpleForm.getTableName(), column.getColumnName());
                alterSQLs.add(columnDropSQL);
            }
        }

        // All statements run in one batch in list order, with modifies and adds first and drops
        // last.
        dataSource.batchExecute(alterSQLs);

        // PART III. UPDATE FORM SETTINGS
        UserDataFormDto dto = new UserDataFormDto();
        BeanUtils.copyProperties(param, dto);
        // The settings row keeps its own id; the table name and tenant are not reset here.
        dto.setId(formId);
        dto.setFormSetupJson(JSONObject.toJSONString(param.getFormControlsData()));
        dto.setLastModifier(RequestUserContext.get().getId());
        dto.setLastUpdateTime(new Date());
        userDataFormsDao.update(dto);
    }

    private void validateFormNameUnique(String formName, String formId) {
        // create passes null for formId and update passes the form's own id. Assert.isNull throws
        // IllegalArgumentException with the message when the DAO returns a non-null value.
        Integer ifFormNameExists = userDataFormsDao.ifFormNameExists(formName, RequestUserContext.get().getTenantId(), formId);
        Assert.isNull(ifFormNameExists, "表单名称" + formName + "已存在");
    }

    /**
     * 删除某个自定义表单
     */
    @Override
    public void delete(String formId) throws Exception {
        UserDataFormSimpleVo simpleForm = userDataFormsDao.findSimpleVoById(formId);
        DSLContext dslContext = dataSourceInstanceService.getDslContext(simpleForm.getDatasourceInstanceId());
        // The physical table is dropped before the settings row is deleted.
        String tableDropSQL = tableDefineService.tableDropSQL(dslContext, simpleForm.getTableName());
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(simpleForm.getDatasourceInstanceId());
        dataSource.execute(tableDropSQL);

        userDataFormsDao.deleteById(formId);
    }

    /**
     * 访问或编辑表单页面加载表单设置
     */
    @Override
    public UserDataFormViewVo viewForm(String formId) {
        UserDataFormDetailVo detailVo = userDataFormsDao.findDetailVoById(formId);
        UserDataFormViewVo retVo = new UserDataFormViewVo();
        retVo.setFormId(detailVo.getId());
        retVo.setFormName(detailVo.getFormName());
        // The setup JSON is the control list saved by create or update, parsed back into maps with
        // the fieldName entries that newField added.
        retVo.setFormControlsData((List<Map<String, Object>>) JSONObject.parse(detailVo.getFormSetupJson()));
        // The field types come from the live table columns, not from the saved controls.
        retVo.setFields(getFields(detailVo.getDatasourceInstanceId(), detailVo.getTableName()));
        return retVo;
    }

    /**
     * The columns of the form's table in the form's types: string with its length, number with its scale (0 for an
     * integer), date with the format the preview shows it in.
     */
    private List<DynamicFormFieldBean> getFields(String datasourceInstanceId, String tableName) {
        List<ColumnMeta> columns;
        try {
            columns = dataBaseMetaCache.getDataSource(datasourceInstanceId).findColumns(tableName);
        } catch (Exception e) {
            // findColumns throws a checked exception, and this method declares none, so the
            // exception is wrapped.
            throw new RuntimeException(e);
        }
        List<DynamicFormFieldBean> retList = Lists.newArrayList();
        for (ColumnMeta column : columns) {
            DynamicFormFieldBean field = new DynamicFormFieldBean();
            field.setFieldName(column.getColumnName());
            if (FieldType.TYPE_INTEGER.equals(column.getColumnType()) || FieldType.TYPE_FLOAT.equals(column.getColumnType())) {
                field.setFieldType("number");
                field.setDataFormat(String.valueOf(column.getDecimalDigits()));
            } else if (FieldType.TYPE_DATETIME.equals(column.getColumnType())) {
                field.setFieldType("date");
                field.setDataFormat("yyyy-MM-dd HH:mm:ss");
            } else if (FieldType.TYPE_DATE.equals(column.getColumnType())) {
                field.setFieldType("date");
                field.setDataFormat("yyyy-MM-dd");
            } else {
                // Any column type not matched above is shown as a string, with its column size as
                // the format.
                field.setFieldType("string");
                field.setDataFormat(String.valueOf(column.getColumnSize()));
            }
            retList.add(field);
        }
        return retList;
    }

    /**
     * 提交表单数据
     * @param formId
     * @param params
     */
    @Override
    public void commitData(String formId, List<DynamicFormDataParam> params) throws Exception {
        UserDataFormDetailVo detailVo = userDataFormsDao.findDetailVoById(formId);
        List<Map<String, Object>> formControlsData = (List<Map<String, Object>>) JSONObject.parse(detailVo.getFormSetupJson());
        // to map
        Map<String, Map<String, Object>> formSetupMap = Maps.newHashMap();
        // The setup is keyed by fieldName, the column name that newField stored, so submitted
        // values can be matched to their controls.
        for (Map<String, Object> formControlsDatum : formControlsData) {
            formSetupMap.put((String)formControlsDatum.get(FORM_FIELD_KEY), formControlsDatum);
        }
        // fields from form setup
        List<FieldValueBean> fieldValueBeans = Lists.newArrayList();
        for(DynamicFormDataParam param : params) {
            FieldValueBean fieldValueBean = new FieldValueBean();
            fieldValueBean.setFieldRealName(param.getFieldName());
            fieldValueBean.setFieldValue(param.getValue());
            Map<String, Object> formControlsDatum = formSetupMap.get(param.getFieldName());
            // The type and format come from the saved setup, not from the request; each submitted
            // fieldName is expected to be a key in formSetupMap.
            fieldValueBean.setFieldType((String)formControlsDatum.get("fieldType"));
            fieldValueBean.setDataFormat((String)formControlsDatum.get("fieldFormat"));
            fieldValueBeans.add(fieldValueBean);
        }
        for(FieldValueBean fieldValueBean : fieldValueBeans) {
            String value = fieldValueBean.getFieldValue();
            if ("date".equalsIgnoreCase(fieldValueBean.getFieldType())) {
                if (value != null) {
                    // Separators are stripped so that a value written with dashes, slashes, colons
                    // or spaces becomes digits only, for example "yyyy-MM-dd HH:mm:ss" shaped
                    // input becomes 14 digits.
                    value = value.replaceAll(":","").replaceAll("/", "").replaceAll("-","").replaceAll(" ", "");
                }
                // With no stored format, the format is the first characters of yyyyMMddHHmmss
                // matching the value's length: 8 digits give yyyyMMdd and 14 give the full
                // pattern. A stored format is stripped of the same separators so that it lines up
                // with the stripped value.
                fieldValueBean.setDataFormat(StringUtils.defaultString(fieldValueBean.getDataFormat(), StringUtils.left("yyyyMMddHHmmss", StringUtils.length(value)))
                        .replaceAll(":","").replaceAll("/", "").replaceAll("-","").replaceAll(" ", ""));
            }
            fieldValueBean.setFieldValue(value);
        }
        // Only the submitted fields go into the insert, so create_time falls back to its database
        // default.
        SqlWithParams insertSQL = tableDataService.getInsertSQL(detailVo.getTableName(), fieldValueBeans);
        BaseDataSource dataSource = dataBaseMetaCache.getDataSource(detailVo.getDatasourceInstanceId());

        dataSource.execute(insertSQL.getSql(), insertSQL.getObjects());
    }
}
