/*
 * Lets a user follow an album, or follow a single added item within it, by storing album–user
 * relations through the injected DAO; an item relation also carries an addDataId. Both methods
 * parse the JSON request and return DATA_NO_EXIST when the album id matches no album. Only then do
 * they resolve the acting user from the message's accessId and touch relations.
 */
package alnenex.pub.modules.files.service;

import ch.qos.logback.classic.Logger;

import alnenex.common.base.BaseService;
import alnenex.common.result.code.ResultCode;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.modules.files.dao.AlbumActionAttentionDao;
import alnenex.pub.modules.files.dao.AlbumDao;
import alnenex.pub.modules.files.entity.AlbumActionAttentionEntity;
import alnenex.pub.modules.files.entity.AlbumEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;
import alnenex.pub.vo.MsgModel;

import org.json.JSONObject;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class AlbumActionAttentionService  extends BaseService<AlbumActionAttentionDao, AlbumActionAttentionEntity>{

	 private static final Logger logger = (Logger) LoggerFactory.getLogger(AlbumActionAttentionService.class);
	 @Inject
	private AlbumDao albumDao;
	
	
	/**
	 * 关注或取消关注动态
	 * @param msgModel
	 * @return
	 */
	public ResultMsg opeAlbumAttention(MsgModel msgModel){
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		Long albumId = jsonData.getLong("albumId");
		// getLong and getBoolean throw a JSONException when the key is missing or not convertible,
		// so both fields are required.
		Boolean isCancel = jsonData.getBoolean("isCancel");
		AlbumEntity albumEntity = albumDao.selectById(albumId);
		if(albumEntity==null){
			return ResultMsg.message(ResultCode.DATA_NO_EXIST);
		}
		Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
		// When isCancel is true, a relation without an addDataId is saved unless albumExist
		// already reports one. When it is false, the rows matched by delByAddDataIdIsNull for this
		// album and user are deleted. Repeating either call leaves the same state.
		if(isCancel){
			boolean exist = baseDao.albumExist(albumId, userId);
			if(!exist){
				AlbumActionAttentionEntity relation = new AlbumActionAttentionEntity();
				relation.setAlbumId(albumId);
				relation.setUserId(userId);
				baseDao.save(relation);
			}
		}else{
			baseDao.delByAddDataIdIsNull(albumId, userId);
		}
		
		return ResultMsg.success();
	}
	
	/**
	 * 操作关注动作
	 * @param msgModel
	 * @return
	 */
	public ResultMsg opeActionAttention(MsgModel msgModel){
		JSONObject jsonData = new JSONObject(msgModel.getRecData());
		Long addDataId = jsonData.getLong("addDataId");
		Long albumId = jsonData.getLong("albumId");
		AlbumEntity albumEntity = albumDao.selectById(albumId);
		if(albumEntity==null){
			return ResultMsg.message(ResultCode.DATA_NO_EXIST);
		}
		Long userId = AccessIdUserIdManager.getUserId(msgModel.getAccessId());
		// The existence check keeps a repeated request from adding a second relation for the same
		// album, item and user, and the call still returns success.
		boolean exist = baseDao.addDataIdExist(albumId, addDataId, userId);
		if(!exist){
			AlbumActionAttentionEntity relation = new AlbumActionAttentionEntity();
			relation.setAlbumId(albumId);
			relation.setUserId(userId);
			relation.setAddDataId(addDataId);
			baseDao.save(relation);
		}
		return ResultMsg.success();
	}
}
