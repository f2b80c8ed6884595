/*
 * Connects an Elasticsearch cluster to the BaseDataSource contract by sending HTTP calls through
 * OkHttp. initDataSource must run before findSchemes, findTables or doQuery, because it creates
 * the shared client and the ElasticSearchApiManager whose URLs those methods request. Schema
 * lookups read index names and their mapping properties from a single mapping response. A query is
 * a JSON statement that names an index: its mapping is fetched, and the rest of the statement is
 * posted as a search. parseResults turns the reply into a DataBean, either one row of aggregation
 * values or one row per hit's _source.
 */
package com.calnelor.bi.datasource.server.datasource.impl.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.bi.datasource.core.bean.ColumnsBean;
import com.calnelor.bi.datasource.core.bean.DataBean;
import com.calnelor.bi.datasource.core.bean.Field;
import com.calnelor.bi.datasource.core.bean.FieldType;
import com.calnelor.bi.datasource.core.bean.SchemeResultBean;
import com.calnelor.bi.datasource.core.bean.TableInfoResultBean;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.datasource.impl.es.api.ElasticSearchApiManager;
import com.calnelor.bi.datasource.server.datasource.impl.es.mapping.ElasticsearchTypesMapping;
import com.calnelor.bi.datasource.server.datasource.impl.jdbc.meta.ColumnMeta;
import com.calnelor.bi.datasource.server.datasource.requests.DatasourceExcelExportRequest;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchDataSource extends BaseDataSource<ElasticSearchConfig> {

	private static final Logger log = LoggerFactory.getLogger(ElasticSearchDataSource.class);
	private static final MediaType JSON_HEADER = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Built from the configured URL in initDataSource, and null before it runs.
	 */
	private ElasticSearchApiManager apiManager;

	/**
	 * Shared by findSchemes, findTables and doQuery, and null until initDataSource assigns it.
	 */
	private OkHttpClient client;

	@Override
	public String handlePermissionQuery(String originQuery) throws Exception {
		//TODO:暂时无实现
		return originQuery;
	}

	@Override
	protected void initDataSource() throws Exception {
		this.client = initClient();
		this.apiManager = new ElasticSearchApiManager(this.configuration.getUrl());

	}

	/**
	 * Each call builds a new client with a 5 s connect, 20 s read and 10 s write timeout, and
	 * retries on connection failure.
	 */
	private OkHttpClient initClient() {
		return new OkHttpClient.Builder()
				.connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(10, TimeUnit.SECONDS)
				.retryOnConnectionFailure(true)
				.build();
	}

	@Override
	public void destroy() {

	}

	/**
	 * 测试连接是否存在
	 *
	 * @throws Exception
	 */
	@Override
	protected void test() throws Exception {
		// Builds its own manager and client rather than using the fields, so it also works before
		// initDataSource has run.
		Request request = new Request.Builder()
				.url(new ElasticSearchApiManager(this.configuration.getUrl()).healthUrl())
				.get()
				.build();
		Response call = this.initClient().newCall(request).execute();

		if (call.isSuccessful()) {
			String string = call.body().string();
			log.info("测试结果：" + string);
			// The health reply's status field decides the result.
			Map<String, String> result = JSON.parseObject(string, Map.class);
			// yellow: every primary shard is allocated, as on a single node with replicas configured
			if (StringUtils.equalsAnyIgnoreCase(result.get("status"), "green", "yellow")) {
				return;
			}
		}
		// A non-2xx reply or any other status, such as red, ends here, and the exception message
		// carries the serialized configuration.
		call.close();
		throw new RuntimeException("ES 连接失败：" + JSON.toJSONString(this.configuration));
	}

	/**
	 * 获取所有索引的 scheme
	 *
	 * @param tableNamePattern
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<SchemeResultBean> findSchemes(String tableNamePattern) throws Exception {

		Request request = new Request.Builder()
				.url(this.apiManager.schemaUrl())
				.get()
				.build();

		Response response = this.client.newCall(request).execute();
		// The body is read before the success check so that the error text can become the
		// exception message.
		String resultStr = response.body().string();
		if (!response.isSuccessful()) {
			log.error("查找mapping有误", resultStr);
			throw new RuntimeException(resultStr);
		}

		List<SchemeResultBean> retList = Lists.newArrayList();
		JSONObject result = JSONObject.parseObject(resultStr);
		// Each top-level key of the mapping reply is an index name, and its value holds that
		// index's mappings.
		for (String key : result.keySet()) {
			SchemeResultBean schemeResultBean = new SchemeResultBean();
			schemeResultBean.setTableName(key);
			schemeResultBean.setTableComment(key);

			List<Field> fields = Lists.newArrayList();

			// An index without fields has no properties in its mapping.
			Map<String, Map> propertiesMap = MapUtils.emptyIfNull((Map) ((Map) ((Map) result.get(key)).get("mappings")).get("properties"));
			for (String propertyKey : propertiesMap.keySet()) {
				Field field = new Field();
				Map property = propertiesMap.get(propertyKey);
				// A property with no type passes the string "null" to the converter, since
				// String.valueOf(null) yields "null".
				FieldType fieldType = ElasticsearchTypesMapping.convert(String.valueOf(property.get("type")));
				field.setName(propertyKey);
				field.setAliasName(propertyKey);
				field.setFieldType(fieldType);
				fields.add(field);
			}
			schemeResultBean.setFieldList(fields);
			retList.add(schemeResultBean);
		}

		return retList;

	}

	/**
	 * 获取所有索引
	 *
	 * @param pattern
	 * @param types
	 * @return 所有索引的 table 列表
	 */
	@Override
	public List<TableInfoResultBean> findTables(String pattern, String[] types) throws Exception {
		List<TableInfoResultBean> retList = Lists.newArrayList();

		Request requestMapping = new Request.Builder()
				.url(this.apiManager.schemaUrl())
				.get()
				.build();
		Response response = this.client.newCall(requestMapping).execute();
		String resultStr = response.body().string();
		if (!response.isSuccessful()) {
			throw new RuntimeException(resultStr);
		}
		// The same mapping endpoint as findSchemes is called, but only the index names are kept.
		JSONObject result = JSONObject.parseObject(resultStr);
		// An empty or empty-object reply yields an empty list.
		if (MapUtils.isEmpty(result)) {
			return retList;
		}

		for (String key : result.keySet()) {
			// pattern is a regular expression that must match the whole name; null lists all.
			if (pattern != null && !key.matches(pattern)) {
				// For example, the pattern "log-.*" keeps "log-app" and skips "metrics".
				continue;
			}
			TableInfoResultBean bean = new TableInfoResultBean();
			bean.setTableName(key);
			bean.setTableComment(key);
			retList.add(bean);
		}


		return retList;
	}


	@Override
	public List<ColumnMeta> findColumns(String tableName) throws Exception {
		return findSchemeColumns(tableName, findSchemes(tableName));
	}

	@Override
	protected DataBean doQuery(final String queryStatement) throws Exception {

		// For example, {"index":"orders","size":10,"query":{...}} gives index "orders", and
		// {"size":10,"query":{...}} is posted as the search body.
		Map<String, Object> queryInfo = JSON.parseObject(queryStatement, Map.class);
		String index = MapUtils.getString(queryInfo, "index");
		if (StringUtils.isEmpty(index)) {
			throw new RuntimeException("index不能为空");
		}

		// Removing the key keeps "index" out of the search body that is posted below.
		queryInfo.remove("index");

		Request requestMapping = new Request.Builder()
				.url(this.apiManager.mappingUrl(index))
				.get()
				.build();
		Response callMapping = this.client.newCall(requestMapping).execute();
		// The mapping is fetched first. If it fails, no search is sent.
		if (!callMapping.isSuccessful()) {
			callMapping.close();
			throw new RuntimeException("获取Mapping失败");
		}

		RequestBody body = RequestBody.create(JSON_HEADER, JSONObject.toJSONString(queryInfo));
		Request requestSearch = new Request.Builder()
				.url(this.apiManager.searchUrl(index))
				.post(body)
				.build();
		Response callSearch = this.client.newCall(requestSearch).execute();

		// Both responses are still open here, and parseResults reads their bodies.
		return parseResults(index, callMapping, callSearch);

	}

	/**
	 * 解析返回结果
	 *
	 * @param index
	 * @param callMapping
	 * @param callSearch
	 * @return
	 * @throws IOException
	 */
	private DataBean parseResults(final String index, final Response callMapping, Response callSearch) throws IOException {

		String stringMapping = callMapping.body().string();
		log.info("测试结果：" + stringMapping);

		String stringSearch = callSearch.body().string();
		log.info("测试结果：" + stringSearch);

		DataBean retBean = new DataBean();
		List<ColumnsBean> columns = Lists.newArrayList();
		retBean.setColumns(columns);

		List<Map<String, Object>> rows = Lists.newArrayList();
		retBean.setRows(rows);

		Map searchResult = JSONObject.parseObject(stringSearch, Map.class);
		// Errors are checked before aggregations and hits. An error text longer than 10 * 1024 =
		// 10240 characters is cut to that length and marked as continuing.
		if (searchResult.containsKey("error")) {
			String error = String.valueOf(searchResult.get("error"));
			if (error.length() > 10 * 1024) {
				error = error.substring(0, 10 * 1024) + "... continues";
			}
			throw new RuntimeException(error);
		}

		// Aggregations win over hits when both are present, so a search with aggregations returns
		// exactly one row. Each aggregation must be a map, and only its "value" entry is read.
		if (searchResult.containsKey("aggregations")) {
			Map<String, Map> aggregations = (Map) searchResult.get("aggregations");
			// Insertion order keeps the row's keys in the same order as the columns.
			Map<String, Object> valMap = Maps.newLinkedHashMap();

			for (String key : aggregations.keySet()) {
				// For example, {"avg_price":{"value":12.5}} adds column avg_price; if fastjson
				// yields a BigDecimal here, getType makes it TYPE_FLOAT. An aggregation without
				// "value" gives a null value and a null type.
				Object value = aggregations.get(key).get("value");

				ColumnsBean columnsBean = new ColumnsBean();
				columnsBean.setName(key);
				columnsBean.setFriendlyName(key);
				columnsBean.setType(getType(value));
				columns.add(columnsBean);
				valMap.put(key, value);
			}
			rows.add(valMap);
		} else if (searchResult.containsKey("hits")) {
			Map mappingResult = JSONObject.parseObject(stringMapping, Map.class);
			// Columns come from the index mapping rather than from the hits, so they are listed
			// even when no document matched.
			Map<String, Map> properties = MapUtils.emptyIfNull((Map) ((Map) ((Map) mappingResult.get(index)).get("mappings")).get("properties"));
			for (String key : properties.keySet()) {
				// 解析 mapping 列
				ColumnsBean columnsBean = new ColumnsBean();
				columnsBean.setName(key);
				columnsBean.setFriendlyName(key);
				// An object field has properties of its own and no type.
				columnsBean.setType(ElasticsearchTypesMapping.convert(String.valueOf(properties.get(key).get("type"))));
				columns.add(columnsBean);
			}

			// 解析数据
			List<Map> hits = (List<Map>) ((Map) searchResult.get("hits")).get("hits");
			for (Map hit : hits) {
				rows.add((Map<String, Object>) hit.get("_source"));
			}

		} else {
			throw new RuntimeException("Redash failed to parse the results it got from Elasticsearch.");
		}
		return retBean;
	}

	/**
	 * Maps a parsed JSON value to a column type. Booleans, null and any other class return null.
	 */
	private FieldType getType(Object value) {
		if (value instanceof BigDecimal) {
			return FieldType.TYPE_FLOAT;
		} else if (value instanceof Double) {
			return FieldType.TYPE_FLOAT;
		} else if (value instanceof Float) {
			return FieldType.TYPE_FLOAT;
		} else if (value instanceof Long) {
			return FieldType.TYPE_INTEGER;
		} else if (value instanceof Integer) {
			return FieldType.TYPE_INTEGER;
		} else if (value instanceof String) {
			return FieldType.TYPE_STRING;
		}
		return null;
	}

	@Override
	protected DataBean doQuery(final String queryStatement, Object[] params) throws Exception {
		// Forwards to the one-argument form, so queries with parameters follow the same path.
		return doQuery(queryStatement);
	}

	@Override
	protected void doExecute(String executeStatement) throws Exception {

	}

	@Override
	protected void doExecute(String executeStatement, Object[] params) throws Exception {

	}

	@Override
	public void batchExecute(List<String> commands) {

	}

	@Override
	public boolean tableExists(String tableName) throws Exception {
		return false;
	}

	@Override
	public Map<String, String> getDingMessageMetrics() throws Exception {
		// Returns a title entry and a connection entry whose value is null.
		Map<String, String> result = new HashMap<>();
		result.put("title", "Es信息");
		result.put("能否连接", null);
		return result;
	}
}
