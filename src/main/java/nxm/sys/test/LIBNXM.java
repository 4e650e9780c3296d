package nxm.sys.test;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nxm.sys.inc.InternalUseOnly;

/**
 * Annotation to denote Java code that is used by other system code.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@InternalUseOnly
@LIBNXM
public @interface LIBNXM {
}
