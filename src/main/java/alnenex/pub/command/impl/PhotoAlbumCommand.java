/*
 * Dispatches photo-album, home-activity and follow commands. init passes each command name with
 * this instance to CommandHandler.registerToHandler. execute switches on the message's command
 * name, calls the matching service method with the whole MsgModel and returns its ResultMsg. Album
 * creation, editing, listing and membership go to AlbumService. Only the two follow/unfollow
 * commands go to AlbumActionAttentionService. The class holds no state beyond these two injected
 * services.
 */
package alnenex.pub.command.impl;

import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.command.Command;
import alnenex.pub.command.CommandHandler;
import alnenex.pub.command.ICommand;
import alnenex.pub.modules.files.service.AlbumActionAttentionService;
import alnenex.pub.modules.files.service.AlbumService;
import alnenex.pub.vo.MsgModel;

import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
@Command
public class PhotoAlbumCommand implements ICommand {

    @Inject
    private AlbumService albumService;


    /**
     * Used only for following or unfollowing an album or an activity; everything else goes to
     * albumService.
     */
    @Inject
    private AlbumActionAttentionService albumActionAttentionService;

    /**
     * Each registered string must match a case label in execute exactly, since the switch on
     * String compares with equals.
     */
    @Override
    public void init() {
        //创建相册
        CommandHandler.registerToHandler("createPhotoAlbum",this);
        //修改相册
        CommandHandler.registerToHandler("modifyAlbum",this);
        //删除相册
        CommandHandler.registerToHandler("deleteAlbum",this);
        //获取相册列表
        CommandHandler.registerToHandler("getPhotoAlbumList",this);
        //添加图片到相册
        CommandHandler.registerToHandler("addImgToAlbum",this);
        //删除相册关联
        CommandHandler.registerToHandler("delRelateAlbum",this);
        //获取相册图片列表
        CommandHandler.registerToHandler("getAlbumFileList",this);
        //获取首页活动列表
        CommandHandler.registerToHandler("getHomeActionList",this);
        // 获取逻辑文件图片列表
        CommandHandler.registerToHandler("getPhotoFileList",this);
        // 获取首页：开始时间--总数
        CommandHandler.registerToHandler("getDateOfPhotoFileList",this);
        // 获取相册详情
        CommandHandler.registerToHandler("getAlbunInfo",this);
        // 获取首页活动图片列表
        CommandHandler.registerToHandler("getHomeActionPhotoList", this);
        // 修改相册设置
        CommandHandler.registerToHandler("modifyAlbumSetting", this);
        // 修改相册权限示放置home
        CommandHandler.registerToHandler("changePerToHome", this);
        // 退出家庭相册
        CommandHandler.registerToHandler("ExitFamilyAlbum", this);
        // 大图放至相册
        CommandHandler.registerToHandler("getSelectPhotoAlbumList", this);
        // 相册关注/取关
        CommandHandler.registerToHandler("opeAlbumAttention", this);
        // 活动关注/取关
        CommandHandler.registerToHandler("opeActionAttention", this);
    }

    @Override
    @Aop("logInterceptor")
    public ResultMsg execute(MsgModel msgModel) {
        String cmdName = msgModel.getCmdName();
        // A null command name throws NullPointerException at this switch.
        switch (cmdName){
            case "createPhotoAlbum": //创建相册
                return albumService.createPhotoAlbum(msgModel);
            case "modifyAlbum": //修改相册
                return albumService.modifyAlbum(msgModel);
            case "deleteAlbum": //删除相册
                return albumService.deleteAlbum(msgModel);
            case "getPhotoAlbumList": //获取相册列表
                return albumService.getPhotoAlbumList(msgModel);
            case "addImgToAlbum": //添加图片到相册
                return albumService.addImgToAlbum(msgModel);
            case "delRelateAlbum": //删除相册关联
                return albumService.delRelateAlbum(msgModel);
            case "getAlbumFileList": //获取相册图片列表
                return albumService.getAlbumFileList(msgModel);
            case "getHomeActionList": //获取首页活动列表
                return albumService.getHomeActionList(msgModel);
            case "getDateOfPhotoFileList": //获取首页：开始时间--总数
                return albumService.getDateOfPhotoFileList(msgModel);
            // The label keeps the registered spelling getAlbunInfo, while the method called is
            // getAlbumInfo; both spellings must stay as they are for the match to hold.
            case "getAlbunInfo": // 获取相册详情
                return albumService.getAlbumInfo(msgModel);
            case "getHomeActionPhotoList": // 获取首页活动图片列表
                return albumService.getHomeActionPhotoList(msgModel);
            case "modifyAlbumSetting": // 修改相册设置
                return albumService.modifyAlbumSetting(msgModel);
            // The command name changePerToHome is served by copyPerToHome.
            case "changePerToHome": // 修改相册权限示放置home
                return albumService.copyPerToHome(msgModel);
            case "ExitFamilyAlbum": // 退出家庭相册
                return albumService.exitFamilyAlbum(msgModel);
            // The list of albums offered when placing a large picture into an album.
            case "getSelectPhotoAlbumList": // 大图放至相册
                return albumService.getSelectPhotoAlbumList(msgModel);
            // Both attention cases toggle with a single command, and the service decides whether
            // to follow or unfollow.
            case "opeAlbumAttention": // 相册关注/取关
                return albumActionAttentionService.opeAlbumAttention(msgModel);
            case "opeActionAttention": // 活动关注/取关
                return albumActionAttentionService.opeActionAttention(msgModel);
        }
        // Names without a case return null.
        return null;
    }
}
