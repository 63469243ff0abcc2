package com.callezo.ikahe.util;

/**
 * @ClassName: ByteUtil 
 * @Description: byte工具类
 *
 */
public class ByteUtil {

	/**
	 * @Method: FourteenCommand 
	 * @Description: 获取十四位数据模板
	 * @return 返回byte数据模板
	 */
	public static byte[] FourteenCommand(){
		//十四位数据模板
		byte[] b = new byte[14];
		// Byte 0 is the fixed start byte and byte 1 holds the total frame length, here 0x0e = 14.
		// All other bytes start at zero.
		b[0] = 0x3a;
		b[1] = 0x0e;
		return b;
	}
	/**
	 * @Method: NineCommand 
	 * @Description: 获取九位数据模板
	 * @return 返回byte数据模板
	 */
	public static byte[] NineCommand(){
		//九位数据模板
		byte[] b = new byte[9];
		// As in every template, byte 1 equals the array length: 0x09 = 9.
		b[0] = 0x3a;
		b[1] = 0x09;
		return b;
	}
	/**
	 * @Method: EightCommand 
	 * @Description: 获取八位数据模板
	 * @return 返回byte数据模板
	 */
	public static byte[] EightCommand(){
		//八位数据模板
		byte[] b = new byte[8];
		b[0] = 0x3a;
		b[1] = 0x08;
		return b;
	}
	/**
	 * @Method: SevenCommand 
	 * @Description: 获取七位数据模板
	 * @return 返回byte数据模板
	 */
	public static byte[] SevenCommand(){
		//七位数据模板
		byte[] b = new byte[7];
		b[0] = 0x3a;
		b[1] = 0x07;
		return b;
	}
	/**
	 * @Method: SixCommand 
	 * @Description: 获取六位数据模板
	 * @return 返回byte数据模板
	 */
	public static byte[] SixCommand(){
		byte[] b = new byte[6];
		b[0] = 0x3a;
		b[1] = 0x06;
		return b;
	}
	/**
	 * @Method: SixteenCheck 
	 * @Description: 进行十六位校验
	 * @param b 传入的字节数组
	 * @return 返回有校验码的字节数组
	 */
	public static byte[] SixteenCheck(byte[] b){
		//对16位进行校验
		int Sixteen = 0;
		//得到十六位检验码
		for(int i=0; i<(b.length-2); i++){
			// & 0xFF reads each byte as 0..255, so 0xF0 adds 240, not -16. The last two bytes are
			// skipped because they receive the checksum.
			int temp = b[i] & 0xFF;
			Sixteen += temp;
		}
		//十六位转十六进制字符串
		String CheckStr = Integer.toHexString(Sixteen);
		// Example: a sum of 0x1ab gives "1ab", padded to "01ab", so the checksum bytes become 0x01
		// and 0xab.
		for (int i=0; i<5-CheckStr.length(); i++) {
			CheckStr = "0"+CheckStr;
		}
		//十六进制int值
		int hex1 = Integer.valueOf(CheckStr.substring(0, 2), 16);
		int hex2 = Integer.valueOf(CheckStr.substring(2, 4), 16);
		//将两个16进制数加入到字节数组中
		b[b.length-2] = (byte) hex1;
		b[b.length-1] = (byte) hex2;
		
		// The passed array is changed in place and returned. It needs at least two bytes, or the
		// writes above throw.
		return b;
	}
	/**
	 * @Method: getBinaryStrFromByte 
	 * @Description: 将字节转换为二进制
	 * @param b 字节
	 * @return 二进制字符串
	 */
    public static String getBinaryStrFromByte(byte b) {
        String result ="";
        byte a = b;

        // Each pass clears the low bit by shifting right then left. If nothing changed, that bit
        // was 0. Bits are prepended, so 0x05 gives "00000101".
        for (int i = 0; i < 8; i++) {
            byte c=a;
            a= (byte)(a>>1);//每移一位如同将10进制数除以2并去掉余数。

            a =(byte)(a<<1);

            if(a==c){
                result ="0"+result;
            }
            else{
                result ="1"+result;
            }
            a = (byte)(a>>1);
        }
        if(result.length()<8){
            int num = 8-result.length();
            for (int i=0;i<num;i++){
                result="0"+result;
            }
            return result;
        }else {
            return result;
        }
    }
    
    /**
	 * @Method: getCommandType 
	 * @Description: 返回命令说明
	 * @param b 命令类型字节
	 * @return 命令注释
	 */
	public static String getCommandType(byte b){
		String s = "";
		// Any other byte returns an empty string.
		switch (b) {
			case Constant.CONTROL_COMMAND:
				s = "控制命令";
				break;
			case Constant.SETTING_COMMAND:
				s = "设置命令";
				break;
			case Constant.QUERY_COMMAND:
				s = "查询命令";
				break;
			case Constant.FEEDBACK_INFO:
				s = "反馈信息";
				break;
			case Constant.ERROR_INFO:
				s = "错误信息";
				break;
	
			default:
				break;
		}
		return s;
	}
	/**
	 * @Method: getState 
	 * @Description: 返回状态信息
	 * @param b 状态字节
	 * @return 状态
	 */
	public static String getState(byte b){
		String s = "";
		// Unknown state bytes return an empty string.
		switch (b) {
			case 1:
				s = "限制响应";
				break;
			case 2:
				s = "校验错误";
				break;
			case 3:
				s = "查询数据";
				break;

			default:
				break;
		}
		return s;
	}
}
