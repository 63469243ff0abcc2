package com.callezo.ikahe.bean;

/**
 * An accessory. id is matched against AccessoryAdapter's idList, and name is the check box text.
 */
public class Pj {

	// 主键
	public Integer id;
	// 配件条码
	public String pjdh;
	// 安装网点
	public String bxdw;
	// 配件名称
	public String name;
	// 备注
	public String remarks;
	// 厂家条码
	public String accessoriesCode;
	// 生产日期
	public String manufactureDate;
	// 配件类型
	public String accessoriesType;
	// 质保截至日期
	public String warrantyDeadline;
	// 创建时间
	public String createdate;
	// 用户价
	public String userprice;
	// 经销商价
	public String dealerprice;
	// 审核状态 0，等待确认；1，通过；2，不通过
	public Integer shzt;
	
}
