package com.callezo.ikahe.bean;

/**
 * A manual entry. Its id is the value ManualAdapter stores in Variable.manualList.
 */
public class Manual {

	// 主键
	public Integer id;
	// 手工代码
	public String code;
	// 手工名称
	public String name;
	// 故障现象代码
	public String faultDescription;
	// 现象描述
	public String project;
	// 创建时间
	public String createdate;
	// 状态
	public String status;

}
