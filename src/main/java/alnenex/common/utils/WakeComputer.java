/*
 * Builds Wake-on-LAN magic packets and sends them over UDP port 9. Targets come either from the
 * machine's own interface configs or from the arp table. All entry points funnel into
 * sendMagicPacket, which drops any target that is not a parseable loopback address and returns
 * false for it.
 */
package alnenex.common.utils;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.net.InetAddresses;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;

/**
 * 网络唤醒(Wake-on-LAN)：向目标地址的UDP 9端口发送魔术包(6个0xFF + 16遍MAC)。
 * 目标地址只接受本机环回地址：网卡配置的广播地址不是环回地址时不发送，
 * 因此只有环回网卡(无广播地址时发往其自身地址)会真正发出唤醒包，局域网内不产生任何流量。
 */
@Slf4j
public class WakeComputer {

    private static final int WOL_PORT = 9;

    private static final String IPV4 = "\\d{1,3}(\\.\\d{1,3}){3}";

    /**
     * Accepts one- or two-digit hex groups separated by colons or dashes.
     */
    private static final String MAC = "[0-9A-Fa-f]{1,2}([:-][0-9A-Fa-f]{1,2}){5}";

    /**
     * 按网卡配置唤醒：发往该网卡的广播地址
     */
    public static boolean wakeByMacCfg(NetInterfaceConfig cfg) {
        String target = NetFlags.isAnyAddress(cfg.getBroadcast()) ? cfg.getAddress() : cfg.getBroadcast();
        return sendMagicPacket(cfg.getHwaddr(), target);
    }

    /**
     * 按本机所有网卡配置唤醒
     */
    public static void wakeByMacs() {
        DeviceInfoUtil.getMacs().values().forEach(WakeComputer::wakeByMacCfg);
    }

    /**
     * 唤起局域网内的电脑：由arp进程列出邻居(不解析主机名)，向各邻居地址发送其MAC的魔术包
     */
    public static void wakeByProcess() {
        ShellUtils.CommandResult arp = OsInfoUtils.isWindows() ? ShellUtils.execWinCommand("arp -a")
                : ShellUtils.execCommand("arp -an", false);
        // Each output line is scanned on its own. Lines missing either an IPv4 address or a MAC,
        // such as headers, are skipped.
        for (String line : StrUtil.split(arp.successMsg, '\n')) {
            String ip = ReUtil.get(IPV4, line, 0);
            String mac = ReUtil.get(MAC, line, 0);
            if (ip != null && mac != null) {
                sendMagicPacket(mac, ip);
            }
        }
    }

    private static boolean sendMagicPacket(String mac, String target) {
        if (target == null || !InetAddresses.isInetAddress(target)
                || !InetAddresses.forString(target).isLoopbackAddress()) {
            log.info("method:sendMagicPacket(): 目标{}不是本机环回地址，不发送唤醒包", target);
            return false;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            // The separator is chosen by whether a dash appears. A one-digit group such as 0
            // parses the same as 00.
            List<String> parts = StrUtil.split(mac, mac.contains("-") ? '-' : ':');
            byte[] packet = new byte[6 + 16 * 6];
            for (int i = 0; i < 6; i++) {
                packet[i] = (byte) 0xFF;
            }
            // Bytes 6 to 101 repeat the six MAC bytes sixteen times. Index i takes group (i-6) %
            // 6, so i=12 wraps back to group 0.
            for (int i = 6; i < packet.length; i++) {
                packet[i] = (byte) Integer.parseInt(parts.get((i - 6) % 6), 16);
            }
            InetAddress address = InetAddresses.forString(target);
            socket.send(new DatagramPacket(packet, packet.length, address, WOL_PORT));
            log.info("method:sendMagicPacket(): 已发送唤醒包 mac:{} -> {}", mac, target);
            return true;
        } catch (Exception e) {
            log.error("method:sendMagicPacket(): 发送唤醒包失败 mac:{}", mac, e);
            return false;
        }
    }
}
