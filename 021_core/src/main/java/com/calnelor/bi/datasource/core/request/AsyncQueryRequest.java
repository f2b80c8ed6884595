/*
 * Plain query request bean whose accessors Lombok generates; max_age defaults to 1.
 */
package com.calnelor.bi.datasource.core.request;

import lombok.Data;

@Data
public class AsyncQueryRequest{
	private String dataSourceId;
	private String queryText;
	private String taskId;
	private Object[] params;
	private long max_age=1;
}
