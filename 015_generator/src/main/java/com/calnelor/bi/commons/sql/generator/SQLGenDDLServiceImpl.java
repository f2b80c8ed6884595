/*
 * Builds DDL statement strings with jOOQ and returns them without running them. Each public method
 * takes a dialect name, gets a DSLContext for it from JooqUtils, builds one statement and returns
 * its rendered SQL. Table creation and column addition share getJooqField, which turns a FieldMeta
 * into a jOOQ field through getJooqDataType and then adds a default value and an identity flag.
 * Column modification uses only the data type. The class keeps no state between calls apart from
 * its logger.
 */
package com.calnelor.bi.commons.sql.generator;

import com.google.common.collect.Lists;
import com.calnelor.bi.commons.sql.core.JooqUtils;
import com.calnelor.bi.commons.sql.generator.fields.FieldMeta;
import com.calnelor.bi.commons.sql.generator.fields.FieldType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jooq.Constraint;
import org.jooq.CreateTableConstraintStep;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SQLGenDDLServiceImpl implements SQLGenDDLService {

    private static final Logger log = LoggerFactory.getLogger(SQLGenDDLServiceImpl.class);

    @Override
    public String tableCreateSQL(String dialect, String tableName, List<FieldMeta> fieldMetas, List<String[]> uniqueKeyGroups) {
        // Columns keep the order of fieldMetas. A null list fails inside fields().
        CreateTableConstraintStep createTableStep = JooqUtils.getDSLContext(dialect).createTable(tableName).columns(fields(fieldMetas));
        List<Constraint> constraints = Lists.newArrayList();
        // All fields flagged as primary form one composite key. For example, table t with id and
        // ver flagged gives constraint pk_t primary key (id, ver).
        String[] primaryKeys = getPrimaryKeys(fieldMetas);
        if (ArrayUtils.isNotEmpty(primaryKeys)) {
            constraints.add(DSL.constraint("pk_" + tableName).primaryKey(primaryKeys));
        }
        if (CollectionUtils.isNotEmpty(uniqueKeyGroups)) {
            for (String[] uniqueKeyGroup : uniqueKeyGroups) {
                // Null or empty groups are skipped, so no unique constraint without columns is
                // produced.
                if (ArrayUtils.isEmpty(uniqueKeyGroup)) {
                    continue;
                }
                String uniqueKey = genUniqueKeyName(tableName, uniqueKeyGroup);
                constraints.add(DSL.constraint(uniqueKey).unique(uniqueKeyGroup));
            }
        }
        // constraints() is applied only when at least one primary or unique constraint was
        // collected.
        if(CollectionUtils.isNotEmpty(constraints)){
            createTableStep = createTableStep.constraints(constraints);
        }
        return createTableStep.getSQL();
    }

    /**
     * Joins the table and column names with underscores. For table t and group {a, b}, the loop
     * builds "unique_t_a_b_" and the substring drops the trailing underscore, giving
     * "unique_t_a_b". Its only caller passes non-empty groups, so the removed character is always
     * that underscore.
     */
    private String genUniqueKeyName(String tableName, String[] uniqueKeyGroup) {
        String uniqueKey = "unique_" + tableName + "_";
        for(String realName : uniqueKeyGroup) {
            uniqueKey = uniqueKey + realName + "_";
        }
        uniqueKey = uniqueKey.substring(0, uniqueKey.length() - 1);
        return uniqueKey;
    }

    private String[] getPrimaryKeys(List<FieldMeta> fieldMetas) {
        List<String> primaryKeys = Lists.newArrayList();
        for (FieldMeta field : fieldMetas) {
            if (field.isPrimaryFlag()) {
                primaryKeys.add(field.getFieldName());
            }
        }
        return primaryKeys.toArray(new String[primaryKeys.size()]);
    }

    private List<Field<String>> fields(List<FieldMeta> fieldMetas){
        List<Field<String>> retFields = Lists.newArrayList();
        for(FieldMeta fieldMeta : fieldMetas){
            retFields.add(getJooqField(fieldMeta));
        }
        return retFields;
    }

    private Field getJooqField(FieldMeta fieldMeta) {
        DataType dataType = getJooqDataType(fieldMeta.getFieldType(), fieldMeta.getDataFormat());
        // The default value is set before identity. Both are chained onto the DataType chosen by
        // getJooqDataType.
        if (fieldMeta.getDefaultValue() != null) {
            dataType = dataType.defaultValue(fieldMeta.getDefaultValue());
        }
        if (fieldMeta.isAutoIncrement()) {
            dataType = dataType.identity(true);
        }
        return DSL.field(fieldMeta.getFieldName(), dataType);
    }

    /**
     * For NUMERIC, dataFormat is the scale and the precision is fixed at 18, so "2" gives
     * NUMERIC(18, 2). A null or non-numeric dataFormat there throws, unlike the VARCHAR branch.
     */
    private DataType getJooqDataType(FieldType fieldType, String dataFormat) {
        switch(fieldType){
            case LONG:
                return SQLDataType.BIGINT;
            case NUMERIC:
                return SQLDataType.NUMERIC(18, Integer.parseInt(dataFormat));
            case TIMESTAMP:
                return SQLDataType.TIMESTAMP;
            case BOOLEAN:
                return SQLDataType.BOOLEAN;
            default:
                int varcharLength;
                // Every other type becomes VARCHAR with its length parsed from dataFormat. "64"
                // gives VARCHAR(64), while a null or unparsable value falls back to 255 and logs a
                // warning.
                try {
                    varcharLength = Integer.parseInt(dataFormat);
                } catch (Exception e) {
                    varcharLength = 255;
                    log.warn("数据格式为空, 转为字符串默认长度为{}", varcharLength, e);
                }
                return SQLDataType.VARCHAR.length(varcharLength);
        }
    }

    @Override
    public String columnAddSQL(String dialect, String tableName, FieldMeta fieldMeta) {
        return JooqUtils.getDSLContext(dialect).alterTable(tableName).addColumn(getJooqField(fieldMeta)).getSQL();
    }

    @Override
    public String columnDropSQL(String dialect, String tableName, String columnName) {
        return JooqUtils.getDSLContext(dialect).alterTable(tableName).dropColumn(columnName).getSQL();
    }

    @Override
    public String columnNameModifySQL(String dialect, String tableName, String oldColumnName, String newColumnName) {
        return JooqUtils.getDSLContext(dialect).alterTable(tableName).renameColumn(oldColumnName).to(newColumnName).getSQL();
    }

    @Override
    public String columnModifySQL(String dialect, String tableName, FieldMeta fieldMeta) {
        // Only the column's data type is changed here. The default value and auto-increment
        // settings in fieldMeta are not applied.
        return JooqUtils.getDSLContext(dialect).alterTable(tableName).alterColumn(fieldMeta.getFieldName()).set(getJooqDataType(fieldMeta.getFieldType(), fieldMeta.getDataFormat())).getSQL();
    }

    @Override
    public String tableDropSQL(String dialect, String tableName) {
        return JooqUtils.getDSLContext(dialect).dropTable(tableName).getSQL();
    }

    @Override
    public String tableCommentSQL(String dialect, String tableName, String tableComment) {
        return JooqUtils.getDSLContext(dialect).commentOnTable(tableName).is(tableComment).getSQL();
    }

    @Override
    public String columnCommentSQL(String dialect, String tableName, String fieldName, String fieldComment) {
        // DSL.field(String) treats "table.field" as plain SQL text, so the column reference is
        // inserted exactly as concatenated.
        return JooqUtils.getDSLContext(dialect).commentOnColumn(DSL.field(tableName + "." + fieldName)).is(fieldComment).getSQL();
    }
}
