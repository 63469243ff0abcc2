package com.callezo.ikahe.bean;

/**
 * A repair order. FixListAdapter labels only zt 0 and 1, and all dates are kept as strings.
 */
public class Pgd {

	//主键
	public Integer id;
	//用户id
	public Integer userId;
	//报修点名称
	public String username;
	//报修点所属网点
	public String wxynaame;
	//维修员ID
	public Integer wxyId;
	//厂家条码
	public String zjtb;
	//手工代码
	public String manual;
	//配件不详时显示
	public String pjbxsx;
	//服务点电话
	public String pgdh;
	//详细故障描述
	public String miaos;
	//创建时间
	public String creatDate;
	//状态 0，等待接单；1，等待维修；2，已寄回
	public Integer zt;
	//审核状态 0，等待确认；1，通过；2，不通过
	public Integer shzt;
	//维修种类 0，返修；1，超保
	public Integer zjzb;
	//维修状态：未维修，正在维修，等待报价，已报价
	public String wxzt;
	//故障现象
	public String mode;

}
