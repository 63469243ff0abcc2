package com.callezo.ikahe.bean;

/**
 * The author type for Post and Comment. isAdmin and status are Integer codes, so they can be null.
 */
public class User {
	 // 主键
    public Integer id;
    // 用户名
    public String username;
    // 密码
    public String password;
    // 创建时间
    public String creatDate;
    // 邮箱
    public String email;
    // 手机号
    public String phone;
    // 头像
    public String head;
    // 状态
    public Integer status;
    // 登录名
    public String loginname;
    // 管理员管理标签
    public Integer isAdmin;
    // 名称（姓名）
    public String name;
    // 所在地
    public String area;
    
}
