/*
 * REST endpoints that list, create, update, delete and show forms, and accept fill-in answers for
 * a form, each passing its input straight to UserDataFormsService and wrapping the outcome in
 * ResponseMsg. Create, update, delete and commit catch failures, log them and answer with a fail
 * message instead of propagating. The list and view calls have no handler, so their exceptions
 * reach the framework. Only viewForm and commitData carry @WithoutAuth, unlike the management
 * endpoints.
 */
package com.calnelor.bi.datasource.server.view;

import com.calnelor.bi.commons.authority.anno.WithoutAuth;
import com.calnelor.bi.commons.webcore.msg.ResponseMsg;
import com.calnelor.bi.datasource.server.param.userdataforms.DynamicFormDataParam;
import com.calnelor.bi.datasource.server.param.userdataforms.UserDataFormPageParam;
import com.calnelor.bi.datasource.server.param.userdataforms.UserDataFormSaveParam;
import com.calnelor.bi.datasource.server.service.UserDataFormsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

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
@Api("表单管理")
@RequestMapping(value = "/pentaho/datasource/userdata/forms/v1", produces = "application/json;charset=UTF-8")
public class UserDataFormsController {

    private static final Logger log = LoggerFactory.getLogger(UserDataFormsController.class);

    @Autowired
    private UserDataFormsService userDataFormsService;

    @GetMapping("")
    @ApiOperation("获取表单列表")
    public ResponseMsg findPage(UserDataFormPageParam param) {
        // Without @RequestBody the page parameters are bound from query or form parameters.
        return ResponseMsg.success(userDataFormsService.findPage(param));
    }

    @PostMapping("")
    @ApiOperation("新增表单")
    public ResponseMsg create(@RequestBody UserDataFormSaveParam param) {
        try {
            userDataFormsService.create(param);
            return ResponseMsg.success(null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only this endpoint appends the exception message to its fixed failure text.
            return ResponseMsg.fail("新增表单失败:" + e.getMessage());
        }
    }

    @PutMapping("/{form-id}")
    @ApiOperation("修改表单")
    public ResponseMsg update(@PathVariable("form-id") String formId, @RequestBody UserDataFormSaveParam param) {
        try {
            userDataFormsService.update(formId, param);
            return ResponseMsg.success(null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The client gets fixed text only; the cause appears just in the log.
            return ResponseMsg.fail("修改表单失败");
        }
    }

    @DeleteMapping("/{form-id}")
    @ApiOperation("删除表单")
    public ResponseMsg delete(@PathVariable("form-id") String formId) {
        try {
            userDataFormsService.delete(formId);
            return ResponseMsg.success(null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseMsg.fail("删除表单失败");
        }
    }

    @GetMapping("/{form-id}")
    @ApiOperation("查看表单(用户填报界面获取表单信息)")
    @WithoutAuth
    public ResponseMsg viewForm(@PathVariable("form-id") String formId) {
        // Whatever the service returns for an unknown id is passed on unchanged inside a success
        // message.
        return ResponseMsg.success(userDataFormsService.viewForm(formId));
    }

    /**
     * The class prefix is prepended, so the full path contains the forms segment twice; the body
     * must be a JSON array.
     */
    @PostMapping("/forms/{form-id}/answer")
    @ApiOperation("提交填报数据")
    @WithoutAuth
    public ResponseMsg commitData(@PathVariable("form-id") String formId,
                                  @RequestBody List<DynamicFormDataParam> params) {
        try {
            userDataFormsService.commitData(formId, params);
            return ResponseMsg.success(null);
        } catch (Throwable thr) {
            log.error(thr.getMessage(), thr);
            return ResponseMsg.fail(thr.getMessage());
        }
    }
}
