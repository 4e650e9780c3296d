package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that is public for use by other system code only; it may change without notice.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface InternalUseOnly {
  /** @return an optional remark, such as the release it was added in */
  String value() default "";
}
