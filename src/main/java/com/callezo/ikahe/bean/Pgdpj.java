package com.callezo.ikahe.bean;

/**
 * Links one accessory (pjId) to one repair order (pgdId).
 */
public class Pgdpj {

	// 主键
	public Integer id;
	// 配件id
	public Integer pjId;
	// 派工单id
	public Integer pgdId;

}
