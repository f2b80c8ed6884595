/*
 * Lombok data record for a column's name, type, sizes and description; getLength merges the two
 * size notions into one value.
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
public class FieldMeta {

    private String fieldName;
    private String fieldType;
    private Integer stringLength;
    private Integer numericPrecision;
    private Integer numericScale;
    private String fieldDesc;

    /**
     * A positive numericPrecision wins, otherwise stringLength is returned, possibly null:
     * precision 10 gives 10, precision 0 with stringLength 64 gives 64.
     */
    public Integer getLength() {
        if (numericPrecision != null && numericPrecision > 0) {
            return numericPrecision;
        }

        return stringLength;
    }
}
