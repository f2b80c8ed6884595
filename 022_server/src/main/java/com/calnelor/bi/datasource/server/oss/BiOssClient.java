package com.calnelor.bi.datasource.server.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObjectSummary;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Each client obtained from getOssClient should be handed back through release once finished; read
 * takes a client from the caller as an argument.
 */
public interface BiOssClient {

    /**
     * 获取可用的ossClient对象
     */
    OSSClient getOssClient();

    /**
     * 用完之后释放
     */
    void release(OSSClient ossClient);

    /**
     * 列出指定范围内的文件
     */
    List<OSSObjectSummary> listFiles(String query, String dimension, int expireDays);

    /**
     * 将文件上传到指定目录
     */
    void upload(String filePath, String objectPath) throws FileNotFoundException;

    /**
     * 删除指定文件列表
     */
    void delete(List<String> fileKeys);

    /**
     * 删除指定前缀的文件
     */
    void deleteByPrefix(String prefix);

    /**
     * 读取oss文件
     */
    InputStream read(OSSClient client, String objectPath);


    boolean doesObjectExist(String objectPath);

    boolean doesObjectNotExist(String objectPath);
}
