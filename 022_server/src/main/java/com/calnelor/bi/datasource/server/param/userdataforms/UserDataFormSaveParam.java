/*
 * Carries a named user data form for a datasource instance, with each control's data held as an
 * untyped map.
 */
package com.calnelor.bi.datasource.server.param.userdataforms;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UserDataFormSaveParam {
    private String datasourceInstanceId;
    private String formName;
    private List<Map<String,Object>> formControlsData;
}
