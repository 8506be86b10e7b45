/*
 * Static holder for the single Ioc container, which BaseService reads.
 */
package alnenex.common.components;

import org.nutz.ioc.Ioc;

/**
 * 程序唯一的Ioc容器，启动时由AlnenexApplication创建
 */
public class IocBeanManager {

    public static Ioc ioc;
}
