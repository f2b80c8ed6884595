/*
 * Holds a table's real name and display name; Lombok supplies getters, setters, equality and
 * toString over both.
 */
package com.calnelor.bi.datasource.server.vo.datasources;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter @Setter
public class  TableVo {

    private String tableRealName;
    private String tableShowName;

}
