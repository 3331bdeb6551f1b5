// Stand-in for the host server (not the real one): marks a class whose objects are converted to generic data records.
package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GDCType
{
    String uuid();

    Class<?> factoryClass();
}
