/*
 * Starts, stops and checks the local SMB service and prepares its user account and per-disk
 * shares, choosing commands by the detected operating system. Windows uses PowerShell and net
 * commands, macOS uses launchctl and dscl, and Linux uses service, pdbedit, smbpasswd and a
 * generated smb.conf. On Linux the order matters: shareFolder writes smb.conf in the working
 * directory once per disk, then createSmbShareCatalog moves that file into /etc/samba/ and
 * restarts smbd. The static password field is shared state: createSmbShareCatalog may replace it,
 * and it then feeds user creation.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.utils.ConfigurationFile;
import alnenex.common.utils.OsInfoUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.ShellUtils;
import alnenex.pub.modules.device.entity.DeviceFileSysEntity;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * @ClassName Smb3Utils
 * @Description 用于操作SMB服务
 */
public class Smb3Utils {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(Smb3Utils.class);

    // samba用户名和密码从配置文件读取
    public static final String username = ConfigurationFile.readGeneralValue("smbas");
    /**
     * Mutable, unlike username: createSmbShareCatalog overwrites it with a non-blank
     * PropertyHelper.sambaPwd, so later user creation in the same run uses that value.
     */
    private static String password = ConfigurationFile.readGeneralValue("samur");
    /**
     * Prefix of every share name, followed by a disk key, e.g. disk 3 gives share "Samba3";
     * smbStop's deletion and shareFolder's creation both build names this way.
     */
    public static final String storeName = "Samba";

