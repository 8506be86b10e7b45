/*
 * Runtime marker on IoC beans that CommandHandler.initCommandRegister finds and initializes as
 * ICommand handlers.
 */
package alnenex.pub.command;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Command
{
    // Optional label, empty by default.
    String name() default "";
}
