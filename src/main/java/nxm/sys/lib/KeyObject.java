/*
 * Reads and writes named keys on arbitrary objects by reflection, so a table of settings can be
 * applied to any object. An object that is a Keyable handles its own keys. For any other object,
 * getKey and setKey search the public instance methods on each call and call the first one that
 * matches. Values for setters go through convert when they are not already of the parameter type.
 * Every reflective call goes through invoke, which turns failures into a MidasException that names
 * the key and the class.
 */
package nxm.sys.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;

/**
 * Reads and sets the keys of any object: through {@link Keyable} when it is one, else through
 * its public methods, matched by name without regard to case. A key K is read by a method with
 * no parameters named getK, isK, toK or K (tried in that order), and set by a method named setK
 * with one parameter. Static methods and those of Object do not count. A key that a
 * {@link Chainable} object does not take is set on the next link of its chain.
 */
public class KeyObject {
  /** The prefixes of the methods that read a key, in the order they are tried. */
  private static final String[] GETTERS = {"get", "is", "to", ""};
  /** The words that make a boolean false. */
  private static final String FALSE_WORDS = ",FALSE,F,NO,OFF,0,,";
  /** The flag of {@link #setKeys(Object,Table,Object,int)} that skips unknown keys quietly. */
  private static final int QUIET = 1;

  /**
   * All members are static, so no instance is ever made.
   */
  private KeyObject() {
  }

  /**
   * @param obj the object, may be null
   * @param key the key
   * @return its value, or null when obj has no such key
   * @throws MidasException when the method reading the key fails
   */
  public static Object getKey(Object obj, String key) {
    if (obj == null || key == null) return null;
    if (obj instanceof Keyable) return ((Keyable) obj).getKey(key);
    // The prefix loop is the outer loop so that a getK method beats an isK method whichever order
    // getMethods lists them in. Within one prefix, the first method that getMethods returns wins.
    for (String prefix : GETTERS) {
      for (Method m : obj.getClass().getMethods()) {
        // A void method or one that takes parameters is never called, even when its name matches.
        if (m.getParameterCount() == 0 && m.getReturnType() != void.class && counts(m)
            && m.getName().equalsIgnoreCase(prefix + key)) {
          return invoke(m, obj, key);
        }
      }
    }
    return null;
  }

  /**
   * Sets the keys of an object from a table, warning about the keys it does not take.
   * @param obj the object
   * @param t the keys and their values
   */
  public static void setKeys(Object obj, Table t) {
    setKeys(obj, t, null, 0);
  }

  /**
   * Sets the keys of an object from a table: a Keyable takes each through its setKey; otherwise
   * the value is converted to the type the setter takes: String, int, long, short, float,
   * double (and their boxes), boolean (false for FALSE, F, NO, OFF, 0 or empty text), or Time
   * (see {@link Time#toTime(Object)}).
   * @param obj the object
   * @param t the keys and their values; null sets nothing
   * @param ref the command or other object that asks, which names it in warnings; may be null
   * @param flags 1 to skip the keys obj does not take without a warning
   * @throws MidasException when a setter fails
   */
  public static void setKeys(Object obj, Table t, Object ref, int flags) {
    if (obj == null || t == null) return;
    for (Map.Entry<String,Object> e : t.entrySet()) {
      // A key that was taken, or any key when the QUIET bit is set, goes straight on to the next
      // entry. Otherwise the key gets a warning, and the rest of the table is still applied.
      if (setKey(obj, e.getKey(), e.getValue()) || (flags & QUIET) != 0) continue;
      String msg = obj.getClass().getSimpleName() + " has no key " + e.getKey()
          + ((ref instanceof Command) ? " (in " + ((Command) ref).MA.name + ")" : "");
      if (ref instanceof Command) ((Command) ref).M.warning(msg);
      else Shell.warning(msg);
    }
  }

  /** @return true when obj, or a next link of its chain, took the key; a Keyable takes every key (it warns itself) */
  private static boolean setKey(Object obj, String key, Object value) {
    if (obj instanceof Keyable) {
      ((Keyable) obj).setKey(key, value);
      return true;
    }
    // Pass 0 only takes setters whose parameter already accepts the value as it is; pass 1
    // converts. For a String "5" with both setK(String) and setK(int) present, the String setter
    // wins no matter how getMethods orders them.
    for (int pass = 0; pass < 2; pass++) {
      for (Method m : obj.getClass().getMethods()) {
        if (m.getParameterCount() != 1 || !counts(m)) continue;
        if (!m.getName().equalsIgnoreCase("set" + key)) continue;
        Class<?> type = m.getParameterTypes()[0];
        // A null value fails both passes, since isInstance(null) is false and convert gives null.
        // Such a key falls through to the chain and, unless a Keyable takes it, ends in a warning.
        Object v = (pass == 0) ? (type.isInstance(value) ? value : null) : convert(value, type);
        if (v != null) {
          invoke(m, obj, key, v);
          return true;
        }
      }
    }
    // The next link is tried recursively with the same value. The next != obj test stops only a
    // link that points to itself; a longer cycle is not checked here.
    Object next = (obj instanceof Chainable) ? ((Chainable) obj).getNextLink() : null;
    return next != null && next != obj && setKey(next, key, value);
  }

  /** @return the value as the type, or null when it can not be one */
  private static Object convert(Object value, Class<?> type) {
    // Null, or a value already of the type, passes through unchanged.
    if (value == null || type.isInstance(value)) return value;
    if (type == String.class) return value.toString();
    if (type == Time.class) return Time.toTime(value);
    if (type == boolean.class || type == Boolean.class) {
      if (value instanceof Number) return ((Number) value).doubleValue() != 0;
      // The text is trimmed, upper-cased and wrapped in commas before the lookup, so " off"
      // becomes ",OFF," and gives false, while "yes" gives true.
      return FALSE_WORDS.indexOf("," + value.toString().trim().toUpperCase() + ",") < 0;
    }
    Number n = Convert.o2n(value);
    if (n == null) return null;
    if (type == double.class || type == Double.class) return n.doubleValue();
    if (type == float.class || type == Float.class) return n.floatValue();
    // Rounding goes to the nearest value, so 2.6 becomes 3 and -2.5 becomes -2. The narrowing
    // casts to int and short keep only the low bits of a larger long.
    if (type == int.class || type == Integer.class) return (int) Math.round(n.doubleValue());
    if (type == long.class || type == Long.class) return Math.round(n.doubleValue());
    if (type == short.class || type == Short.class) return (short) Math.round(n.doubleValue());
    return null;
  }

  /** @return true for a public method of the object, not static and not one of Object */
  private static boolean counts(Method m) {
    return !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class;
  }

  private static Object invoke(Method m, Object obj, String key, Object... args) {
    Throwable c;
    try {
      // With no args (getters) the varargs array is empty, which suits a method with no
      // parameters.
      return m.invoke(obj, args);
    } catch (InvocationTargetException e) {
      c = e.getCause();
      // A MidasException thrown by the method itself is rethrown as it is. Any other cause, or an
      // access failure, is wrapped with the key and the class name.
      if (c instanceof MidasException) throw (MidasException) c;
    } catch (IllegalAccessException e) {
      c = e;
    }
    throw new MidasException("Key " + key + " of " + obj.getClass().getSimpleName() + ": " + c, c);
  }
}
