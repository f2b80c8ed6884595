/*
 * Polls stored download requests on a fixed delay and turns each one into an exported file and a
 * notification mail. exportPendingFiles pages through the request list 20 rows at a time and
 * passes every row to exportFile. exportFile takes a Redisson lock keyed by the row id, counts and
 * runs the row's SQL against the data source named by belongDatabase through ExcelExportService,
 * and writes a status back through DownFileDao. The outcomes are status "3" for too many rows, "9"
 * for exported and "2" for failure, and only the "9" and "2" paths send mail. holderUser puts the
 * download user into RequestUserContext before each export.
 */
package com.calnelor.bi.datasource.server.export.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.calnelor.bi.commons.integration.platform.AuthSource;
import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.webcore.email.EmailService;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.export.config.XforceFileProperties;
import com.calnelor.bi.datasource.server.export.dao.DownFileDao;
import com.calnelor.bi.datasource.server.export.service.ExcelExportService;
import com.calnelor.bi.datasource.server.export.vo.FileVo;
import com.calnelor.bi.datasource.server.service.DataBaseMetaCache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class AsyncFileJob {

    private static final Logger logger = LoggerFactory.getLogger(AsyncFileJob.class);

    /**
     * A query whose count reaches this value (1,000,000 rows or more) is marked status "3", gets
     * no mail, and still releases its lock through the finally block.
     */
    private static final int EXPORT_MAX_COUNT = 1000000;
    @Autowired
    private XforceFileProperties xforceFileProperties;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private DownFileDao downFileDao;
    @Autowired
    private ExcelExportService excelExportService;
    @Autowired
    private EmailService emailService;

    @Autowired
    private DataBaseMetaCache dataBaseMetaCache;

    /**
     * 每隔5秒执行一次
     */
    @Scheduled(fixedDelay = 5000)
    public void exportPendingFiles() throws InterruptedException {
        // -1 marks the total page count as unknown; it is filled from the first page's PageInfo
        // and not recomputed on later pages.
        int countPage = -1;
        int curPage = 1;
        do {
            // PageHelper.startPage applies only to the next query on this thread, so it must sit
            // directly before queryDownFileList on every iteration.
            PageHelper.startPage(curPage, 20);
            List<FileVo> fileVoList = downFileDao.queryDownFileList();
            if (countPage == -1) {
                PageInfo pageInfo = new PageInfo(fileVoList);
                countPage = pageInfo.getPages();
            }
            if (!CollectionUtils.isEmpty(fileVoList)) {
                fileVoList.forEach(item -> exportFile(item));
            }
        } while (countPage > ++curPage);
    }


    private void exportFile(FileVo fileVo) {
        holderUser(fileVo.getPlatformCode(), fileVo.getDownloadUser());
        Assert.notNull(fileVo,"不能为空");

        //分布式锁
        RLock rLock = redissonClient.getLock("xforce_bi:export:file:" + fileVo.getId());
        String sql = fileVo.getQuerySql();
        FileOutputStream fos = null;
        // tryLock returns at once; if the lock is held elsewhere, this row is skipped with no
        // status change and left for a later poll.
        boolean isLock = rLock.tryLock();
        String queryConditionStr = fileVo.getQueryCondition();
        // Parsed inside the try, so malformed JSON fails this row (status 2) and releases its lock;
        // null text gives a null map, shown as 无 in the mail.
        Map queryCondtion = null;
        if (isLock) {
            try {
                queryCondtion = JSONObject.parseObject(queryConditionStr);
                if (excelExportService.count(sql,fileVo.getBelongDatabase()) >= EXPORT_MAX_COUNT) {
                    downFileDao.updateDownFileStatus(fileVo.getId(), "3");
                    return;
                }
                String measures = fileVo.getQueryMeasures();
                List<String> measureList = Lists.newArrayList();
                // Measures are a JSON array of strings, for example ["a","b"] gives a two-element
                // list; null or empty text leaves the list empty.
                if (!StringUtils.isEmpty(measures)) {
                    measureList = JSONArray.parseArray(measures,String.class);
                }
                BaseDataSource dataSource = dataBaseMetaCache.getDataSource(fileVo.getBelongDatabase());;
                excelExportService.exportAndUploadToOss(dataSource,sql, measureList, fileVo.getFilenPath());
                // Status "9" is written before the mail is sent, so if building the link or
                // sending the mail throws, the catch overwrites it with "2" and sends a failure
                // mail.
                downFileDao.updateDownFileStatus(fileVo.getId(), "9");
                String link = fileVo.getDownLink();
                // A relative link gets the configured host prefixed, so "/f/1" becomes host +
                // "/f/1"; links starting with "http", https included, are used unchanged. A null
                // link throws here and the row ends as "2".
                if (!fileVo.getDownLink().startsWith("http")) {
                    link = xforceFileProperties.getGlobalKeeperServerHost() + link;
                }
                sendSuccessMail(fileVo.getDownloadEmail(), fileVo.getDownloadUser(), link,queryCondtion);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from parsing, counting, exporting or the DAO ends here;
                // queryCondtion is still null if the JSON parse itself failed.
                downFileDao.updateDownFileStatus(fileVo.getId(), "2");
                sendFailMail(fileVo.getDownloadEmail(), fileVo.getDownloadUser(),queryCondtion);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // This is reached only after tryLock succeeded, because the whole try sits inside
                // if (isLock).
                rLock.unlock();

            }
        }
    }
    /**
     * Scans every AuthSource value and the last one whose code equals platformCode wins; no match,
     * including a null platformCode, leaves authSource null on the stored user.
     */
    private void holderUser(String platformCode,String downloadUser){
        UserInfo userInfo = new UserInfo();
        userInfo.setId(downloadUser);
        AuthSource authSource = null;
        for (AuthSource value:AuthSource.values()){
            if(value.getCode().equals(platformCode)){
                authSource = value;
            }
        }
        userInfo.setAuthSource(authSource);
        RequestUserContext.set(userInfo);
    }

    private void sendSuccessMail(String emailAddress, String userName, String url,Map queryCondition) {
        emailService.sendSimpleMail(emailAddress, "文件下载通知", getSuccessContent(userName, url,queryCondition));
    }

    /**
     * Builds an HTML body: a greeting, then one escaped "key:\tvalue" line per map entry in
     * key-iteration order, or 无 for a null or empty map, then the link and the four-hour notice.
     */
    private String getSuccessContent(String userName, String url,Map queryCondition) {
        StringBuffer conditions = new StringBuffer();
        conditions.append("您好，" + escapeHtml(userName)).append("<br/>");
        conditions.append("商业自助下载已完成，查询条件为：<br/>");
        if(CollectionUtils.isEmpty(queryCondition)){
            conditions.append("无");
        }else{
            String coumnSplit=":\t";
            Iterator it=queryCondition.keySet().iterator();
            while (it.hasNext()){
                Object key =it.next();
                conditions.append(escapeHtml(key)).append(coumnSplit).append(escapeHtml(queryCondition.get(key)));
                conditions.append("<br/>");
            }
        }
        conditions.append("<br/>");
        conditions.append("下载请点击<a href="+url+">"+url+"</a>，请在4个小时之内完成下载！<br/>如无法下载,也可复制此链接粘贴到浏览器进行访问");
        return conditions.toString();

    }

    private void sendFailMail(String emailAddress, String userName,Map queryCondition) {
        emailService.sendSimpleMail(emailAddress, "文件下载通知", getFailContent(userName,queryCondition));
    }

    private String getFailContent(String userName,Map queryCondition) {
        return "您好，" + escapeHtml(userName) + "<br/>您请求的异步下载未成功,请稍后重试!";
    }

    /**
     * String.valueOf turns null into "null"; the five HTML-significant characters are escaped,
     * e.g. a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
