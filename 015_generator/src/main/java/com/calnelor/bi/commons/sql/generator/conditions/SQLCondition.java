/*
 * Describes one filter term: a field name, the operator to compare with, and the value to compare
 * against. Lombok generates the accessors, the constructors and a builder.
 */
package com.calnelor.bi.commons.sql.generator.conditions;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class SQLCondition {

    private String fieldName;
    private SQLConditionOperator conditionOperator;
    private Object fieldValue;
}
