/*
 * Lombok data record for one field definition; the explicit getLength takes the place of the
 * Lombok getter and applies type-based minimums and defaults.
 */
package com.calnelor.bi.ultraman.entities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class UltramanField {

    private String fieldId;
    private String fieldName;
    private String fieldComment;
    private int length;
    private int precision;
    private boolean primaryKey;
    private boolean autoIncrement;
    private Object defaultValue;
    private UltramanFieldTypeV2 fieldType;

    /**
     * A non-negative length is used as given, except that STRING is raised to at least 128: STRING
     * with 50 gives 128, LONG with 0 gives 0.
     */
    public int getLength() {
        if (length >= 0) {
            if ((UltramanFieldTypeV2.STRING == fieldType)
                    && (length < 128)) {
                return 128;
            } else {
                return length;
            }
        }

        // Only a negative length reaches here and falls back per type: LONG and DECIMAL give 18,
        // STRING 128, anything else 0.
        switch (fieldType) {
            case LONG:
                return 18;
            case DECIMAL:
                return 18;
            case STRING:
                return 128;
            default:
                return 0;
        }

    }
}
