/*
 * Bootstraps the desktop program in two stages. main first runs init synchronously: config, device
 * info, SQLite database, Nutz Ioc container and device registration. Only then does it hand
 * control to the JavaFX admin window, which reads that container. startApiServiceAndJobs later
 * brings up the Netty HTTP server, an optional HTTPS server and the background jobs. The two
 * server channels are kept in static fields so stopApp can close them before shutting the thread
 * pools and exiting the JVM.
 */
package alnenex.pub;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.common.components.FileStatusManager;
import alnenex.pub.common.components.PubFileStatusManager;
import alnenex.pub.common.utils.PortUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.files.common.AsyncFileMoveManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.dao.DirInfoDao;
import alnenex.pub.modules.files.service.FileDecoderService;
import alnenex.pub.modules.files.service.LabelService;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.netty.NettyServer;

import cn.hutool.core.io.FileUtil;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;

import javafx.application.Platform;

import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.impl.NutIoc;
import org.nutz.ioc.loader.annotation.AnnotationIocLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序入口：加载配置、建立Ioc与数据库，打开管理窗口(主界面首次打开时启动手机端接口服务与定时任务)
 */
public class AlnenexApplication {

    private static final Logger log = LoggerFactory.getLogger(AlnenexApplication.class);

    /**
     * Set only after every step of startApiServiceAndJobs succeeds; an exception midway leaves it
     * false.
     */
    public static boolean isStartApiService = false;

    /**
     * Each channel is null until its server starts; stopApp closes whichever is set.
     */
    private static Channel httpChannel;

    private static Channel httpsChannel;

    /** HTTPS服务的证书与私钥(PEM)，由服务端证书信息写入config/ */
    public static final String HTTPS_CERT = "https.crt";

    public static final String HTTPS_KEY = "https.key";

    public static void main(String[] args) throws Exception {
        init();
        javafx.application.Application.launch(AdminApplication.class, args);
    }

    /**
     * 加载配置文件，创建Ioc容器与数据库(config/alnenex_pub.db)，建表并补充新增字段
     */
    public static void init() {
        String userDir = System.getProperty("user.dir");
        PropertyHelper.readAlnenexCfg(userDir);
        DeviceInfoUtil.init();
        File dbFile = FileUtil.file(userDir, GlobalConstants.CONFIG_FILE_DIR, "alnenex_pub.db");
        SimpleDataSource dataSource = new SimpleDataSource();
        // busy_timeout makes SQLite wait up to 30000 ms for a locked database instead of failing
        // at once.
        dataSource.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath() + "?busy_timeout=30000");
        Dao dao = new NutDao(dataSource);
        // false keeps existing tables. The migration flags then only add missing columns, never
        // deleting columns or checking indexes.
        Daos.createTablesInPackage(dao, "alnenex.pub.modules", false);
        Daos.migration(dao, "alnenex.pub.modules", true, false, false);
        NutIoc ioc = new NutIoc(new AnnotationIocLoader("alnenex"));
        // The dao bean must be registered, and the container published to IocBeanManager, before
        // any ioc.get, so injected services can resolve it.
        ioc.addBean("dao", dao);
        IocBeanManager.ioc = ioc;
        // DirInfoService的构造(BaseService)即取DirInfoDao，而DirInfoDao经StorageFilePathBackUtils又注入DirInfoService：
        // 须先建DirInfoDao，否则先用到DirInfoService的Bean(如Device2ServerHandService)创建失败
        ioc.get(DirInfoDao.class);
        // 设备初始化(initAlnenexDevice)：设备ID/序列号与服务端公钥，失败时退出程序
        Device2ServerHandService device2Server = ioc.get(Device2ServerHandService.class);
        // These run inside init, so main does not launch the window until both calls return.
        device2Server.getDeviceIdAndSn();
        device2Server.getPublicKey();
    }

    /**
     * 启动手机端接口服务(HTTP/WebSocket、HTTPS/WSS)与后台任务，只调用一次
     */
    public static void startApiServiceAndJobs() throws InterruptedException {
        // Managers, the command registry, labels and file-system info are set up before the
        // servers bind, so requests arriving on the ports find them ready.
        FileStatusManager.initBeans();
        PubFileStatusManager.initBeans();
        AccessIdUserIdManager.initAll();
        CommandHandler.initCommandRegister();
        try {
            // A label initialisation failure is logged and start-up continues without the labels.
            IocBeanManager.ioc.get(LabelService.class).initLableMap();
        } catch (ReflectiveOperationException e) {
            log.error("method:startApiServiceAndJobs(): 标签初始化失败", e);
        }
        IocBeanManager.ioc.get(DeviceFileSysService.class).initFileSysInfo();
        IocBeanManager.ioc.get(AsyncFileMoveManager.class).initMoveFileActionCheck();
        IocBeanManager.ioc.get(FileDecoderService.class).startDecoderTask();
        // The port check runs before the HTTP server binds PropertyHelper.http_port.
        PortUtils.defaultPortCheck();
        httpChannel = NettyServer.start(PropertyHelper.http_port, null);
        log.info("HTTP/WebSocket服务已启动，端口：{}", PropertyHelper.http_port);
        // Without a certificate on disk this returns quietly. parseAndUpdateCertInfo calls it
        // again once a certificate arrives.
        startHttps();
        ThreadPoolManager.initSignalServer();
        IocBeanManager.ioc.get(ThreadPoolManager.class).startJobService();
        isStartApiService = true;
    }

    /**
     * 有证书(config/https.crt、https.key)时启动HTTPS/WSS服务，已启动则跳过；证书稍后由服务端下发时再调用
     */
    public static synchronized void startHttps() {
        File cert = FileUtil.file(DirFileInfoUtils.getConfigDir(), HTTPS_CERT);
        File key = FileUtil.file(DirFileInfoUtils.getConfigDir(), HTTPS_KEY);
        // This check runs under the class lock, so concurrent calls from start-up and from
        // certificate updates start at most one HTTPS server.
        if (httpsChannel != null) {
            return;
        }
        if (!cert.isFile() || !key.isFile()) {
            log.info("尚无服务端下发的证书，HTTPS服务暂不启动");
            return;
        }
        try {
            // On failure httpsChannel stays null, so a later call retries with whatever files are
            // then on disk.
            httpsChannel = NettyServer.start(PropertyHelper.https_port, SslContextBuilder.forServer(cert, key).build());
            log.info("HTTPS/WSS服务已启动，端口：{}", PropertyHelper.https_port);
        } catch (Exception e) {
            log.error("method:startHttps(): HTTPS服务启动失败", e);
        }
    }

    /**
     * 停止服务与线程池并退出程序
     */
    public static void stopApp() {
        log.info("程序退出");
        // Either channel may still be null if start-up never reached it.
        if (httpChannel != null) {
            httpChannel.close();
        }
        if (httpsChannel != null) {
            httpsChannel.close();
        }
        NettyServer.shutdown();
        ThreadPoolManager.scheduledExecutor.shutdownNow();
        ThreadPoolManager.threadPool.shutdownNow();
        // Platform.exit ends the JavaFX toolkit, and System.exit then stops any remaining threads.
        Platform.exit();
        System.exit(0);
    }
}
