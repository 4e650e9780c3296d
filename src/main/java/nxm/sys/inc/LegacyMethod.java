package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method kept for older callers; the value names its replacement.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface LegacyMethod {
  /** @return an optional remark, such as the release it was added in */
  String value() default "";
}
