package com.callezo.ikahe.bean;

/**
 * One accessory change. oldID and newID are barcodes, not Pj ids.
 */
public class UpdatePJ {

	// 修改类型，1:删除;2:更换;3:增加
	public Integer type;
	// 修改配件名称
	public String name;
	// 修改前的配件条码
	public String oldID;
	// 修改后的配件条码
	public String newID;

}
