/*
 * Keeps a set of constants of one enum as a mask: forType makes an empty EnumSet for the class and
 * adds each starting value through set, and isSet then tests whether a constant is in the set.
 */
package nxm.sys.lib;

import java.util.EnumSet;

/**
 * A set of the constants of one enum, used as a mask of options.
 * @param <E> the enum
 */
public class MaskValue<E extends Enum<E>> {
  private final EnumSet<E> set;

  private MaskValue(Class<E> c) {
    set = EnumSet.noneOf(c);
  }

  /**
   * Makes a mask of an enum's constants.
   * @param <E> the enum
   * @param c the enum's class
   * @param values the constants set at the start (may be empty)
   * @return the mask
   */
  public static <E extends Enum<E>> MaskValue<E> forType(Class<E> c, E[] values) {
    MaskValue<E> m = new MaskValue<>(c);
    // A duplicate in values is harmless, since adding a constant twice leaves the set as it was,
    // and an empty array gives an empty mask.
    for (E v : values) {
      m.set(v);
    }
    return m;
  }

  /** @param value the constant to set */
  public void set(E value) {
    set.add(value);
  }

  /**
   * @param value a constant
   * @return true if it is set
   */
  public boolean isSet(E value) {
    return set.contains(value);
  }
}
