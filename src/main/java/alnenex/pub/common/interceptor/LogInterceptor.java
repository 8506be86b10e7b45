/*
 * Nutz AOP interceptor that times each intercepted call. It logs the elapsed milliseconds with the
 * command name when the call's sole argument is a MsgModel.
 */
package alnenex.pub.common.interceptor;

import ch.qos.logback.classic.Logger;

import alnenex.pub.vo.MsgModel;

import org.nutz.aop.InterceptorChain;
import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.LoggerFactory;

@IocBean
public class LogInterceptor implements MethodInterceptor {
    private final static Logger logger = (Logger)LoggerFactory.getLogger(LogInterceptor.class);
    @Override
    public void filter(InterceptorChain chain) throws Throwable {
        long startTime = System.currentTimeMillis();
        // The timing covers only doChain. If the call throws, the exception propagates and nothing
        // is logged.
        chain.doChain();
        long entTime = System.currentTimeMillis();

        Object[] args = chain.getArgs();
        // Calls with any other argument shape are timed but not logged.
        if (args !=null && args.length==1 && args[0] instanceof MsgModel){
            MsgModel msgModel = (MsgModel)args[0];
            logger.info(" cmdName:{} 方法执行耗时 {} ms",msgModel.getCmdName(),entTime-startTime);

        }
    }
}
