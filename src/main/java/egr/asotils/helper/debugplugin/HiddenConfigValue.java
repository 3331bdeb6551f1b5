/*
 * Marks a config method whose value the debug view masks with replaceWith, or drops when remove is
 * set.
 */
package egr.asotils.helper.debugplugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HiddenConfigValue {
    boolean remove() default false;
    String replaceWith() default "************";
}
