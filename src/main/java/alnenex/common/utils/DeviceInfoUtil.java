/*
 * Gathers host details through Sigar, OSHI, the JDK and external commands: local and route
 * addresses, MAC addresses, file-system usage, the gateway, internet reachability and a hardware
 * serial. init() must run first, because si and sigar stay null until then and are shared by all
 * static methods. To find a local IP, getLocalIpAddress first tries getIpByUpnpIp, which matches
 * Sigar route addresses against the prefix of nearIp. It then falls back to getLocalIp4Address,
 * which scans JDK interfaces and may probe with a UDP socket. Most methods log failures and return
 * an empty collection, null or an empty string rather than throwing.
 */
package alnenex.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.sigar.FileInfo;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetRoute;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * @ClassName DeviceInfoUtil
 * @Description: 获取设备信息
 */
public class DeviceInfoUtil {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(DeviceInfoUtil.class);

	/**
	 * Both handles are null until init() runs; earlier calls fail with NullPointerException,
	 * caught by the methods that catch Exception and thrown out of the others.
	 */
	static SystemInfo si;
	private static Sigar sigar;
	
	/**
	 * Must run before any other method here; calling it again replaces both shared handles.
	 */
	public static void init(){
		si = new SystemInfo();
		sigar = new Sigar();
	}
	
	public static FileSystem[] getSigarFileSystemList() {
		FileSystem[] filesys;
		try {
			filesys = sigar.getFileSystemList();
		} catch (SigarException e) {
			logger.error("获取sigar文件系统失败",e);
			// An empty array rather than null, so callers can iterate without a null check.
			filesys = new FileSystem[0];
		}
        return filesys;
	}
	
	public static FileInfo getDiskFileInfo(String path) {
		// Stays null when Sigar fails, so callers must check the result for null.
		FileInfo file = null;
        try {
			file = sigar.getFileInfo(path);
		} catch (SigarException e) {
			logger.error("获取sigar文件信息失败",e);
		}
		return file;
	}
	public static FileSystemUsage getFileSystemUsage(String dir) {
		FileSystemUsage usage = null;
	    try {
			usage = sigar.getFileSystemUsage(dir);
		} catch (SigarException e) {
			// Returns null on failure, and only the message is logged.
			logger.error("SigarException: 获取磁盘信息失败");
		}
		return usage;
	}
	
	
	/**
	 * @Description: 获取本机ip地址列表
	 * @Return: Set<String>
	 */
	public static Set<String> getIps(){
		// Collects the address of each route's interface. Duplicates merge in the set, and any failure
		// returns whatever was gathered so far.
		Set<String> ipSets = new HashSet<>();
		try {
			NetRoute[] routes = sigar.getNetRouteList();
			if (routes != null) {
				for (NetRoute route : routes) {
					ipSets.add(sigar.getNetInterfaceConfig(route.getIfname()).getAddress());
				}
			}
		} catch(Exception e) {
			logger.error("sigar获取ip地址列表失败");
		}
		return ipSets;

	}  
	
	
	
	/**
	 * @Description: 获取mac地址
	 * @Return: String
	 */
	public static String getMac(String ip) {
		try {
			// Scans the MAC-keyed map, comparing each interface address with ip; a null ip never
			// matches, so the result is then null.
			Map<String, NetInterfaceConfig> macs = getMacs();
			for (String mac : macs.keySet()) {
				NetInterfaceConfig cfg = macs.get(mac);
				if (ip != null && ip.equals(cfg.getAddress())){
					// Returns the hardware address as Sigar reports it, not the lower-cased key it
					// was stored under.
					return cfg.getHwaddr();
				}
			}
		} catch(Exception e) {
			logger.error("sigar获取mac失败");
		}
		return null;
		
	}
	