    /**
     * 打开SMB服务
     *
     * @throws Exception
     */
    public static void smbStart() throws Exception {
        if (OsInfoUtils.isWindows10()) {
            String commands[] = new String[]{"powershell.exe", "Set-SmbServerConfiguration -EnableSMB2Protocol $true -Confirm:$false"};
            Process exec = Runtime.getRuntime().exec(commands);
            // Stdout is drained fully before waitFor so the child cannot block on a full output
            // pipe and leave waitFor hanging.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logger.info("method:smbStop(): 关闭samba输出 {}", line);
                }
            }
            // A non-zero PowerShell exit code is turned into an exception, so callers see a failed
            // enable.
            int code = exec.waitFor();
            if (code != 0) {
                throw new Exception("开启samba错误-->code:" + code);
            }
        } else if (OsInfoUtils.isLinux()) {
            //非交互启动
            String commands[] = new String[]{"sudo service smbd start"};
            // On Linux and macOS the command result is discarded, so a failed start raises
            // nothing.
            ShellUtils.execCommand(commands, false, false);
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            String commands[] = new String[]{"sudo -s launchctl load -w /System/Library/LaunchDaemons/com.apple.smbd.plist"};
            ShellUtils.execCommand(commands, false, true);
        }
    }

    /**
     * 关闭SMB服务
     *
     * @throws Exception
     */
    public static void smbStop() throws Exception {
        if (OsInfoUtils.isWindows()) {
            String commands[] = new String[]{"powershell.exe", "Set-SmbServerConfiguration -EnableSMB2Protocol $false -Confirm:$false"};
            Process process = Runtime.getRuntime().exec(commands);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logger.info("method:smbStop(): 关闭samba输出 {}", line);
                }
            }
            int code = process.waitFor();
            if (code != 0) {
                throw new Exception("关闭samba错误-->code:" + code);
            }
            logger.info("Win 10关闭Smb服务");
            // 删除各硬盘的samba共享列表
            Set<DeviceFileSysEntity> fileSysList = DeviceFileSysService.getFileSysList();
            // After SMB2 is disabled, each known disk's share is removed; the exit code of each
            // delete is ignored.
            if (fileSysList.size() > 0) {
                for (DeviceFileSysEntity item : fileSysList) {
                    // Builds the same name shareFolder creates, storeName plus the entry's disk
                    // serial key.
                    String command = "net share " + storeName + item.getDiskSerialKey() + " /delete ";
                    ShellUtils.execWinCommand(command);
                }
            }
        } else if (OsInfoUtils.isMacOSX() || OsInfoUtils.isMacOS()) {
            String command[] = new String[]{"sudo -s launchctl unload -w /System/Library/LaunchDaemons/com.apple.smbd.plist"};
            ShellUtils.CommandResult response = ShellUtils.execCommand(command, false, true);
            logger.info("Mac关闭Smb服务:" + response.successMsg);
        } else if (OsInfoUtils.isLinux()) {
            String[] commands = new String[]{"sudo service smbd stop"};
            // Only successMsg is logged; a failed stop neither throws nor changes control flow.
            ShellUtils.CommandResult response = ShellUtils.execCommand(commands, false, false);
            logger.info("Linux关闭Smb服务" + response.successMsg);
        } else {
            logger.error("无法识别操作系统类型，关闭SMB服务出错");
        }
    }

    /**
     * 判断SMB服务：  1、已开启，2、未开启，3、未安装，4、无法识别操作系统
     * @return 1、已开启，2、未开启  3、未安装  4、无法识别操作系统
     */
    public static int smbCheck() {
        // Codes: 1 enabled, 2 installed but disabled, 3 not installed, 4 unknown OS.
        if (OsInfoUtils.isWindows10()) {
            String[] command = {"powershell.exe ", " Get-SmbServerConfiguration | Select EnableSMB2Protocol  | fl"};
            String commandResult = execCommands(command);
            logger.info("Get-Smb Check Processes:" + parseCommandOutput(commandResult, "EnableSMB2Protocol", "true"));
            // "true" is tested first and "false" second; output matching neither, such as a
            // PowerShell error, is reported as not installed (3).
            if (parseCommandOutput(commandResult, "EnableSMB2Protocol", "true")) {
                logger.info("SMB服务协议正常");
                return 1;
            } else {
                if (parseCommandOutput(commandResult, "EnableSMB2Protocol", "false")) {
                    logger.info("SMB服务协议未开启，请开启");
                    return 2;
                } else {
                    logger.info("SMB服务未安装，请安装");
                    return 3;
                }
            }
        } else if (OsInfoUtils.isMacOSX() || OsInfoUtils.isMacOS()) {
            String command[] = new String[]{"sudo launchctl list | grep com.apple.smbd"};
            ShellUtils.CommandResult response = ShellUtils.execCommand(command, false, true);
            logger.info("Get-Smb Check Processes:" + response.successMsg);
            // The macOS branch can only return 1 or 3: a missing launchctl entry is treated as not
            // installed, never as stopped.
            return response.successMsg.contains("com.apple.smbd") ? 1 : 3;
        } else if (OsInfoUtils.isLinux()) {
            // sed rewrites "not running" (the dot matches any character) to "dead", because the
            // later contains("running") test would otherwise also match a stopped service.
            String[] command = new String[]{"sudo service smbd status | sed s/not.running/dead/"};
            ShellUtils.CommandResult response = ShellUtils.execCommand(command, false, true);
            String successMsg = response.successMsg;
            // "running" is checked before "dead"; output with neither word, as when smbd is
            // missing, falls through to 3.
            if (successMsg.contains("running")) {
                logger.info("Linux: SMB服务已开启");
                return 1;
            } else if (successMsg.contains("dead")) {
                logger.info("Linux: SMB服务未开启");
                return 2;
            } else {
                logger.info("Linux: SMB服务未安装，请安装");
                return 3;
            }
        } else {
            logger.error("无法识别操作系统类型，检查SMB服务出错");
            return 4;
        }
    }

    /**
     * Any output containing "ErrorId" (a PowerShell error record) counts as no match before any
     * line is inspected.
     */
    private static boolean parseCommandOutput(String output, String key, String value) {
        if (output.indexOf("ErrorId") >= 0)
            return false;
        // Each non-blank piece is split on ':' into key and value; key is trimmed, value trimmed
        // and lower-cased, so "EnableSMB2Protocol : True" matches key "EnableSMB2Protocol" with
        // value "true".
        String[] rs = output.split("\r\n");
        for (String r : rs) {
            if (StrUtil.isBlank(r))
                continue;
            String[] temp = r.split(":");
            if (key.equals(temp[0].trim()) && value.equals(temp[1].trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param command 执行的命令
     * @return 返回结果
     */
    public static String execCommands(String[] command) {
        // Collects only stdout, re-adding "\n" after each line since readLine strips terminators;
        // stderr is not read and the exit code is not awaited.
        StringBuilder successMsg = new StringBuilder();
        try {
            Process exec = Runtime.getRuntime().exec(command);
            BufferedReader successResult = new BufferedReader
                    (new InputStreamReader(exec.getInputStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s + "\n");
            }
        } catch (IOException e) {
            // On an IOException the text gathered so far, possibly empty, is returned, so callers
            // cannot tell failure from empty output.
            e.printStackTrace();
        }
        return successMsg.toString();
    }

    /**
     * 创建samba用户 并创建samba用户共享列表
     */
    public static boolean createSmbShareCatalog() {
        // The password is synced both ways: a non-blank stored property wins and replaces the
        // field; otherwise the field's value is written back to the property and the properties
        // file.
        if (OsInfoUtils.isWindows() || OsInfoUtils.isLinux()) {
            if (StrUtil.isNotBlank(PropertyHelper.sambaPwd)) {
                password = PropertyHelper.sambaPwd;
            } else {
                PropertyHelper.sambaPwd = password;
                PropertyHelper.updateProperties("sambaPwd", password);
            }
        }
        if (OsInfoUtils.isWindows()) {
            ShellUtils.CommandResult user = ShellUtils.execWinCommand("net user " + username);
            // "net user <name>" exits non-zero when the account does not exist; only then is it
            // created, and the result reflects the add command alone.
            if (user.result != 0) {
                //未创建samba用户则创建samba用户
                String createsambauserCommand = "net user " + username + " " + password + " /add";
                ShellUtils.CommandResult result = ShellUtils.execWinCommand(createsambauserCommand);
                return result.result == 0;
            }
            return true;
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            //TODO 未创建Mac samba用户
            return true;
        } else if (OsInfoUtils.isLinux()) {
            //未创建samba用户则创建samba用户
            if (ShellUtils.execCommand(new String[]{"sudo pdbedit -u " + shellQuote(username)}, false, false).result != 0) {
                // pdbedit exits non-zero for an unknown Samba user, which triggers account
                // creation with the current password field.
                createSambaUser(username, password);
            }
            // smb.conf文件
            File smb = new File("smb.conf");
            //移动smb.conf
            FileUtil.move(smb, new File("/etc/samba/"), true);
            // 重启samba服务
            String restartSmbCommand = "sudo service smbd restart";
            // The move overwrites any existing smb.conf in /etc/samba/ with the file shareFolder
            // built, and the restart makes smbd load it; afterwards no smb.conf remains in the
            // working directory.
            String[] restartSmbCommands = new String[]{restartSmbCommand};
            // The restart result is ignored and true is returned regardless.
            ShellUtils.execCommand(restartSmbCommands, false, false);
            return true;
        }
        return false;
    }

    /**
     * 为对应硬盘创建samba共享列表并设置samba共享目录
     *
     * @param sharePath 共享目录
     * @param diskKey   硬盘标识
     */
    public static boolean shareFolder(String sharePath, Integer diskKey) {
        // diskKey is concatenated as-is, e.g. 7 gives "Samba7".
        String smabaName = storeName + diskKey;
        if (OsInfoUtils.isWindows()) {
            String querycommand = "net share " + smabaName;
            ShellUtils.CommandResult queryResult = ShellUtils.execWinCommand(querycommand);
            logger.info("查询samba共项目录结果：{}", queryResult.result);
            // Querying a share name exits non-zero when it does not exist; only then is it
            // created, and an existing share returns true unchanged.
            if (queryResult.result != 0) {
                //创建samba共享列表
                String command = "net share " + smabaName + "=\"" + sharePath + "\" /grant:" + username + ",FULL";
                // Grants the configured account full access to the quoted path.
                ShellUtils.CommandResult result = ShellUtils.execWinCommand(command);
                logger.info("创建samba共项目录结果：{}", result.result);
                return result.result == 0;
            }
            return true;
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            return true;
        } else if (OsInfoUtils.isLinux()) {
            // 创建 smb.conf文件
            File smb = new File("smb.conf");
            //写入smb配置；同一次开启中已写入其他硬盘时只追加本硬盘的共享
            String smbContent = setSmbPathOfLinux(smabaName, sharePath);
            // If a file from an earlier disk is still present, only the new share's section is
            // appended, so the fixed sections are not duplicated.
            if (smb.exists()) {
                // lastIndexOf("\n[") finds the final section header, the per-disk share; +1 drops
                // the newline, e.g. only "[Samba4]..." is appended after an added "\n".
                smbContent = FileUtil.readUtf8String(smb) + "\n" + smbContent.substring(smbContent.lastIndexOf("\n[") + 1);
            }
            FileUtil.writeString(smbContent, smb, "UTF-8");
            return true;
        }

        return false;
    }

    /**
     * 创建samba用户
     *
     * @param username 用户名
     * @param password 密码
     */
    public static boolean createSambaUser(String username, String password) {
        // On Windows the result is only logged, so this method returns true even when net user
        // fails.
        if (OsInfoUtils.isWindows10()) { //windows  PowerShell
            //创建系统用户
            String command = "net user " + username + " " + password + " /add";
            String[] commands = new String[]{"powershell.exe", command};
            String commandResult = execCommands(commands);
            logger.info("Windows创建samba用户结果：{}", commandResult);
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            // mac  创建samba用户账户：
            String addUserCommand = "sudo dscl . -create /Users/" + shellQuote(username);
            // The password travels as a command argument after the user record is created; both
            // results are ignored.
            String setPwdCommand = "sudo dscl . -passwd /Users/" + shellQuote(username) + " " + shellQuote(password);
            String[] addUserCommands = new String[]{addUserCommand};
            String[] setPwdCommands = new String[]{setPwdCommand};
            ShellUtils.execCommand(addUserCommands, false, false);
            ShellUtils.execCommand(setPwdCommands, false, false);
            logger.info("Mac成功创建samba用户");
        } else if (OsInfoUtils.isLinux()) {
            // linux
            String AddUserCommand = "sudo useradd " + shellQuote(username);
            // Sets the system account password through a pipe into passwd --stdin.
            String SetUserPwdCommand = "sudo echo " + shellQuote(password) + "|passwd --stdin " + shellQuote(username);
            // smbpasswd -s reads the new password twice from stdin, so the password is echoed
            // twice inside a subshell before -a adds the user to the Samba database.
            String updateSambaPwdCommand = "(echo " + shellQuote(password) + ";echo " + shellQuote(password) + ") | smbpasswd -s -a " + shellQuote(username);
            String[] addUserCommands = new String[]{AddUserCommand};
            String[] setUserPwdCommands = new String[]{SetUserPwdCommand};
            String[] updateSambaPwdCommands = new String[]{updateSambaPwdCommand};
            // The three commands run in order (system user, system password, Samba password) and
            // their results are not checked, so true is returned once the branch is reached.
            ShellUtils.execCommand(addUserCommands, false, false);
            ShellUtils.execCommand(setUserPwdCommands, false, false);
            ShellUtils.execCommand(updateSambaPwdCommands, false, false);
            logger.info("Linux成功创建samba用户");
        } else {
            return false;
        }
        return true;
    }

    /**
     * 更新samba用户密码
     *
     * @param password 新密码
     */
    public static boolean updateSambaPwd(String password) {
        if (OsInfoUtils.isWindows()) {
            ShellUtils.CommandResult user = ShellUtils.execWinCommand("net user " + username);
            // Returns false without changing anything when the account is missing; the password is
            // changed only for an existing user.
            if (user.result == 0) {
                //samba用户已存在则修改密码
                String command = "net user " + username + " " + password;
                ShellUtils.CommandResult result = ShellUtils.execWinCommand(command);
                logger.info("Win10成功修改samba密码");
                // On Windows the new password is persisted to the configuration only when net user
                // exits with 0.
                if (result.result == 0) {
                    ConfigurationFile.writeGeneralValue("samur", password);
                    return true;
                }
                return false;
            }
            return false;
        } else if (OsInfoUtils.isMacOS() || OsInfoUtils.isMacOSX()) {
            // mac
            String command = "sudo dscl . -passwd /Users/" + shellQuote(username) + " " + shellQuote(password);
            String commands[] = new String[]{command};
            ShellUtils.execCommand(commands, false, false);
            logger.info("Mac成功修改samba密码");
            // On macOS and Linux the new password is persisted even if the command failed, since
            // its result is not checked.
            ConfigurationFile.writeGeneralValue("samur", password);
            return true;
        } else if (OsInfoUtils.isLinux()) {
            // linux
            String updateSambaPwdCommand = "(echo " + shellQuote(password) + ";echo " + shellQuote(password) + ") | smbpasswd -s -a " + shellQuote(username);
            String[] updateSambaPwdCommands = new String[]{updateSambaPwdCommand};
            ShellUtils.execCommand(updateSambaPwdCommands, false, false);
            logger.info("Linux成功创建samba用户");
            ConfigurationFile.writeGeneralValue("samur", password);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 用单引号包裹shell参数，防止命令注入
     */
    private static String shellQuote(String arg) {
        // Each embedded single quote becomes '\'' (close quote, escaped quote, reopen), e.g.
        // O'Neil becomes 'O'\''Neil'; null becomes the literal 'null' through String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * 生成Linux smb配置文件内容
     *
     * @param smbName 共享名称
     * @param path    共享目录
     */
    public static String setSmbPathOfLinux(String smbName, String path) {
        // Returns a complete smb.conf: fixed global, homes, printers and print$ sections followed
        // by one writable share whose force user is the JVM's user.name property. The text ends
        // without a newline, so shareFolder adds "\n" before appending another share, and keeping
        // the per-disk share last is what its lastIndexOf("\n[") extraction relies on.
        return "[global]\n" +
                "\tworkgroup = SAMBA\n" +
                "\tsecurity = user\n" +
                "\tpassdb backend = tdbsam\n" +
                "\tprinting = cups\n" +
                "\tprintcap name = cups\n" +
                "\tload printers = yes\n" +
                "\tcups options = raw\n" +
                "[homes]\n" +
                "\tcomment = Home Directories\n" +
                "\tvalid users = %S, %D%w%S\n" +
                "\tbrowseable = No\n" +
                "\tread only = no\n" +
                "\tinherit acls = Yes\n" +
                "[printers]\n" +
                "\tcomment = All Printers\n" +
                "\tpath = /var/tmp\n" +
                "\tprintable = Yes\n" +
                "\tcreate mask = 0600\n" +
                "\tbrowseable = No\n" +
                "[print$]\n" +
                "\tcomment = Printer Drivers\n" +
                "\tpath = /var/lib/samba/drivers\n" +
                "\twrite list = @printadmin root\n" +
                "\tforce group = @printadmin\n" +
                "\tcreate mask = 0664\n" +
                "\tdirectory mask = 0775\n" +
                "[" + smbName + "]\n" +
                "\tcomment = " + smbName + "\n" +
                "\tpath = " + path + "\n" +
                "\tbrowable = yes\n" +
                "\tpublic = yes\n" +
                "\tforce user = " + System.getProperty("user.name") + "\n" +
                "\twritable = yes";
    }
}
