/*
 * Service base that looks up its DAO in the shared Ioc container once, at construction.
 * IocBeanManager.ioc must therefore be set before any service is created.
 */
package alnenex.common.base;

import alnenex.common.components.IocBeanManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.nutz.dao.Condition;

/**
 * 服务基类，D为该服务的DAO(从Ioc中取得)，T为实体类型
 */
public class BaseService<D extends BaseDao<T>, T> {

    protected D baseDao;

    @SuppressWarnings("unchecked")
    public BaseService() {
        Class<?> clazz = getClass();
        Type type = clazz.getGenericSuperclass();
        // Climbs the hierarchy until it meets BaseService<D, T> itself, so indirect subclasses
        // still find D. For XService extends BaseService<XDao, X>, the first pass matches.
        while (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != BaseService.class) {
            clazz = clazz.getSuperclass();
            type = clazz.getGenericSuperclass();
        }
        baseDao = IocBeanManager.ioc.get((Class<D>) ((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public T fetch(Condition cnd) {
        return baseDao.selectByCnd(cnd);
    }

    public int clear() {
        return baseDao.clear();
    }
}
