/*
 * Serves HTTP endpoints for datasets: a paged list, creating, editing and deleting a master
 * record, listing and bulk-adding its detail rows, deleting one detail row, and listing the tables
 * a data source offers for a master. Each handler passes path variables and bound parameters to
 * the injected service and wraps the outcome in a ResponseMsg. The create, modify and add-detail
 * handlers catch exceptions and send the exception's own message as the failure text. The table
 * lookup answers with a fixed message instead, while deletes and the other reads let exceptions
 * propagate.
 */
package com.calnelor.bi.datasource.server.view;

import com.calnelor.bi.commons.webcore.bean.PageParamBean;
import com.calnelor.bi.commons.webcore.msg.ResponseMsg;
import com.calnelor.bi.datasource.server.param.datasets.DatasourceDatasetDetailAddParam;
import com.calnelor.bi.datasource.server.param.datasets.DatasourceDatasetListParam;
import com.calnelor.bi.datasource.server.param.datasets.DatasourceDatasetMstCreateParam;
import com.calnelor.bi.datasource.server.param.datasets.DatasourceDatasetMstUpdateParam;
import com.calnelor.bi.datasource.server.service.DatasourceDatasetService;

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
@Api(value = "数据集管理")
@RequestMapping(value = "/pentaho/datasource/datasets/v1", produces = "application/json;charset=UTF-8")
public class DatasourceDatasetController {

	private static final Logger log = LoggerFactory.getLogger(DatasourceDatasetController.class);

	@Autowired
	private DatasourceDatasetService datasourceDatasetService;

	/***
	 * 数据集列表
	 */
	@GetMapping(value = "")
	@ApiOperation(value = "数据集列表")
	public ResponseMsg findList(DatasourceDatasetListParam param) {
		// param has no @RequestBody, so its fields are bound from query parameters and the list
		// filters come from the URL rather than a JSON body.
		return ResponseMsg.success(datasourceDatasetService.findList(param));
	}

	/**
	 * 增加一个数据集的主数据
	 */
	@PostMapping(value = "")
	@ApiOperation(value = "增加一个数据集的主数据")
	public ResponseMsg createMaster(@RequestBody DatasourceDatasetMstCreateParam mstCreateParam) {
		try {
			datasourceDatasetService.createMaster(mstCreateParam);
			// Success carries null data, so the client learns nothing about the created record
			// from this call.
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The exception's message is sent to the client as the failure text; an exception
			// without a message yields a null text.
			return ResponseMsg.fail(e.getMessage());
		}
	}

	/**
	 * 修改一个数据集的主数据信息
	 */
	@PutMapping(value = "/{dataset-mst-id}")
	@ApiOperation(value = "修改一个数据集的主数据信息")
	public ResponseMsg modifyMaster(@PathVariable(value = "dataset-mst-id") String datasetMstId,
			@RequestBody DatasourceDatasetMstUpdateParam mstUpdateParam) {
		try {
			datasourceDatasetService.modifyMaster(datasetMstId, mstUpdateParam);
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseMsg.fail(e.getMessage());
		}
	}

	/**
	 * 删除一个数据集的主数据信息
	 */
	@DeleteMapping(value = "/{dataset-mst-id}")
	@ApiOperation(value = "删除一个数据集的主数据信息")
	public ResponseMsg deleteMaster(@PathVariable(value = "dataset-mst-id") String datasetMstId) {
		// There is no try/catch here: a failing delete propagates out of the controller instead of
		// becoming a ResponseMsg.fail.
		datasourceDatasetService.deleteMaster(datasetMstId);
		return ResponseMsg.success(null);
	}

	/**
	 * 数据集明细
	 */
	@GetMapping(value = "/{dataset-mst-id}/detail")
	@ApiOperation(value = "数据集明细")
	public ResponseMsg findDetail(@PathVariable(value = "dataset-mst-id") String datasetMstId, PageParamBean pageParam) {
		return ResponseMsg.success(datasourceDatasetService.findDetails(datasetMstId, pageParam));
	}

	/**
	 * 批量增加数据集明细
	 */
	@PostMapping(value = "/{dataset-mst-id}/detail")
	@ApiOperation(value = "批量增加数据集明细")
	public ResponseMsg addDetails(@PathVariable(value = "dataset-mst-id") String datasetMstId,
			@RequestBody DatasourceDatasetDetailAddParam param) {
		try {
			datasourceDatasetService.addDetails(datasetMstId, param);
			return ResponseMsg.success(null);
		} catch (Exception e) {
			log.error("增加数据集明细失败", e);
			return ResponseMsg.fail(e.getMessage());
		}
	}

	/**
	 * 删除一个数据集的明细数据
	 */
	@DeleteMapping(value = "/details/{detail-id}")
	@ApiOperation(value = "删除一个数据集的明细数据")
	public ResponseMsg deleteDetailById(@PathVariable(value = "detail-id") long detailId) {
		// detailId is a primitive long, so a non-numeric path segment fails Spring's type
		// conversion before this method runs; the path holds only the detail id, with no master
		// id.
		datasourceDatasetService.deleteDetailById(detailId);
		return ResponseMsg.success(null);
	}

	/**
	 * 获取某个实例的所有表信息
	 *
	 * @param datasourceId 实例ID
	 * @return 表信息
	 */
	@GetMapping(value = "/{dataset-mst-id}/table-options")
	@ApiOperation("获取某个实例的所有表信息")
	public ResponseMsg tables(@PathVariable(value = "dataset-mst-id") String datasetMstId,
			String datasourceId) {
		try {
			// datasourceId is a query parameter that is not marked required and is passed as null
			// when absent. Catching Throwable turns Errors as well as exceptions into the fixed
			// failure message.
			return ResponseMsg.success(datasourceDatasetService.tables(datasetMstId, datasourceId));
		} catch (Throwable throwable) {
			// SLF4J fills the single placeholder with datasourceId and logs the trailing throwable
			// as the stack trace.
			log.error("获取实例({})的所有表信息失败", datasourceId, throwable);
			return ResponseMsg.fail("获取表信息失败");
		}
	}
}
