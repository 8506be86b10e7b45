/*
 * Keeps one static registry of objects keyed by string, so controllers and dialogs can register
 * themselves and be looked up from elsewhere. addBean without a name keys the object by its
 * runtime class's simple name, and the class-based getBean looks up the requested class's simple
 * name. Two classes with the same simple name in different packages therefore replace each other.
 * A missed lookup logs an error and returns null rather than throwing.
 */
package alnenex.pub.admin.components;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.LoggerFactory;

public class AdminBeanManager {

    private static final Logger logger = (Logger) LoggerFactory.getLogger(AdminBeanManager.class);
    /**
     * Concurrent map; a later put under an existing key silently replaces the earlier object.
     */
    private static Map<String, Object> cacheMap = Maps.newConcurrentMap();

    public static void addBean(Object obj) {
        String beanName = obj.getClass().getSimpleName();
        Class<Object> aClass = ClassUtil.getClass(obj);
        Object cast = aClass.cast(obj);
        cacheMap.put(beanName, cast);
    }

    public static <T> T getBean(Class<T> clazz) {
        String simpleName = clazz.getSimpleName();
        Object o = cacheMap.get(simpleName);
        if (o != null) {
            return (T) o;
        }
        logger.error("method:get(): Bean缓存不存在{}", simpleName);
        return null;
    }

    /**
     * The class argument only sets the return type, and the lookup uses beanName alone.
     */
    public static <T> T getBean(Class<T> clazz, String beanName) {
        if (StrUtil.isNotBlank(beanName)) {
            Object o = cacheMap.get(beanName);
            if (o != null) {
                return (T) o;
            }
        }
        logger.error("method:get(): Bean缓存不存在{}", beanName);
        return null;
    }

    public static boolean has(String beanName) {
        return cacheMap.containsKey(beanName);
    }

    public static void addBean(Object bean, String beanName) {
        cacheMap.put(beanName, bean);
    }

}
