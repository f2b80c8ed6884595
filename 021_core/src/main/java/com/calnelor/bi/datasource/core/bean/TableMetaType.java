/*
 * Maps each option to the table-type strings for JDBC metadata queries; TABLE_AND_VIEW asks for
 * both kinds at once.
 */
package com.calnelor.bi.datasource.core.bean;

/**
 * JDBC 元数据查询使用的表类型
 *
 */
public enum TableMetaType {

	ONLY_TABLE(new String[]{"TABLE"}),
	ONLY_VIEW(new String[]{"VIEW"}),
	TABLE_AND_VIEW(new String[]{"TABLE", "VIEW"});
	
	private String[] types;
	
	public String[] getTypes()
	{
		return types;
	}
	
	private TableMetaType(String[] types){
		this.types = types;
	}
}
