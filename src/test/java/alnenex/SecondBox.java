/*
 * Starts another box as a child JVM for tests that need two boxes on one LAN. start deletes a
 * sibling directory of the working directory and writes a settings file there with TestBox's cloud
 * URL and three probed ports. It then launches this class's main with the same classpath and a
 * private user.home. main brings the box up as TestBox.serve does, prints a marker line with its
 * HTTP port and blocks on stdin, while start polls the child's log for that marker to learn the
 * port.
 */
package alnenex;

import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.modules.device.service.DeviceFileSysService;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second box in a JVM of its own (own working directory, user.home and ports, the same cloud stand-in),
 * started as TestBox starts one: for tests of two boxes on one LAN. It exits when the test JVM goes away.
 */
public final class SecondBox {

    /**
     * The child JVM; its stdin stays a pipe from this process, which is what main blocks on.
     */
    public final Process process;

    public final int httpPort;

    public final File dir;

    private SecondBox(Process process, int httpPort, File dir) {
        this.process = process;
        this.httpPort = httpPort;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        AlnenexApplication.init();
        IocBeanManager.ioc.get(DeviceFileSysService.class).addDefaultFs();
        AlnenexApplication.startApiServiceAndJobs();
        // start scans out.log for exactly this line, so the prefix and the single number after it
        // must not change.
        System.out.println("SECOND-BOX-UP " + PropertyHelper.http_port);
        // Blocks until a byte arrives or stdin reaches end of stream, then the JVM exits.
        System.in.read();
        System.exit(0);
    }

    /** Starts a fresh box in target/name (needs TestBox.init() for the cloud), waits until it serves. */
    public static SecondBox start(String name) throws Exception {
        // With the tests' working directory target/test-box, the parent is target, so the box
        // lives in target/name.
        File dir = new File(new File(System.getProperty("user.dir")).getParentFile(), name);
        // Deleting first gives every start an empty box with no settings, database or home from
        // before.
        FileUtil.del(dir);
        // TestBox.cloud must already be set by TestBox.init, or this line throws before any
        // process starts.
        FileUtil.writeUtf8String("cloud_url=" + TestBox.cloud.url() + "\nhttp_port=" + freePort() + "\nhttps_port=" + freePort()
                + "\nudp_port=" + freePort() + "\n", new File(dir, "config/alnenex.cfg"));
        File log = new File(dir, "out.log");
        // Reuses the running java executable, or java from the PATH when the process info lacks
        // it; stdout and stderr both go to out.log.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + new File(dir, "home"), SecondBox.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        Pattern up = Pattern.compile("SECOND-BOX-UP (\\d+)");
        // At most 600 polls 100 ms apart, about 60 seconds, ending early once the child has died.
        for (int i = 0; i < 600 && process.isAlive(); i++) {
            // Rereads the whole log on each pass and matches an empty string until the child has
            // created the file.
            Matcher m = up.matcher(log.exists() ? FileUtil.readUtf8String(log) : "");
            if (m.find()) {
                return new SecondBox(process, Integer.parseInt(m.group(1)), dir);
            }
            Thread.sleep(100);
        }
        // Reached on timeout or when the child died, so no half-started box is left running.
        process.destroy();
        throw new IllegalStateException("second box did not start, see " + log);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port; the socket closes on return, so only the number is
        // kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
