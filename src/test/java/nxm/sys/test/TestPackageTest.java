/*
 * Checks that LIBNXM carries itself and InternalUseOnly as annotations kept at run time, since
 * getAnnotation sees only those.
 */
package nxm.sys.test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import nxm.sys.inc.InternalUseOnly;

/** The marker of the system library's test helpers. */
class TestPackageTest {

  @Test
  void libnxmMarksItselfAndIsSeenAtRunTime() {
    assertNotNull(LIBNXM.class.getAnnotation(LIBNXM.class));
    assertNotNull(LIBNXM.class.getAnnotation(InternalUseOnly.class));
  }
}
