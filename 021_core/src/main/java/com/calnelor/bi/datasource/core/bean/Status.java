/*
 * Task states, each with a fixed integer code, PENDING 0 to FAILURE 4, read via getValue.
 */
package com.calnelor.bi.datasource.core.bean;

/**
 * 
 * @description:返回状态
 */
public enum Status {

	PENDING(0), STARTED(1), RETRY(2), SUCCESS(3), FAILURE(4) ;

	//定义私有变量
	private int value ;


	//构造函数，枚举类型只能为私有
	Status(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
