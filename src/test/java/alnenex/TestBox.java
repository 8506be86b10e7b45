/*
 * Brings up one box inside the test JVM in two idempotent steps guarded by static flags. init
 * clears config and home under the working directory, starts CloudStandIn on a free loopback port,
 * writes its URL as cloud_url and runs AlnenexApplication.init. serve calls init first, then
 * creates the default storage and starts the API service and jobs. Both are synchronized, so
 * callers on several threads share one start.
 */
package alnenex;

import alnenex.common.components.IocBeanManager;
import cn.hutool.core.io.FileUtil;

import java.io.File;
import alnenex.pub.AlnenexApplication;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import stubs.cloud.CloudStandIn;

/**
 * One box per test JVM (one JVM per test class), started as the program starts it (working directory target/test-box).
 */
public final class TestBox {

    /**
     * Set only after every step of init has succeeded, so an exception leaves it false and the
     * next call starts over.
     */
    private static boolean initialised;

    /** The maker's cloud, a stand-in on a free loopback port; the box's setting cloud_url points at it. */
    public static CloudStandIn cloud;

    private static boolean serving;

    private TestBox() {
    }

    /** The cloud's stand-in, then settings, Ioc, database and the device's registration. */
    public static synchronized void init() {
        if (!initialised) {
            String dir = System.getProperty("user.dir");
            // Without config and home the box starts as a first run.
            FileUtil.del(new File(dir, "config"));
            FileUtil.del(new File(dir, "home"));
            try {
                cloud = CloudStandIn.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Written before AlnenexApplication.init so that the start already sees cloud_url.
            FileUtil.writeUtf8String("cloud_url=" + cloud.url() + "\n", new File(dir, "config/alnenex.cfg"));
            AlnenexApplication.init();
            initialised = true;
        }
    }

    /** The first-run guide's "create storage", then the server and jobs as MainPane starts them. */
    public static synchronized void serve() throws Exception {
        init();
        if (!serving) {
            // Storage is created before the server and jobs start, as the first-run guide orders
            // it.
            IocBeanManager.ioc.get(DeviceFileSysService.class).addDefaultFs();
            AlnenexApplication.startApiServiceAndJobs();
            serving = true;
        }
    }
}
