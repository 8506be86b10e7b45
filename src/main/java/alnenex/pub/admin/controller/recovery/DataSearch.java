/*
 * On opening, adds the recovery stylesheet to the shared Scene and looks up earlier data folders
 * on a pool thread. Back on the JavaFX thread, it sends the main flow to the data-found or no-data
 * panel. Found folders are cached in AdminConstants.cacheMap under recoverDataKey for the next
 * panel.
 */
package alnenex.pub.admin.controller.recovery;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.AdminBeanManager;
import alnenex.pub.config.AdminConstants;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.sys.service.DataBackupAndRecoveryService;
import alnenex.pub.modules.sys.vo.RecoveryFolderVo;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.FlowHandler;

import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Scene;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;

@FXMLController(value = "/fxml/recovery/DataSearch.fxml", title = "历史数据搜索")
public class DataSearch
{
    private static final Logger logger = (Logger) LoggerFactory.getLogger(DataSearch.class);

    @PostConstruct
    public void init(){

        Scene scene = AdminBeanManager.getBean(Scene.class);
        scene.getStylesheets().add(AdminApplication.class.getResource("/css/recovery.css").toExternalForm());

        // The folder scan runs off the UI thread so the window is not blocked while it works.
        ThreadPoolManager.threadPool.execute(()->{
            DataBackupAndRecoveryService recoveryService = IocBeanManager.ioc.get(DataBackupAndRecoveryService.class);
            Map<String, RecoveryFolderVo> alnenexDataFolder = recoveryService.getAlnenexDataFolder(true);

           // Flow navigation changes the scene graph, so it must run on the JavaFX application
           // thread.
           Platform.runLater(()->{
               try
               {
                   FlowHandler hander = AdminBeanManager.getBean(FlowHandler.class, "mainFlowHandler");

                   // An empty map leads to dataNonExist; a null map throws inside the try and is
                   // only logged.
                   if(alnenexDataFolder.size()>0){
                       AdminConstants.cacheMap.put("recoverDataKey",alnenexDataFolder);

                       hander.handle("dataExist");

                   }else {
                       hander.handle("dataNonExist");
                   }
               } catch (Exception e)
               {
                   logger.error("method:init(): 页面跳转异常---> {}",e);
               }
           });
        });
    }
}
