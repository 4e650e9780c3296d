package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code whose interface is provisional and may change.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ProvisionalUseOnly {
  /** @return an optional remark, such as the release it was added in */
  String value() default "";
}
