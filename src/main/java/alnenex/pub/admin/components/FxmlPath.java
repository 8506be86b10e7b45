/*
 * Runtime-retained class annotation naming the FXML resource a dialog loads; CustomerDialogFactory
 * reads its value reflectively.
 */
package alnenex.pub.admin.components;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface FxmlPath {
    String value() default "";
}
