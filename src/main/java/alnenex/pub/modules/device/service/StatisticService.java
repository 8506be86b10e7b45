/*
 * Keeps per-date upload counters and a per-user storage listing. updateCountData hands each count
 * to the shared thread pool, where it reads the date's record through the IoC-held service, bumps
 * the counter for the upload type and the total, and writes the record back. Work runs under a
 * lock on the class, so only one update at a time does this read-modify-write. getCountDevUser
 * takes the DAO's per-user rows and fills each one's used disk space.
 */
package alnenex.pub.modules.device.service;

import ch.qos.logback.classic.Logger;

import alnenex.common.components.IocBeanManager;
import alnenex.common.enums.CountDataType;
import alnenex.pub.common.utils.DiskInfoUtils;
import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.device.dao.CountDataEntityDao;
import alnenex.pub.modules.device.entity.CountDataEntity;
import alnenex.pub.modules.device.entity.CountDevUserEntity;
import alnenex.pub.modules.sys.service.AccessIdUserIdManager;

import java.util.List;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class StatisticService {
	private static final Logger logger = (Logger) LoggerFactory.getLogger(StatisticService.class);

	@Inject
	private CountDataEntityDao countDataEntityDao;

	/**
	 * 通过计数类型及日期更新统计数据
	 * @param uploadType
	 * @param date
	 */
	public static void updateCountData(CountDataType uploadType, String date){
		// The caller returns at once; a failed update is only logged inside the task and never
		// reaches the caller.
		ThreadPoolManager.threadPool.execute(() -> {
			// Two tasks for the same date could otherwise both read the same count and each write
			// count + 1, losing one increment.
			synchronized (StatisticService.class) {
				try {
					logger.info("更新统计数据:" + uploadType);
					// The bean is fetched from the IoC container because this method is static and
					// cannot reach the injected DAO field.
					CountDataEntity countDataEntity = IocBeanManager.ioc.get(StatisticService.class).getCountDataEntityByDate(date);
					// First count of a date: a fresh record with operateType 1 is built, and the
					// insert-or-update call below stores it.
					if (countDataEntity == null) {
						countDataEntity = new CountDataEntity();
						countDataEntity.setOperateType(1);
						countDataEntity.setDate(date);
					}
					switch (uploadType){
						case HttpNear:
							countDataEntity.setHttpnear(countDataEntity.getHttpnear() + 1);
							break;
						case HttpRemote:
							countDataEntity.setHttpremote(countDataEntity.getHttpremote() + 1);
							break;
						case USB:
							countDataEntity.setUsb(countDataEntity.getUsb() + 1);
							break;
						case SD:
							countDataEntity.setSd(countDataEntity.getSd() + 1);
							break;
						case PUBLICNUM:
							countDataEntity.setPublicnum(countDataEntity.getPublicnum() + 1);
							break;
						case AIRNear:
							countDataEntity.setAirnear(countDataEntity.getAirnear() + 1);
							break;
						case AIRRemote:
							countDataEntity.setAirremote(countDataEntity.getAirremote() + 1);
							break;
						case NEAR:
							countDataEntity.setNearN(countDataEntity.getNearN() + 1L);
							break;
						case NET:
							countDataEntity.setNetN(countDataEntity.getNetN() + 1L);
							break;
						default:
							break;
					}
					// The total is raised for every call, so a type that reaches the default
					// branch still adds to totalnum without a per-type count.
					countDataEntity.setTotalnum(countDataEntity.getTotalnum() + 1);
					CountDataEntityDao countDataEntityDao = IocBeanManager.ioc.get(CountDataEntityDao.class);
					countDataEntityDao.insertOrUpdateCountDataEntity(countDataEntity);
				}catch (Exception e){
					logger.error("异常出错 -->> "+e);
				}
			}
		});
	}

	public CountDataEntity getCountDataEntityByDate(String date) {
		CountDataEntityDao countDataEntityDao = IocBeanManager.ioc.get(CountDataEntityDao.class);
		return countDataEntityDao.getCountDataEntityByDate(date);
	}


	/**
	 * Each row's access id is turned into a user id, and that user's used space is set as the
	 * row's capacity; the DAO's list is changed in place and returned.
	 */
	public List<CountDevUserEntity> getCountDevUser() {
		List<CountDevUserEntity> entities = countDataEntityDao.getCountDevUserModel();
		entities.forEach(model -> {
			Long userId = AccessIdUserIdManager.getUserId(model.getAccessId());
			model.setCapacity(DiskInfoUtils.getUsedSpaceByUserId(userId));
		});
		return entities;
	}
}
