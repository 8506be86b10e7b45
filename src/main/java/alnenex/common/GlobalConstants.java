/*
 * Holds application-wide values: config and backup file names, disk-space thresholds, buffer size,
 * image widths and size limits for HEIC conversion, and protocol and timing values. The final
 * fields are fixed. Many others are public static and non-final, such as isSyncTime, upnpPort,
 * verifySuccess and MAX_DEVICE_USER_SERVER, so any class can reassign them at runtime and every
 * reader sees the same process-wide value.
 */
package alnenex.common;

/**
 * 常量类
 * @ClassName: GlobalConstants
 */
public class GlobalConstants {
	/**
	 * 配置文件名称
	 */
	public final static String CONFIG_FILE_NAME = "alnenex.cfg";
	public final static String CONFIG_BAK_FILE_NAME = "alnenex_bak.cfg";
	//缓存名称前缀
	public final static String APPNAME = "alnenex_device";
	/**
	 * 设备ID的支持下挂ID表
	 */
	public final static String INSTALL_FILE_NAME = "install.ini";
	
	public final static String CONFIG_FILE_USER = "userinfo.cfg";
	
	/**
	 * 机具编码
	 */
	public final static int ATO_CODE = 1000016;
	/**
	 * APPCODE and APPVERSION are compile-time constants, so classes that read them copy the value
	 * when compiled and must be recompiled to see a change.
	 */
	public final static int APPCODE = 100108;
	public final static String APPVERSION = "1.0.8";
	
	/**
	 * 配置文件目录
	 */
	public final static String CONFIG_FILE_DIR = "config";
	
	/**
	 * 当前设备备份信息文件名
	 */
	public final static String BACKUP_DEVICE_INFO_FILE = "deviceInfo.properties";
	/**
	 * 本地设备ID前缀
	 */
	public final static String LOCAL_DEVICEID_PRX = "gl_";
	
	/**
	 * 设备分享图片名称
	 */
	public final static String DEVICE_SHARE_IMG_NAME = "deviceShare.jpg";

    /**
     * 设备付款码图片名称
     */
    public final static String DEVICE_PAY_IMG_NAME = "pay.jpg";
    
    /**
	 * 最低可用空间10M
	 */
	public final static long LIMIT_AVAILABLE_SPACE_10MB = 10*1024*1024L;
	
	/**
	 * 最低可移动空间1G
	 */
	public final static long LIMIT_MOVE_AVAILABLE_SPACE_1GB = 1024*1024*1024L;
	
	/**
	 * 最低有效作用时间戳
	 */
	public final static long MIN_FORMAL_TIMESTAMP = 1000000000000L;
    
    /**
	 * 文件读写缓存区长度
	 */
	public final static int FILE_BUFFER_LENGTH = 8192;
	
	public final static String SPLIT_SYMBOL = ",";
	
	public final static String THUMB_PIC_SUF = ".jpg";

	//公共目录缩略图前缀
	public final static String PUB_THUMB_PIC_PRE = "pub_";
	
	public final static int CONTACT_MAX_COUNT = 30;
	
	/**
	 * Not final, so it can be changed at runtime; 1*60*1000 gives 60000 milliseconds.
	 */
	public static int MOVE_FILE_CONNECT_WAIT_TIME = 1*60*1000;//1分钟
	
	public final static String OPERATE_CODE = "operate_code";
	
	public final static String SSID = "有线";

	/**
	 * 是否为时间校准
	 */
	public static boolean isSyncTime = false;
	/**
	 * 是否为upd服务开启
	 */
	public static boolean isUdpService = false;
	
	/**
	 * 是否为mq展示启用
	 */
	public static boolean isRabbitMq = false;
	
	/**
	 * 检测端口是否可用
	 */
	public static boolean isUpnpValid = false;
	
	/**
	 * Boxed so that null can mean no port has been set, which a plain int could not tell apart
	 * from zero.
	 */
	public static Integer upnpPort = null;
	
	/**
	 * 协议版本
	 */
	public static int PROTOCOL = 2;
	
	/**
	 * 时间校准标尺
	 */
	public static long CORRECT_TIME_STAND = 1000000000000L;
	
	/**
	 * upnp外
	 */
	public static long MAX_LEN = 1024L;
	
	/**
	 * Unlike the file-name constants these two are not final, so code comparing database types
	 * should use equals, not ==.
	 */
	public static String DB_TYPE_MYSQL = "mysql";
    
	public static String DB_TYPE_SQLITE = "sqlite";
	
	public static boolean isSignalStart = false;
	
    /**
     * 科大讯飞APPKEY
     */
    public final static String Appkey = "YOUR_APP_KEY";
    
    /**
     * 科大讯飞APPID
     */
    public final static String AppId = "YOUR_APP_ID";

    /**
     * 验证成功与否(外网登陆)
     */
    public static boolean verifySuccess = false;
    
    /**
     * 设备是否初始化成功
     */
    public static boolean isDeviceInit = false;

    /**
     * heic-->jpg生成中图文件大小限制
     */
    public static long GEN_MEDIUM_PIC_SIZE_500K = 500*1024L;
    /**
     * heic-->jpg生成小图宽限制——生成图片宽不能超过源图，以保证质量
     */
    public static int GEN_SMALL_PIC_WIDTH_200 = 200;
    /**
     * heic-->jpg生成中图宽限制——生成图片宽不能超过源图，以保证质量
     */
    public static int GEN_MEDIUM_PIC_WIDTH_1280 = 1280;
    /**
     * iOS相册heic文件扩展名
     */
    public static String GEN_FILEEXTENSION_IOS_HEIC = "heic";

    /**
     * WEBP文件扩展名
     */
    public static String GEN_FILEEXTENSION_WEBP = "webp";

    /**
     * 默认设置的最大用户数
     */
    public static int MAX_DEFAULT_DEVICE_USER = 5;
    /**
     * 最大用户数限制从服务获取的值
     */
    public static Integer MAX_DEVICE_USER_SERVER = null;

    /**
     * 机具名称（中文）
     */
    public static String APPNAME_CN = "私家云Box";
    /**
     * 机具名称（英文）
     */
    public static String APPNAME_EN = "alnenex_device";

    /**
     * 云体检时间间隔(ms) 三分钟
     */
    public static Integer ACTION_INTERVAL = 60*3*1000;
    /**
     * 执行操作时间，预留给磁盘扫描等操作的时间
     */
    public static Integer ACTION_RESERVED = 1000;
}
