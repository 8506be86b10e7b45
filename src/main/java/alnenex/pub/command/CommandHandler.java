/*
 * Static registry that maps command names to ICommand beans. initCommandRegister asks each
 * @Command bean to register itself, and exceCommand then looks up a message's command name and
 * delegates to that bean. Registration must happen before messages arrive, or every lookup returns
 * null.
 */
package alnenex.pub.command;

import alnenex.common.components.IocBeanManager;
import alnenex.common.result.msg.ResultMsg;
import alnenex.pub.vo.MsgModel;
import alnenex.pub.vo.SocketMsgModel;

import java.util.concurrent.ConcurrentHashMap;

import org.nutz.ioc.Ioc;

public class CommandHandler
{
    /**
     * Shared by all threads. Several names may point at one bean, and registering a name again
     * replaces its earlier bean.
     */
    private static final ConcurrentHashMap<String,ICommand> commandConcurrentHashMap = new ConcurrentHashMap<>();

    public static void registerToHandler(String cmd , ICommand command){
        commandConcurrentHashMap.put(cmd,command);
    }

    public static void registerToHandler(String[] cmds , ICommand command){
        for(String cmd : cmds){
            commandConcurrentHashMap.put(cmd,command);
        }
    }

    /**
     * Unknown names return null; a null name makes the ConcurrentHashMap lookup throw
     * NullPointerException.
     */
    public static ResultMsg exceCommand(MsgModel msgModel){
        String cmd = msgModel.getCmdName();
        ICommand command = commandConcurrentHashMap.get(cmd);
        if(command!=null){
            return command.execute(msgModel);
        }
        return null;
    }
    public static ResultMsg exceCommand(SocketMsgModel socketMsgModel){
        String cmd = socketMsgModel.getCmdName();
        ICommand command = commandConcurrentHashMap.get(cmd);
        if(command!=null){
            return command.execute(socketMsgModel);
        }
        return null;
    }

    public static void initCommandRegister(){
        Ioc ioc = IocBeanManager.ioc;
        String[] namesByAnnotation = ioc.getNamesByAnnotation(Command.class);
        for(String name : namesByAnnotation){
            // Each name must resolve to an ICommand bean; its init then calls registerToHandler
            // with its own names.
            ICommand iCommand = ioc.get(ICommand.class,name);
            iCommand.init();
        }
    }
}
