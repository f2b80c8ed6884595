package com.calnelor.bi.commons.resourcecode.service;

/**
 * All methods return void, so a duplicate code found by validation can only surface as an
 * exception.
 */
public interface ResourceCodeService {

	/**
	 * 录入数据
	 * @param code 编号
	 * @param name 名称
	 */
	public void insertResourceCode(String code, String name);

	/**
	 * 移除数据
	 * @param code 编号
	 */
	public void deleteResourceCode(String code);

	/**
	 * 校验编号唯一
	 * @param code 编号
	 */
	public void validateResourceCodeUnique(String code);

	/**
	 * 更新
	 * @param key
	 * @param name
	 * @param value
	 */
	public void saveResourceCode(String key, String name, String value);

}
