package com.callezo.ikahe.util;

/**
 * @ClassName: Constant 
 * @Description: 常量类
 *
 */
public class Constant {
	//智能马桶头
	public static final byte BIDET_HEAD = 0x3b;
	//控制命令
	public static final byte CONTROL_COMMAND = 0x01;
	//设置命令
	public static final byte SETTING_COMMAND = 0x02;
	//查询命令
	public static final byte QUERY_COMMAND = 0x03;
	//反馈信息
	public static final byte FEEDBACK_INFO = 0x04;
	//错误信息
	public static final byte ERROR_INFO = 0x05;
	
	/** Message类型 */
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These what codes must stay distinct. They reuse the numbers of the command bytes above but
     * form a separate set.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names used in Handler messages
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    //服务器地址: the system property ikahe.server points the app at another host
    public static final String SERVER = System.getProperty("ikahe.server", "http://203.0.113.20:8087");
    public static final String BASE_URL = SERVER + "/yh/data/data!";
    /**
     * BASE_URL ends with '!' and these with '/', so each serves as a prefix for an appended path.
     */
    public static final String HEAD_URL = SERVER + "/yh/file/head/";
    public static final String UPLOAD_URL = SERVER + "/yh/file/post/";
}
