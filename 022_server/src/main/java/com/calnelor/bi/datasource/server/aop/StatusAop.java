/*
 * Around advice on QueryServiceImpl.query(QueryTaskBean) that records the task's progress through
 * StatusService: STARTED before the call, SUCCESS after it returns, and FAILURE with the exception
 * text if it throws. Each update reads the task's current status record by id, changes it and
 * writes it back. A thrown error is logged and swallowed, so the caller then gets null instead of
 * the exception.
 */
package com.calnelor.bi.datasource.server.aop;

import com.calnelor.bi.datasource.core.bean.Status;
import com.calnelor.bi.datasource.server.bean.QueryTaskBean;
import com.calnelor.bi.datasource.server.bean.QueryTaskStatus;
import com.calnelor.bi.datasource.server.service.StatusService;
import com.calnelor.bi.datasource.server.util.ExceptionUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class StatusAop {

    private static final Logger log = LoggerFactory.getLogger(StatusAop.class);

    @Autowired
    private StatusService statusService;

    @Pointcut("execution(* com.calnelor.bi.datasource.server.service.impl.QueryServiceImpl.query(com.calnelor.bi.datasource.server.bean.QueryTaskBean))")
    public void asyncExecuteTask() {

    }

    @Around(value = "asyncExecuteTask()")
    public Object recordStatus(ProceedingJoinPoint thisJoinPoint){
        // The pointcut matches only the one-argument QueryTaskBean signature, so index 0 is always
        // that argument and the cast cannot fail.
        QueryTaskBean arg = (QueryTaskBean) thisJoinPoint.getArgs()[0];
        if(arg==null){
            // With a null task the target method is not called at all and no status is written.
            return null;
        }
        work(arg.getTaskId());
        try {
            Object proceed = thisJoinPoint.proceed();
            success(arg.getTaskId());
            return proceed;
        } catch (Throwable throwable) {
            log.info("切面执行错误",throwable);
            fail(arg.getTaskId(),ExceptionUtil.getExceptionToString(throwable));
        }
        return null;
    }

    private void work(String taskId) {
        // The status record must already exist for this task id; the result is dereferenced
        // without a check.
        QueryTaskStatus status = statusService.getStatus(taskId);
        status.setStatus(Status.STARTED);
        statusService.updateStatus(status);
    }

    private void fail(String taskId, String errorMsg) {
        QueryTaskStatus status = statusService.getStatus(taskId);
        status.setStatus(Status.FAILURE);
        status.setErrorMsg(errorMsg);
        statusService.updateStatus(status);
    }

    private void success(String taskId) {
        QueryTaskStatus status = statusService.getStatus(taskId);
        status.setStatus(Status.SUCCESS);
        statusService.updateStatus(status);
    }

}
