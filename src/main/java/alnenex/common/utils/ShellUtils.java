/*
 * Runs system commands and captures their exit code and output. The sh variants write every
 * command, one per line, followed by exit, into the standard input of a single sh process,
 * optionally started through sudo -n. Later commands therefore see the working directory and
 * variables set by earlier ones. The Windows variant passes one command to cmd /c. Both paths go
 * through exec, which drains stderr on a separate thread while stdout is read on the caller's
 * thread, then waits for the exit code.
 */
package alnenex.common.utils;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * 执行系统命令：命令依次写入同一个shell进程执行
 */
@Slf4j
public class ShellUtils {

    /**
     * Starts as exit code -1 with empty texts. exec overwrites result only after waitFor returns,
     * so a start or I/O failure leaves -1.
     */
    public static class CommandResult {
        /** 退出码，0为成功，启动失败为-1 */
        public int result = -1;
        public String successMsg = "";
        public String errorMsg = "";
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot, true);
    }

    public static CommandResult execCommand(List<String> commands, boolean isRoot) {
        return execCommand(commands.toArray(new String[0]), isRoot, true);
    }

    /**
     * @param isRoot 以root执行(sudo -n，不交互)
     * @param isNeedResultMsg 是否返回输出；不需要时successMsg/errorMsg为空串
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        String[] shell = isRoot ? new String[]{"sudo", "-n", "sh"} : new String[]{"sh"};
        StringBuilder script = new StringBuilder();
        for (String command : commands) {
            // Null entries are skipped rather than written to the script as the text null.
            if (command != null) {
                script.append(command).append('\n');
            }
        }
        script.append("exit\n");
        return exec(shell, script.toString(), isNeedResultMsg);
    }

    /**
     * Windows下通过cmd /c执行
     */
    public static CommandResult execWinCommand(String command) {
        return exec(new String[]{"cmd", "/c", command}, null, true);
    }

    private static CommandResult exec(String[] cmd, String stdin, boolean isNeedResultMsg) {
        CommandResult result = new CommandResult();
        Charset charset = CharsetUtil.systemCharset();
        try {
            Process process = new ProcessBuilder(cmd).start();
            // stderr另起线程读取，避免任一输出缓冲区写满导致阻塞
            CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> IoUtil.read(process.getErrorStream(), charset));
            // The stream is closed even when stdin is null, so cmd or sh sees end of input instead
            // of waiting for more.
            try (OutputStream os = process.getOutputStream()) {
                if (stdin != null) {
                    os.write(stdin.getBytes(charset));
                }
            }
            // Blocks until the process closes stdout, and only then is waitFor called.
            String success = IoUtil.read(process.getInputStream(), charset);
            result.result = process.waitFor();
            if (isNeedResultMsg) {
                result.successMsg = success;
                result.errorMsg = error.join();
            }
        } catch (Exception e) {
            log.error("method:exec(): 执行命令错误--> {}", String.join(" ", cmd), e);
            result.errorMsg = String.valueOf(e.getMessage());
        }
        return result;
    }
}
