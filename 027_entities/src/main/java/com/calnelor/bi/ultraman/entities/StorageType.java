package com.calnelor.bi.ultraman.entities;

/**
 * 物理存储类型
 */
public enum StorageType {

    /**
     * Greenplumn
     */
    GREENPLUMN,

}
