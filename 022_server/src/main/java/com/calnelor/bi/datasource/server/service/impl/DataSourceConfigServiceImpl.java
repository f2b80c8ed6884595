/*
 * Spring service that turns save and test parameters into DAO calls on instance rows and attribute
 * rows, which are joined by instance id. Add, update and delete run each pair of writes in one
 * transaction, so a runtime failure in the second write undoes the first. Owner fields come from
 * the current request's user context, so add and update need a request with a user set. Testing
 * builds a live data source for the type, merges any required JDBC attributes, runs the test and
 * then destroys it.
 */
package com.calnelor.bi.datasource.server.service.impl;

import com.calnelor.bi.commons.integration.user.beans.UserInfo;
import com.calnelor.bi.commons.integration.user.utils.RequestUserContext;
import com.calnelor.bi.commons.webcore.bean.SelectorBean;
import com.calnelor.bi.datasource.server.dao.DataSourceConfigDao;
import com.calnelor.bi.datasource.server.datasource.BaseDataSource;
import com.calnelor.bi.datasource.server.datasource.DataSourceType;
import com.calnelor.bi.datasource.server.dto.AttributeDto;
import com.calnelor.bi.datasource.server.dto.DataSourceDetailDto;
import com.calnelor.bi.datasource.server.dto.DataSourceInstanceDto;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceSaveParam;
import com.calnelor.bi.datasource.server.param.datasources.DataSourceTestParam;
import com.calnelor.bi.datasource.server.service.DataSourceConfigService;
import com.calnelor.bi.datasource.server.service.DataSourceTypesService;
import com.calnelor.bi.datasource.server.util.UUIDUtil;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceDetailVo;
import com.calnelor.bi.datasource.server.vo.datasources.DataSourceListVo;
import com.calnelor.bi.datasource.server.vo.types.DataSourceJdbcDetailAttrVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataSourceConfigServiceImpl implements DataSourceConfigService {

    private static final Logger log= LoggerFactory.getLogger(DataSourceConfigServiceImpl.class);

    @Autowired
    DataSourceConfigDao dataSourceConfigDao;

    @Autowired
    DataSourceTypesService dataSourceTypesService;

    @Override
    public List<DataSourceListVo> findInstances(String instanceName) {
        // Builds a contains pattern: input sales becomes %sales%. Null or empty input passes null
        // instead.
        String instanceNameLikeWords = StringUtils.isNotEmpty(instanceName)? "%"+instanceName+"%" : null;
        return dataSourceConfigDao.findInstances(instanceNameLikeWords);
    }


    @Override
    public List<SelectorBean> findAvailableInstances() {
        return dataSourceConfigDao.findAvailableInstances();
    }


    @Override
    public DataSourceDetailVo findInstanceById(String id) {
        DataSourceDetailVo dataSourceDetailVo=new DataSourceDetailVo();
        // The id must exist. A null result here makes the next line throw NullPointerException.
        DataSourceDetailDto dataSourceDetailDto=dataSourceConfigDao.getInstanceById(id);
        dataSourceDetailVo.setId(dataSourceDetailDto.getId());
        dataSourceDetailVo.setName(dataSourceDetailDto.getName());
        dataSourceDetailVo.setType(dataSourceDetailDto.getType());
        dataSourceDetailVo.setJdbcType(dataSourceDetailDto.getJdbcType());
        dataSourceDetailVo.setAvailable(dataSourceDetailDto.getAvailable());
        dataSourceDetailVo.setJdbcTypeName(dataSourceDetailDto.getJdbcTypeName());
        // Flattens the attribute list into a map. Entries with a null key are dropped, and a
        // repeated key keeps the value that comes last.
        Map<String,String> attributes=new HashMap<>();
        for(DataSourceJdbcDetailAttrVo attributeVo:dataSourceDetailDto.getAttributes()){
            String key=attributeVo.getKey();
            if(key!=null) attributes.put(key,attributeVo.getValue());
        }
        dataSourceDetailVo.setAttributes(attributes);
        return dataSourceDetailVo;
    }

    @Override
    @Transactional
    public boolean deleteInstance(String instanceId) {

        // Both deletes share one transaction. The method returns true whether or not any rows
        // matched.
        dataSourceConfigDao.deleteInstance(instanceId);
        dataSourceConfigDao.deleteAttributes(instanceId);
        return true;
    }


    @Override
    @Transactional
    public String addInstance(DataSourceSaveParam dataSourceSaveParam) {
        DataSourceInstanceDto dataSourceInstanceDto = new DataSourceInstanceDto();
        // This one id is both the instance's key and the instanceId on every attribute row below.
        String uuid=UUIDUtil.gen();
        dataSourceInstanceDto.setId(uuid);
        dataSourceInstanceDto.setName(dataSourceSaveParam.getName());
        dataSourceInstanceDto.setType(dataSourceSaveParam.getType().name());
        dataSourceInstanceDto.setAvailable(dataSourceSaveParam.isAvailable());
        dataSourceInstanceDto.setJdbcType(dataSourceSaveParam.getJdbcType());
        // Creator is the user id, platform is the name of the user's auth source enum, and tenant
        // is the tenant id.
        UserInfo userInfo = RequestUserContext.get();
        dataSourceInstanceDto.setCreator(userInfo.getId());
        dataSourceInstanceDto.setBelongPlatform(userInfo.getAuthSource().name());
        dataSourceInstanceDto.setBelongTenant(userInfo.getTenantId());
        try {
            dataSourceConfigDao.addInstance(dataSourceInstanceDto);
        } catch (DuplicateKeyException e) {
            log.error("数据源实例名称已存在！");
            return null;
        }
        Map<String,String> attributes=dataSourceSaveParam.getAttributes();
        // An empty map returns early, so addAttributes never gets an empty list here. A null map
        // would throw instead.
        if (attributes.size() == 0) return uuid;

        List<AttributeDto> attributeDtos=new ArrayList<>();
        for(Map.Entry<String,String> entry:attributes.entrySet()){
            AttributeDto attributeDto=new AttributeDto();
            // Each attribute row gets its own generated id, separate from the instance id.
            attributeDto.setId(UUIDUtil.gen());
            attributeDto.setInstanceId(uuid);
            attributeDto.setKey(entry.getKey());
            attributeDto.setValue(entry.getValue());
            attributeDtos.add(attributeDto);
        }
        // All attributes go in one batch call.
        dataSourceConfigDao.addAttributes(attributeDtos);
        return uuid;
    }


    @Override
    @Transactional
    public void testInstance(DataSourceTestParam dataSourceTestParam)throws Exception {
        DataSourceType dataSourceType = dataSourceTestParam.getType();
        // A fresh data source object is created for each test. The finally block below releases
        // it.
        BaseDataSource dataSource = dataSourceType.getInstance();
        Map<String,String> attributes=dataSourceTestParam.getAttributes();
        if(DataSourceType.JDBC.equals(dataSourceType)){//对于jdbc数据源，实例属性中不包含类型中的必要属性，需要查询类型必要属性并增加到属性中
            // putAll overwrites caller-supplied keys of the same name, so the type's required
            // values win. This also changes the map held by the parameter object.
            Map<String,String> jdbcMustAttributes=dataSourceTypesService.findJdbcMustAttributes(dataSourceTestParam.getJdbcType());
            attributes.putAll(jdbcMustAttributes);
        }
        // destroy also runs when test throws. A thrown test failure propagates to the caller.
        try {
            // The String map is passed through a raw cast.
            dataSource.test((Map) attributes);
        } finally {
            dataSource.destroy();
        }
    }

    @Override
    @Transactional
    public boolean updateInstance(String instanceId, DataSourceSaveParam dataSourceSaveParam) {

        // Every column is rebuilt from the parameter, so creator, platform and tenant are reset to
        // the user making the update.
        DataSourceInstanceDto dataSourceInstanceDto = new DataSourceInstanceDto();
        dataSourceInstanceDto.setId(instanceId);
        dataSourceInstanceDto.setName(dataSourceSaveParam.getName());
        dataSourceInstanceDto.setType(dataSourceSaveParam.getType().name());
        dataSourceInstanceDto.setAvailable(dataSourceSaveParam.isAvailable());
        dataSourceInstanceDto.setJdbcType(dataSourceSaveParam.getJdbcType());
        UserInfo userInfo = RequestUserContext.get();
        dataSourceInstanceDto.setCreator(userInfo.getId());
        dataSourceInstanceDto.setBelongPlatform(userInfo.getAuthSource().name());
        dataSourceInstanceDto.setBelongTenant(userInfo.getTenantId());

        dataSourceConfigDao.updateInstance(dataSourceInstanceDto);

        // Attributes are replaced wholesale, so every surviving key gets a new row id on each
        // update.
        Map<String,String> attributes=dataSourceSaveParam.getAttributes();
        List<AttributeDto> attributeDtos=new ArrayList<>();
        for(Map.Entry<String,String> entry:attributes.entrySet()){
            AttributeDto attributeDto=new AttributeDto();
            attributeDto.setId(UUIDUtil.gen());
            attributeDto.setInstanceId(instanceId);
            attributeDto.setKey(entry.getKey());
            attributeDto.setValue(entry.getValue());
            attributeDtos.add(attributeDto);
        }

        // Delete must come before add, or old and new rows for the same instance would coexist. An
        // empty map still reaches addAttributes as an empty list.
        dataSourceConfigDao.deleteAttributes(instanceId);
        dataSourceConfigDao.addAttributes(attributeDtos);

        // True is returned regardless of how many rows the update touched.
        return true;
    }

    @Override
    public String findJdbcDbType(String id) {
        // Plain pass-through. An unknown id yields whatever the DAO returns for no match.
        return dataSourceConfigDao.findJdbcDbTypeById(id);
    }
}
