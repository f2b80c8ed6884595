/*
 * Serves HTTP endpoints for table relations: a paged list, viewing one relation, inserting,
 * updating and deleting relations, and listing join types. Reads go straight through the injected
 * service and are wrapped in ResponseMsg.success. Every write catches any exception, logs it with
 * its stack trace, and answers with a fixed message for that operation, so the underlying cause
 * stays in the log.
 */
package com.calnelor.bi.datasource.server.view;

import com.calnelor.bi.commons.webcore.msg.ResponseMsg;
import com.calnelor.bi.datasource.server.param.tablerelations.TableRelationPageParam;
import com.calnelor.bi.datasource.server.param.tablerelations.TableRelationSaveParam;
import com.calnelor.bi.datasource.server.service.DatasourceTableRelationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "表关系管理")
@RequestMapping(value = "/pentaho/datasource/table-relations/v1", produces = "application/json;charset=UTF-8")
public class DatasourceTableRelationController {

	private static final Logger log = LoggerFactory.getLogger(DatasourceTableRelationController.class);

	@Autowired
	private DatasourceTableRelationService datasourceTableRelationService;

	/**
	 * 获取所有的表关系
	 *
	 * @return 表关系列表
	 */
	@GetMapping(value = "")
	@ApiOperation("获取所有的表关系")
	public ResponseMsg findPage(TableRelationPageParam param) {
		// param is filled from query parameters, not a JSON body, so paging and filter values come
		// from the URL.
		return ResponseMsg.success(datasourceTableRelationService.findPage(param));
	}

	/**
	 * 查看表关系
	 */
	@GetMapping(value = "/{table-relation-id}")
	@ApiOperation(value = "查看表关系")
	public ResponseMsg view(@PathVariable(value = "table-relation-id") String tableRelationId) {
		// There is no error handling here: an exception from view propagates, and whatever the
		// service returns, including null, is wrapped as success.
		return ResponseMsg.success(datasourceTableRelationService.view(tableRelationId));
	}


	/**
	 * 新增一个表关系
	 */
	@PostMapping(value = "")
	@ApiOperation("新增一个表关系")
	public ResponseMsg insert(@RequestBody TableRelationSaveParam param) {
		// Success carries null, so the client gets no identifier for the new relation from this
		// call.
		try {
			datasourceTableRelationService.insert(param);
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseMsg.fail("新增表关系失败");
		}
	}

	/**
	 * 修改一个表关系
	 */
	@PutMapping(value = "/{table-relation-id}")
	@ApiOperation(value = "修改一个表关系")
	public ResponseMsg update(@PathVariable(value = "table-relation-id") String tableRelationId,
							  @RequestBody TableRelationSaveParam param) {
		try {
			// The target id comes only from the path; the same TableRelationSaveParam used by
			// insert supplies the new values.
			datasourceTableRelationService.update(tableRelationId, param);
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseMsg.fail("修改表关系失败");
		}
	}

	/**
	 * 删除一个表关系
	 */
	@DeleteMapping(value = "/{table-relation-id}")
	@ApiOperation(value = "删除一个表关系")
	public ResponseMsg delete(@PathVariable(value = "table-relation-id") String tableRelationId) {
		try {
			datasourceTableRelationService.delete(tableRelationId);
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseMsg.fail("删除表关系失败");
		}
	}

	/**
	 * 获取所有的表关联类型
	 */
	@GetMapping(value = "/join-types")
	@ApiOperation("获取所有的表关联类型")
	public ResponseMsg findJoinTypes() {
		// The join-type list comes entirely from the service and takes no input.
		return ResponseMsg.success(datasourceTableRelationService.findJoinTypes());
	}
}
