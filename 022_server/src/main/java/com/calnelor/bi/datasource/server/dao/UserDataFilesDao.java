/*
 * MyBatis mapper for user data files: lists a tenant's files filtered by name, fetches one by id
 * and deletes one by id.
 */
package com.calnelor.bi.datasource.server.dao;

import com.calnelor.bi.datasource.server.vo.userdatafiles.UserDataFileVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserDataFilesDao
{
    public List<UserDataFileVo> findList(@Param("tenantId") String tenantId, @Param("nameLike") String nameLike);

    void deleteById(@Param("id") String id);

    UserDataFileVo findOneById(@Param("id") String id);
}
