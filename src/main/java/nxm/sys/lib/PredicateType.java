/*
 * Stores typed tests under value names and applies them to untyped values. Each test is wrapped,
 * when it is created, into a Predicate<Object> that casts its argument to the test's type. Before
 * calling it, passesFilter turns a value of another type into that type where it can, so the cast
 * never sees a value it cannot take.
 */
package nxm.sys.lib;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A test of one named value, kept in a filter: a map of value names to tests, which a value set
 * passes when each of its named values passes its test.
 */
public class PredicateType {
  private final Predicate<Object> test;
  private final Class<?> type;

  private <T> PredicateType(Predicate<T> test, Class<T> type) {
    this.type = type;
    // type.cast throws ClassCastException for a value of another type, which is why passesFilter
    // checks or converts the value before calling the wrapped test.
    this.test = v -> test.test(type.cast(v));
  }

  /** @return a new, empty filter */
  public static Map<String, PredicateType> getNewPredicateTypeMap() {
    return new HashMap<>();
  }

  /**
   * Puts a test of one value into a filter, replacing any test of that name.
   * @param <T> the type of the value the test takes
   * @param map the filter
   * @param key the value's name
   * @param test the test
   * @param type the type of the value the test takes
   */
  public static <T> void addKeyFunction(Map<String, PredicateType> map, String key, Predicate<T> test,
      Class<T> type) {
    map.put(key, new PredicateType(test, type));
  }

  /**
   * @param map the filter
   * @param key the value's name
   * @param value the value, or null when there is none
   * @return true when the filter has no test of that name, or the value passes it; a missing
   *     value, or one that is not of the test's type (a String test takes any value as text, a
   *     Double test any number), fails
   */
  public static boolean passesFilter(Map<String, PredicateType> map, String key, Object value) {
    PredicateType p = map.get(key);
    if (p == null) return true;
    if (value == null) return false;
    if (!p.type.isInstance(value)) {
      if (p.type == String.class) {
        value = value.toString();
      } else if (p.type == Double.class && Convert.o2n(value) != null) {
        value = Convert.o2n(value).doubleValue();
      } else {
        return false;
      }
    }
    return p.test.test(value);
  }
}
