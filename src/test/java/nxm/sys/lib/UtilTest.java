/*
 * Checks Util's reflective lookups, which find a public method, constructor or field from its
 * signature text, and its comparisons, which treat values as numbers when both parse and as text
 * otherwise.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nxm.sys.test.QuerySampleClass;

/** Util: querying a library by signature text, and comparing values as numbers or text. */
class UtilTest {

  @Test
  void queriesTheSampleClassBySignature() throws Exception {
    // Resets the static count to 0 first, so the value read after construction does not depend on
    // earlier use of the class.
    Util.getMethod("nxm.sys.test.QuerySampleClass.setCount(int)", true).invoke(null, 0);
    Object q = Util.getConstructor("nxm.sys.test.QuerySampleClass(java.lang.String)", true).newInstance("hi");
    // getCount counts before it reads, and the count sizes the greeting array.
    assertEquals(1, Util.getMethod("nxm.sys.test.QuerySampleClass.getCount()", true).invoke(q));
    assertEquals(1, ((QuerySampleClass)q).getArrayOfGreeting().length);
    assertEquals(0, Util.getField("nxm.sys.test.QuerySampleClass.COUNT_DEFAULT", true).get(null));
    // Only public members are found.
    assertNull(Util.getMethod("nxm.sys.test.QuerySampleClass.getGreeting()", false));
    // count is not public, so its lookup with true fails with MidasException.
    assertThrows(MidasException.class, () -> Util.getField("nxm.sys.test.QuerySampleClass.count", true));
  }

  @Test
  void comparesNumbersByValueAndTheRestAsText() {
    // "1.0" and 1 are equal as numbers.
    assertTrue(Util.equals("1.0", 1));
    assertTrue(Util.compare("10", 9) > 0);
    // "9x" is not a number, so both values are compared as text, and "10" sorts before "9x".
    assertTrue(Util.compare("10", "9x") < 0);
  }
}
