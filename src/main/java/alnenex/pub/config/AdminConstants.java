/*
 * Defines fixed string keys and IDs as interface constants, plus one map that every class using
 * this interface shares.
 */
package alnenex.pub.config;

import com.google.common.collect.Maps;

import java.util.Map;

public interface AdminConstants {
    String MAIN_FLOW_HANDLER = "mainFlowHandler";
    String STAGE = "stage";
    String SCENE = "scene";
    String ROOT_STACK_PANE = "rootStackPane";

    String DATA_SEARCH = "dataSearch";
    String DATA_EXIST = "dataExist";
    String DATA_NON_EXIST = "dataNonExist";

    /*主界面 id集*/
    String MENU_MAIN_ID = "menu_main_id";

    /*使用指南界面 id集*/
    String DOWNLOAD_APP_GUIDE_ID = "download_app_guide_id";

    /*menu_init_fs 界面 id集*/
    String MENU_INIT_FS_ID = "menu_init_fs_id";

    /*create_resource 界面 id*/
    String CREATE_RESOURCE_ID = "create_resource";

    /**
     * As an interface field it is implicitly public static final, so the reference cannot be
     * replaced, but any caller can still put or remove entries.
     */
    Map<String, Object> cacheMap = Maps.newHashMap();
    String RECOVER_DATA_KEY = "recoverDataKey";
}
