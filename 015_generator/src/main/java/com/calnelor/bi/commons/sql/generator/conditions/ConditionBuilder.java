/*
 * Holds one condition as a field name, a ConditionOperator and the value to compare, with
 * Lombok-generated builder and accessors.
 */
package com.calnelor.bi.commons.sql.generator.conditions;

import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
public class ConditionBuilder {
    private String fieldName;
    private ConditionOperator conditionOperator;
    private Object fieldValue;
}
