/*
 * Caches one instance per class, each made by its no-arg constructor.
 */
package alnenex.common.factory;

import cn.hutool.core.util.ReflectUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类缓存的单例(无参构造)
 */
public class ServiceSingleFactory {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> clazz) {
        // computeIfAbsent builds each instance at most once, even under concurrent calls. If
        // construction fails, nothing is cached.
        return (T) INSTANCES.computeIfAbsent(clazz, ReflectUtil::newInstance);
    }
}
