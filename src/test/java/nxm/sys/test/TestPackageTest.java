package nxm.sys.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import nxm.sys.inc.InternalUseOnly;

/** The helpers of the test package that stand alone: the LIBNXM marker and the query sample. */
class TestPackageTest {

  @Test
  void libnxmMarksItselfAndIsSeenAtRunTime() {
    assertNotNull(LIBNXM.class.getAnnotation(LIBNXM.class));
    assertNotNull(LIBNXM.class.getAnnotation(InternalUseOnly.class));
  }

  @Test
  void querySampleCountsBeforeItReadsAndSizesItsArrayByTheCount() {
    QuerySampleClass q = new QuerySampleClass("hello");
    QuerySampleClass.setCount(QuerySampleClass.COUNT_DEFAULT);
    assertEquals(0, QuerySampleClass.countSizeArray("x").length);
    assertEquals(1, q.getCount());
    assertEquals(2, new QuerySampleClass().getCount());
    assertArrayEquals(new String[] {"hello", "hello"}, q.getArrayOfGreeting());
    assertEquals("hello, my count is 2", q.toString());
  }
}
