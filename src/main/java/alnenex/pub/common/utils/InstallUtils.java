/*
 * Registers the program as a systemd service and installs its crontab. The unit file is copied,
 * systemd reloads its units, and the service is enabled. The crontab then runs as a separate
 * command batch, and each batch's output is logged when a result comes back.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import alnenex.common.utils.ShellUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class InstallUtils {
    private static final ch.qos.logback.classic.Logger logger = (Logger) LoggerFactory.getLogger(InstallUtils.class);

    public static void initInstallService(){

        List<String> commands = new ArrayList<>();
        commands.add("cp -f  /opt/alnenex/alnenex_pub.service  /etc/systemd/system/alnenex_pub.service");
        commands.add("systemctl daemon-reload");
        commands.add("systemctl enable alnenex_pub");
        ShellUtils.CommandResult result = ShellUtils.execCommand(commands, false);//不需要 root权限
        if (result != null ) {
            logger.info("succ:" + result.successMsg + "|erre:" + result.errorMsg);
        }

        // The list is reused for the second batch, so it is cleared first; otherwise the systemd
        // commands would run again.
        commands.clear();
        commands.add("crontab  /opt/alnenex/alnenex_pub.crontab");
        result = ShellUtils.execCommand(commands, false);//不需要 root权限
        if (result != null ) {
            logger.info("succ1:" + result.successMsg + "|erre1:" + result.errorMsg);
        }
    }
}
