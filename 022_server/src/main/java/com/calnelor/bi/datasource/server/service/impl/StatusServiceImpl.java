/*
 * Keeps each query task's status in Redis through Redisson, one bucket per task id under a fixed
 * key prefix. Inserts and updates both overwrite the whole status and expire it after ten minutes.
 * Reads never return null: a missing or expired entry comes back as a new status holding only the
 * task id.
 */
package com.calnelor.bi.datasource.server.service.impl;

import com.calnelor.bi.datasource.server.bean.QueryTaskStatus;
import com.calnelor.bi.datasource.server.service.StatusService;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * redis api 接口实现
 *
 */
@Service
public class StatusServiceImpl implements StatusService {

    private static final Logger log = LoggerFactory.getLogger(StatusServiceImpl.class);

    public static final String TASK_PATH = "xforce_bi:datasource:worker:";

    @Autowired
    private RedissonClient redissonClient;

    public RBucket<QueryTaskStatus> getBucket(String id) {
        // The key is the prefix followed by the raw id, so every caller that passes the same id
        // shares one bucket.
        return redissonClient.getBucket(TASK_PATH + id);
    }

    @Override
    public void insertStatus(QueryTaskStatus queryTaskStatus) {
        RBucket<QueryTaskStatus> bucket = getBucket(queryTaskStatus.getTaskId());
        // Each write restarts the ten-minute expiry, so a status stays readable only while it
        // keeps being written.
        bucket.set(queryTaskStatus, 10, TimeUnit.MINUTES);
    }

    @Override
    public void updateStatus(QueryTaskStatus queryTaskStatus) {
        RBucket<QueryTaskStatus> bucket = getBucket(queryTaskStatus.getTaskId());
        bucket.set(queryTaskStatus, 10, TimeUnit.MINUTES);
    }

    @Override
    public QueryTaskStatus getStatus(String id) {
        QueryTaskStatus queryTaskStatus = getBucket(id).get();
        // A null here means the task was never written or its entry has expired.
        if (queryTaskStatus == null) {
            queryTaskStatus = new QueryTaskStatus();
            queryTaskStatus.setTaskId(id);
        }
        return queryTaskStatus;
    }
}