	/**
	 * @Description: 获取ip对应的网卡配置
	 * @Return: NetInterfaceConfig
	 */
	public static NetInterfaceConfig getMacConfig(String ip) {
		logger.info("ip配置信息"+ip);
		try {
			// The map is keyed by address, so a direct lookup replaces the scan getMac does; an
			// unknown ip yields null.
			Map<String, NetInterfaceConfig> macs = getMacsKeyIp();
			return macs.get(ip);
		} catch(Exception e) {
			logger.error("sigar获取mac失败");
		}
		return null;
		
	}
	
	
	/**
	 * @Description: 获取mac地址列表
	 * @Return: Map<String, NetInterfaceConfig>
	 */
	public static Map<String, NetInterfaceConfig> getMacs(){
		Map<String, NetInterfaceConfig> macs = new HashMap<>();
        try {  
            String[] ifaces = sigar.getNetInterfaceList();  
            for (int i = 0; i < ifaces.length; i++) {  
                NetInterfaceConfig cfg = sigar.getNetInterfaceConfig(ifaces[i]);  
                if ("127.0.0.1".equals(cfg.getAddress()) || "00:00:00:00:00:00".equals(cfg.getHwaddr())) {  
                    // 跳过本地回环地址及空mac地址
                    continue;  
                }  
                // Lower-casing the key merges one MAC reported in different cases; a later
                // interface with the same MAC replaces the earlier one.
                macs.put(cfg.getHwaddr().toLowerCase(), cfg);  
            }  
        } catch(Exception e) {  
        	logger.error("sigar获取mac失败");
        }  
        return macs;
	}  
	
	/**
	 * @Description: 获取以ip为键的网卡配置列表
	 * @Return: Map<String, NetInterfaceConfig>
	 */
	public static Map<String, NetInterfaceConfig> getMacsKeyIp(){
		Map<String, NetInterfaceConfig> macs = new HashMap<>();
        try {  
            String[] ifaces = sigar.getNetInterfaceList();  
            for (int i = 0; i < ifaces.length; i++) {  
                NetInterfaceConfig cfg = sigar.getNetInterfaceConfig(ifaces[i]);  
                if ("127.0.0.1".equals(cfg.getAddress()) || "00:00:00:00:00:00".equals(cfg.getHwaddr())) {  
                    // 跳过本地回环地址及空mac地址
                    continue;  
                }  
                // Interfaces sharing an address collapse to the last one read.
                macs.put(cfg.getAddress(), cfg);
            }  
        } catch(Exception e) {  
        	logger.error("sigar获取mac失败");
        }  
        return macs;
	}  

	/**
	 * @Description: 使用OSHI获取mac地址列表
	 */
	public static Set<String> getNetworkMac(){
		Set<String> macs = Sets.newHashSet();
		try{
			HardwareAbstractionLayer hal = si.getHardware();
			// false excludes local interfaces; the filter below then keeps those with a connector
			// present and a MAC not in OSHI's list of known virtual-machine addresses.
			List<NetworkIF> networkIFs = hal.getNetworkIFs(false);
			for (NetworkIF net : networkIFs) {
				//只获取有连接端口且不是已知虚拟地址
				if (net.isConnectorPresent() && (!net.isKnownVmMacAddr())){
					macs.add(net.getMacaddr());
				}
			}
		}catch (Exception e){
			logger.error("method:getNetworkMac():获取网卡mac地址错误 {}", e);
		}
		logger.info("method:getNetworkMac():网卡mac地址为 {}", macs);
		return macs;
	}
	
