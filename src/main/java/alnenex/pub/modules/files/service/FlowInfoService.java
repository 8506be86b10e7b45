/*
 * Saves one flow record per recordFlow call, built from the user id, flow type and byte count,
 * through the inherited DAO.
 */
package alnenex.pub.modules.files.service;

import alnenex.common.base.BaseService;
import alnenex.pub.modules.files.dao.FlowInfoDao;
import alnenex.pub.modules.files.entity.FlowInfoEntity;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class FlowInfoService extends BaseService<FlowInfoDao, FlowInfoEntity> {

    /**
     * @param userId       用户key
     * @param flowType     $ref = : FlowType
     * @param recordedSize 本次操作字节流量
     */
    public void recordFlow(Long userId, Integer flowType, Long recordedSize) {
        FlowInfoEntity flowInfoEntity = new FlowInfoEntity(userId, flowType, recordedSize);
        baseDao.save(flowInfoEntity);
    }
}
