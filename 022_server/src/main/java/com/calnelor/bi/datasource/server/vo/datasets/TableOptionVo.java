/*
 * Adds a selected flag to TableVo's names; Lombok's generated equality compares only this flag,
 * since superclass fields are excluded by default.
 */
package com.calnelor.bi.datasource.server.vo.datasets;

import com.calnelor.bi.datasource.server.vo.datasources.TableVo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter @Setter
public class TableOptionVo extends TableVo {
    private boolean selected;
}