	/**
	 * @Description: 通过upnpip获取ip
	 * @Return: String
	 */
	public static String getIpByUpnpIp(String nearIp){
		if (StrUtil.isNotBlank(nearIp)) {
			Set<String> ips = getIps();
			String prefixIp = nearIp.substring(0,nearIp.lastIndexOf("."));
			if (!ips.isEmpty()) {
				for(String address : ips){
					if (address.startsWith(prefixIp) && !(address.endsWith(".0")) && !(address.endsWith(".1"))) {
						return address;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取本机Mac地址方法二
	 * 
	 * @return Mac地址
	 */
	public static String getLocalMacAddress(String localip) {
		StringBuffer strMac = new StringBuffer();
		try {
			// Runs ifconfig and keeps the first six-part colon pattern on each output line, each
			// followed by a comma; two interfaces give e.g. aa:bb:cc:dd:ee:01,aa:bb:cc:dd:ee:02,
			// and no match gives an empty string.
			Process p = new ProcessBuilder("ifconfig").start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				logger.info("method:getLocalMacAddress():网卡mac地址为 {}", line);
				// \w matches any letter, digit or underscore, so any six colon-separated word
				// tokens match, not only hexadecimal MACs.
				Pattern pat = Pattern.compile("\\b\\w+:\\w+:\\w+:\\w+:\\w+:\\w+\\b");
				Matcher mat = pat.matcher(line);
				if (mat.find()) {
					strMac.append(mat.group(0)).append(",");
				}
			}
			br.close();
		} catch (IOException localIOException) {
			logger.error("异常出错",localIOException);
		}
		return strMac.toString();
	}
	
	/**
	 * 描述：获取本地ip地址
	 * @return String  举例：192.168.0.1 
	 */
	public static String getLocalIpAddress(String nearIp) {
		// The Sigar route lookup runs first; the JDK interface scan and the socket probe run only
		// when it finds nothing.
		String localIP = getIpByUpnpIp(nearIp);
		if (StrUtil.isNotBlank(localIP)) {
			return localIP;
		}
		
		try {
            Optional<Inet4Address> localIp4Address = getLocalIp4Address(nearIp);
            if (!localIp4Address.isPresent()) {
                logger.error("method:getLocalIpAddress(): 获取ip本地地址失败");
                // Empty string, not null, when no address is found.
                return "";
            }
            localIP = localIp4Address.get().getHostAddress();
		} catch (Exception e) {
			logger.error("异常出错",e);
		}
		
		// After an exception this still holds the null or blank value from getIpByUpnpIp.
		return localIP ;
	}
    
    /**
     * 
     * 获取本机jdk版本
     * @return
     */
    public static String getJdkVersion() {
        Properties pop = System.getProperties();
        return pop.getProperty("java.version");
    }
    
    /**
     * 
     * Windows下通过tracert获取网关
     * @return
     */
	public static String getGateway() {
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith("Windows")) {
			try {
				String command = "tracert -d www.baidu.com";
				Process p = Runtime.getRuntime().exec(command);
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = null;
				String[] tmp = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().startsWith("1")) {
						tmp = line.trim().split("\\s+");
						// The startsWith test also admits hops 10 to 19, so the first token must
						// equal exactly 1.
						if (tmp.length > 0 && "1".equals(tmp[0])) {
							return tmp[tmp.length-1];
						}
					}
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		// Non-Windows systems, and output with no first-hop line, return null.
		return null;
	}
	
	
	/**
	 * 
	 * @Title: getNetworkNumber 
	 * @Description: 根据IP地址和掩码长度获取网络号
	 * @param ip
	 * @param masklen
	 * @return String
	 *
	 */
	public static String getNetworkNumber(String ip,short masklen){
		String[] ipStr = ip.split("\\.");
		StringBuffer sb = new StringBuffer();
		sb.append(ipStr[0]);
		for (int i = 1; i < ipStr.length; i++) {
			if (i < masklen/8) {
				sb.append("."+ipStr[i]);
			}else if (i == masklen/8) {
				sb.append("."+(Integer.parseInt(ipStr[i]) & (0xFF << (8 - masklen%8)) & 0xFF));
			}else {
				sb.append(".0");
			}
		}
		return sb.toString();
	}

	/**
	 * 获取设备的文件系统信息
	 */
	public static oshi.software.os.FileSystem getDeviceFsSysInfo(){
		// Requires init(), since si is used without a null check or exception handling.
		return si.getOperatingSystem().getFileSystem();
	}


	/**
	 * 获取设备的硬件信息   sn
	 */
	@java.lang.Deprecated
	public static String getHardwareSN(String ip){
		//基本信息
		HardwareAbstractionLayer hardware = si.getHardware();

		//设备序列号
		ComputerSystem cs = hardware.getComputerSystem();
		String SN = cs.getSerialNumber();

		CentralProcessor processor = hardware.getProcessor();
		String processorID = processor.getProcessorIdentifier().getProcessorID();
        //主板序列号
        String serialNumber = cs.getBaseboard().getSerialNumber();
		
        //mac地址
        String localMacAddress = getLocalMacAddress(ip);

        // If StringUtils.isNullAndEmptyStr flags any of the four parts, a dashless random UUID is
        // used instead, so the result then differs on every call.
        if (StringUtils.isNullAndEmptyStr(SN)
                || StringUtils.isNullAndEmptyStr(processorID)
                || StringUtils.isNullAndEmptyStr(serialNumber)
                || StringUtils.isNullAndEmptyStr(localMacAddress)){
            SN = IdUtil.simpleUUID();
        }else {
            // Order is system serial, baseboard serial, processor ID, then the ifconfig MAC list
            // with its trailing comma.
            SN = SN.concat(serialNumber).concat(processorID).concat(localMacAddress);
        }
        logger.info("method:getHardwareSN(): sn-->{}",SN);
		return SN;
	}
	
	/**
	 * @Title: hasInternet 
	 * @Description: 判断是否连接互联网
	 * @return boolean
	 */
	public static boolean hasInternet(){
		boolean isOpen = false;
	    try {
	    	// Only an exact 200 status counts as connected; any exception, such as a timeout or
	    	// failed lookup, counts as offline.
	    	isOpen = HttpUtil.createGet("https://www.baidu.com").execute().getStatus() == 200;
	    } catch (Exception e) {
	    	isOpen = false;
	    }
	    logger.info("method:hasInternet(): 网络连接状态：{}",isOpen);
	    return isOpen;
	}

	/**
	 * 有效网卡：非回环、已启用且非虚拟
	 */
	private static boolean isValidInterface(NetworkInterface ni) throws SocketException {
		return !ni.isLoopback() && ni.isUp() && !ni.isVirtual();
	}

	private static boolean isValidAddress(InetAddress address) {
		// Only site-local IPv4 addresses pass, i.e. 10/8, 172.16/12 and 192.168/16; public and
		// link-local addresses are excluded.
		return address instanceof Inet4Address && address.isSiteLocalAddress() && !address.isLoopbackAddress();
	}

	/**
	 * 通过网卡获取ip4地址
	 */
	private static List<Inet4Address> getLocalIp4AddressFromNetworkInterface() throws SocketException {
		List<Inet4Address> addresses = new ArrayList<>(1);
		Enumeration e = NetworkInterface.getNetworkInterfaces();
		if (e == null) {
			return addresses;
		}
		while (e.hasMoreElements()) {
			NetworkInterface n = (NetworkInterface) e.nextElement();
			if (!isValidInterface(n)) {
				continue;
			}
			// isVirtual only flags subinterfaces, so names containing Virtual are filtered out
			// here as a separate check.
			if (!n.getDisplayName().contains("Virtual")) {
				Enumeration ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = (InetAddress) ee.nextElement();
					if (isValidAddress(i)) {
						addresses.add((Inet4Address) i);
					}
				}
			}
		}

		return addresses;
	}

	private static Optional<Inet4Address> getIpBySocket() throws SocketException {
	    try (final DatagramSocket socket = new DatagramSocket()) {
	      // Connecting a UDP socket sends no packet; it only makes the OS choose a route, so
	      // getLocalAddress reports the source address it would use.
	      socket.connect(InetAddress.getByName("8.8.8.8"), 10002);

	      if (socket.getLocalAddress() instanceof Inet4Address) {
	        return Optional.of((Inet4Address) socket.getLocalAddress());
	      }
	    } catch (UnknownHostException e) {
	      // Turns the checked exception into an unchecked one, which getLocalIpAddress catches as
	      // Exception.
	      throw new RuntimeException(e);
	    }

	    return Optional.empty();
	}

	private static Optional<Inet4Address> getLocalIp4Address(String nearIp) throws SocketException {
		final List<Inet4Address> ipByNi = getLocalIp4AddressFromNetworkInterface();

		if (StrUtil.isNotBlank(nearIp) && ipByNi != null && ipByNi.size() > 0) {
			String prefixIp = nearIp.substring(0, nearIp.lastIndexOf("."));
			for (Inet4Address address : ipByNi) {
				if (address.getHostAddress() != null && address.getHostAddress().startsWith(prefixIp) ) {
					return Optional.of(address);
				}
			}
		}

		// 假设：一个网卡只有client一个ip -> 那么大多数情况下正确
		if (ipByNi.isEmpty() || (ipByNi.size() > 1)) {
			// The socket probe is consulted only when the scan found zero or several addresses;
			// with exactly one, that one is returned directly.
			final Optional<Inet4Address> ipBySocketOpt = getIpBySocket();
			if (ipBySocketOpt.isPresent()) {
				return ipBySocketOpt;
			}
		}

		if (ipByNi.isEmpty()) {
			return Optional.empty();
		}

		// Falls back to the first scanned address when the probe gives nothing.
		return Optional.of(ipByNi.get(0));
	}
	
	
}
