package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose messages need special handling by the logging set-up.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SpecialLoggingRequired {
}
