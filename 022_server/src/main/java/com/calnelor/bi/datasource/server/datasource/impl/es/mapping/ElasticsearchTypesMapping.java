/*
 * Maps an Elasticsearch mapping type name to the platform's FieldType, matching exact lowercase
 * names.
 */
package com.calnelor.bi.datasource.server.datasource.impl.es.mapping;

import com.calnelor.bi.datasource.core.bean.FieldType;

public class ElasticsearchTypesMapping {
    public static FieldType convert(String esType){
        if ("integer".equals(esType)){
            return FieldType.TYPE_INTEGER;
        }
        // Integer and long share one field type, so 32-bit and 64-bit widths are not told apart.
        if ("long".equals(esType)){
            return FieldType.TYPE_INTEGER;
        }
        if ("float".equals(esType)){
            return FieldType.TYPE_FLOAT;
        }
        if ("double".equals(esType)){
            return FieldType.TYPE_FLOAT;
        }
        if ("boolean".equals(esType)){
            return FieldType.TYPE_BOOLEAN;
        }
        if ("string".equals(esType)){
            return FieldType.TYPE_STRING;
        }
        if ("date".equals(esType)){
            return FieldType.TYPE_DATE;
        }
        // Object is reported as a string, while flattened below is the only name that yields
        // TYPE_OBJECT.
        if ("object".equals(esType)){
            return FieldType.TYPE_STRING;
        }
        if ("flattened".equals(esType)){
            return FieldType.TYPE_OBJECT;
        }
        // Null and any unmatched name, such as "keyword" or "Integer", fall through to string.
        return FieldType.TYPE_STRING;
    }
}
