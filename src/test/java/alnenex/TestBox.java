package alnenex;

import alnenex.common.components.IocBeanManager;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.modules.device.service.DeviceFileSysService;

/**
 * One box per test JVM (one JVM per test class), started as the program starts it (working directory target/test-box).
 */
public final class TestBox {

    private static boolean initialised;

    private static boolean serving;

    private TestBox() {
    }

    /** Settings, Ioc and database. */
    public static synchronized void init() {
        if (!initialised) {
            String dir = System.getProperty("user.dir");
            FileUtil.del(new File(dir, "config"));
            FileUtil.del(new File(dir, "home"));
            AlnenexApplication.init();
            initialised = true;
        }
    }

    /** The first-run guide's "create storage", then the server and jobs as MainPane starts them. */
    public static synchronized void serve() throws Exception {
        init();
        if (!serving) {
            IocBeanManager.ioc.get(DeviceFileSysService.class).addDefaultFs();
            AlnenexApplication.startApiServiceAndJobs();
            serving = true;
        }
    }
}
