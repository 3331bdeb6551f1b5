// Stand-in for the host server (not the real one): marks a getter whose value is an element of the converted record.
package egr.generic.gdr.convert.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GDCElement
{
    int id();

    String name();
}
