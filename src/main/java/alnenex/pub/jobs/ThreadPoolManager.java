/*
 * Runs the application's background work once the IoC container has injected the services.
 * startJobService runs one-off startup steps, resumes pending file and shift tasks, and registers
 * recurring jobs on the static three-thread scheduledExecutor. Short async tasks go to the static
 * threadPool. Its LinkedBlockingQueue is unbounded, so the pool stays at its 10 core threads and
 * queues the rest rather than growing toward 200. Both pools are static, so the static
 * initSignalServer shares them with the instance jobs.
 */
package alnenex.pub.jobs;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import alnenex.common.GlobalConstants;
import alnenex.common.components.IocBeanManager;
import alnenex.common.utils.DeviceInfoUtil;
import alnenex.common.utils.PropertyHelper;
import alnenex.common.utils.WakeComputer;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.admin.controller.home.BuyCertServiceDialog;
import alnenex.pub.common.components.AppUpadateManager;
import alnenex.pub.common.components.CacheManager;
import alnenex.pub.common.utils.Smb3Utils;
import alnenex.pub.modules.action.service.ActionRecordService;
import alnenex.pub.modules.device.service.Device2ServerHandService;
import alnenex.pub.modules.device.service.DeviceFileSysService;
import alnenex.pub.modules.device.service.DeviceService;
import alnenex.pub.modules.device.service.LogService;
import alnenex.pub.modules.device.service.UpnpService;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.service.CopyFileService;
import alnenex.pub.modules.files.service.FileDecoderService;
import alnenex.pub.modules.files.service.FileDelTaskService;
import alnenex.pub.modules.files.service.FileInfoRecycleService;
import alnenex.pub.modules.files.service.FileUploadTaskService;
import alnenex.pub.modules.files.service.RepeatFileRecordService;
import alnenex.pub.modules.shift.dao.ShiftTaskEntityDao;
import alnenex.pub.modules.shift.entity.ShiftTaskEntity;
import alnenex.pub.modules.shift.service.ShiftSourceService;
import alnenex.pub.modules.sys.dao.UserDao;
import alnenex.pub.modules.sys.service.UserTokenService;
import alnenex.pub.net.p2ptask.NetChangeEventHandlerImp;
import alnenex.pub.net.service.SignalTransServiceImpl;
import alnenex.pub.net.udp.UDPService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.hyperic.sigar.NetInterfaceConfig;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class ThreadPoolManager {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(ThreadPoolManager.class);

    @Inject
    private UDPService udpService;

    @Inject
    private FileDecoderService fileDecoderService;
    @Inject
    private RepeatFileRecordService repeatFileRecordService;
    @Inject
    private LogService logService;
    @Inject
    private CopyFileService copyFileService;
    @Inject
    private FileInfoDao fileInfoDao;
    @Inject
    private UserDao userDao;
    /**
     * Static and not injected. It is assigned on each attempt inside initSignalServer.
     */
    private static SignalTransServiceImpl signalTransService;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private Device2ServerHandService device2ServerHandService;

    @Inject
    private DeviceService deviceService;

    @Inject
    private UpnpService upnpService;

    @Inject
    private FileUploadTaskService fileUploadTaskService;

    @Inject
    private FileInfoRecycleService fileInfoRecycleService;

    @Inject
    private DeviceFileSysService deviceFileSysService;
    @Inject
    private FileDelTaskService fileDelTaskService;

    @Inject
    private ShiftTaskEntityDao shiftTaskEntityDao;

    @Inject
    private ShiftSourceService shiftSourceService;
    @Inject
    private ActionRecordService actionRecordService;

    @Inject
    private UserTokenService userTokenService;

    /**
     * 定时任务线程
     */
    public static ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(3, new ThreadFactoryBuilder().build());

    /**
     * 一般任务
     */
    public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(10, 200, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.AbortPolicy());

    @Inject
    private AppUpadateManager appUpadateManager;
    @Inject
    private AsyncFileDelManager asyncFIleDelManager;

    @Inject
    private StorageFilePathBackUtils storageFilePathBackUtils;

    public void startJobService() {


        // Runs off the calling thread so that disk-relation cleanup and the Samba check do not
        // delay scheduling the jobs below.
        threadPool.execute(() -> {
            // 删除磁盘关联任务
            deviceFileSysService.delDiskRelationTask();
            //获取samba共享服务的状态并保存
            PropertyHelper.sambaopen = Smb3Utils.smbCheck();
            // Keeps the in-memory flag and the stored property in step, writing the flag in its
            // string form.
            PropertyHelper.updateProperties("sambaopen", PropertyHelper.sambaopen + "");
        });



        //任务续传
        repeatFileRecordService.startAllTask();
        //定时UDP服务检验与副本文件清理
        startDecoderAndUdpCheckTask();

        //删除过期上传任务与待删除文件
        delFileTaskJobs();
        //日志自动上报任务
        uploadLogJobs();

        //定时统计用户文件大小
        statisUserFileSize();

        //定时进行设备信息的上报
        verifyAndReportDeviceInfoJob();

        //继续处理上次未完成的转移任务
        ShiftTaskEntity taskEntity = shiftTaskEntityDao.getLastTask();

        // Resumes only a shift task that has reached step 1 or later on device type 1. Its
        // transStatus is saved as 2 before runStep, which runs on the caller's thread and so
        // delays the remaining startup lines.
        if (taskEntity != null && taskEntity.getTaskStep() >= 1 && taskEntity.getDeviceType() == 1) {
            //转移任务在进行中，更新状态后继续执行任务步骤
            taskEntity.setTransStatus(2);
            shiftTaskEntityDao.update(taskEntity);
            shiftSourceService.runStep(taskEntity);

        }
        // These last two calls run after all recurring jobs are registered. wakePC returns at once
        // because its work is queued on threadPool.
        copyFileService.checkAlneNexAllCopyFilesUse();
        wakePC();
    }

    /**
     * 检查设备版本，更新信息
     */
    private void verifyAndReportDeviceInfoJob() {
        // First run is immediate, then one every 30 minutes. Exceptions are caught and logged, so
        // later runs of this job continue.
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {

            boolean hasInternet = DeviceInfoUtil.hasInternet();
            // The server report, key check and update check need both network access and a
            // non-blank cookie. The steps after this block run on every pass either way.
            if (hasInternet && StrUtil.isNotBlank(PropertyHelper.cookie)) {
                device2ServerHandService.deviceReport();

                device2ServerHandService.verifyOrKey();

                appUpadateManager.checkVersionUpdate();

            }
            //开启Upnp服务（重复验证开启状态是否开启）
            startUpnp();

            cacheManager.updateCommonCache();

            device2ServerHandService.refreshCert();

            // JavaFX controls may only be changed on the FX application thread, so the dialog
            // update is posted there. It is skipped when the dialog bean is not present.
            Platform.runLater(() -> {
                BuyCertServiceDialog buyCertServiceDialog = AdminBeanManager.getBean(BuyCertServiceDialog.class);

                if (buyCertServiceDialog != null) {
                    buyCertServiceDialog.updateDeviceCertDate();
                }
            });

            //删除超出限制的操作记录
            actionRecordService.deleteActionsByLimit();

            userTokenService.updateTokenExpireTime();
            // Asks the JVM for a collection once every 30 minutes, after the heavier work of the
            // pass.
            System.gc();
            } catch (Exception e) {
                logger.error("method:verifyAndReportDeviceInfoJob(): {}", e);
            }

        }, 0, 30, TimeUnit.MINUTES);
    }

    /**
     * Asynchronous, and acts only when PropertyHelper.isUpnp is 1. Because the 30-minute device
     * job also calls it, repeated calls must be harmless to the UPnP service. Failures are logged
     * and printed and do not reach the caller.
     */
    public void startUpnp() {
        threadPool.execute(() -> {
            try {
                if (PropertyHelper.isUpnp == 1) {
                    //开启Upnp服务（重复验证开启状态是否开启）
                    upnpService.startUpnpInProcess();
                }
            } catch (Exception e) {
                logger.info("upnp启动设置失败");
                e.printStackTrace();
            }

        });
    }


    /**
     * Tries the interface config of the cached IP first. If there is no config, or waking with it
     * returns false, it falls back to wakeByMacs. wakeByProcess runs after either path. Any
     * exception is only logged.
     */
    public void wakePC() {
        threadPool.execute(() -> {
            try {
                boolean iswake = false;
                NetInterfaceConfig cfg = DeviceInfoUtil.getMacConfig(CacheManager.getIp());
                logger.info("ip配置信息" + JSONUtil.toJsonStr(cfg));

                if (cfg != null) {
                    iswake = WakeComputer.wakeByMacCfg(cfg);
                }
                if (!iswake) {
                    WakeComputer.wakeByMacs();
                }

                //唤起局域网内的电脑
                WakeComputer.wakeByProcess();
            } catch (Exception e) {
                logger.error("upnp启动设置失败",e);
            }

        });
    }

    /**
     * 设备登录并初始化信令服务，失败时每5秒重试一次
     */
    public static void initSignalServer() {
        // Holds one threadPool thread until an attempt completes without an exception. A failed
        // login is only logged and does not stop the attempt from going on to the signal service
        // setup.
        threadPool.execute(() -> {
            do {

                try {

                    Device2ServerHandService devicePlus = IocBeanManager.ioc.get(Device2ServerHandService.class);

                    boolean isSuccess = devicePlus.deviceLogin();

                    if (!isSuccess) {
                        logger.error("method:initSignalServer(): 设备登录失败");
                    }

                    // Each attempt builds a fresh handler and registers it under the same name,
                    // "netChangeEventHandler".
                    NetChangeEventHandlerImp netChangeHd = new NetChangeEventHandlerImp();

                    IocBeanManager.ioc.addBean("netChangeEventHandler", netChangeHd);

                    signalTransService = new SignalTransServiceImpl(PropertyHelper.cookie, PropertyHelper.deviceId,
                            PropertyHelper.turnHost, PropertyHelper.turnPort, PropertyHelper.turnUser,
                            PropertyHelper.turnPass, PropertyHelper.dcsHost, PropertyHelper.dcsPort,
                            PropertyHelper.dcsPointName);
                    signalTransService.init();
                    // Set only after init() returns normally. This flag is the loop's exit
                    // condition, and a thrown exception resets it to false.
                    GlobalConstants.isSignalStart = true;
                } catch (Exception e) {
                    GlobalConstants.isSignalStart = false;
                    logger.error("method:initSignalServer(): 信令中心初始化失败--> {}",e);
                }
                // Waits 5 seconds between failed attempts, so the retries run at most about once
                // every 5 seconds. An interruption is printed and the loop keeps retrying.
                if (!GlobalConstants.isSignalStart) {
                    // 启动失败 每5秒启动一次

                    try {
                        Thread.sleep(5000);

                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }

                }

            } while (!GlobalConstants.isSignalStart);
        });
    }


    public void startDecoderAndUdpCheckTask() {
        // Runs immediately and then every minute. The catch keeps one failure from cancelling
        // later runs, which scheduleAtFixedRate would otherwise do.
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                //udp检测
                udpService.checkUDP();
                //定时删除副本文件中可删除的文件
                copyFileService.deleteFileCannotDelete();
            } catch (Exception e) {
                logger.error("method:startDecoderAndUdpCheckTask(): {}", e);
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    public void delFileTaskJobs() {
        // Runs every 86400 seconds (24 hours) from startup. Exceptions are caught and logged, so
        // later runs of this job continue.
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                logger.info("准备删除过期的上传任务...");
                fileUploadTaskService.deleteUploadTask();
                logger.info("准备删除待删除目录文件...");
                fileInfoRecycleService.deleteRecycleTask();

                // The async deleter is started only after the expired upload tasks and the recycle
                // entries have been processed in this run.
                asyncFIleDelManager.initAndStartTask();
                asyncFIleDelManager.delTmpFiles();
            } catch (Exception e) {
                logger.error("method:delAndReportJobs(): {}",e);
            }
        }, 0L, 60 * 60 * 24L, TimeUnit.SECONDS);
    }


    /**
     * 定时上传日志信息
     */
    public void uploadLogJobs() {
        // Sets the first run just after midnight. At 09:20, between() truncates 14.66 hours to 14,
        // and adding 1 gives 15, so the first run is at about 00:20 the next day and each run
        // after that is 24 hours later.
        DateTime dateTime = DateUtil.endOfDay(new Date());
        long hours = DateUtil.between(new Date(), dateTime, DateUnit.HOUR) + 1l;
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {
                logger.info("日志上报任务启动");
                // Because the job runs just after midnight, "yesterday" names the day that has
                // just finished, so a full day of logs is uploaded.
                String yesterday = DateUtil.format(DateUtil.yesterday(), "yyyy-MM-dd");
                logService.uploadLogFile(yesterday);
                //文件位置纠错
                storageFilePathBackUtils.currentRealPathsTask();
            } catch (Exception e) {
                logger.error("method:uploadLogJobs(): {}", e);
            }
        }, hours, 24l, TimeUnit.HOURS);
    }


    //定时统计用户文件大小
    public void statisUserFileSize() {
        // Runs at startup and then every 24 hours. It shares the three scheduler threads with the
        // other jobs, so a long run can delay them.
        scheduledExecutor.scheduleAtFixedRate(() -> {
            try {

                // Each row must carry fileTotal and user_id. Both are parsed from their string
                // form.
                List<Map> userFileLen = fileInfoDao.getUserPersonFileSize();

                // Nothing is updated when the query returns null or no rows.
                if (userFileLen != null && userFileLen.size() > 0) {

                    userFileLen.forEach(elem -> {
                        // A missing key or a non-numeric value throws here. The outer catch logs
                        // it, and the rows after it are not updated until the next day's run.
                        long fileSize = Long.valueOf(elem.get("fileTotal").toString());
                        long userId = Long.valueOf(elem.get("user_id").toString());
                        userDao.updateFileSum(userId, fileSize);
                    });
                }
            } catch (Exception e) {
                logger.error("method:statisUserFileSize(): {}",e);
            }
        }, 0L, 60 * 60 * 24L, TimeUnit.SECONDS);
    }


}
