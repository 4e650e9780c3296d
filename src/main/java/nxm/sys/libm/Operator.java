/*
 * Base of every stack step with a run-time action: ArgStack.add reads pops and pushes to check and
 * move the depth, and the caller later calls the process overload of the stack type with the
 * step's rows, size and mode. The operators shown write their result in place into the first row
 * given, which after the step is the top.
 */
package nxm.sys.libm;

/**
 * A step of the calculators' stack machine ({@link ArgStack}) that takes rows off the stack and
 * puts its results back in their place, element by element. It is given the rows it works on,
 * the deepest first (see {@link Argument#dv}); of each row it uses {@code size*mode} values.
 */
public abstract class Operator {
  /** The number of rows the operator takes off the stack. */
  final int pops;
  /** The number of rows it leaves in their place. */
  final int pushes;

  /**
   * @param pops the number of rows it takes off the stack
   * @param pushes the number of rows it leaves in their place
   */
  Operator(int pops, int pushes) {
    this.pops = pops;
    this.pushes = pushes;
  }

  /**
   * Runs the operator on rows of doubles, in place.
   * @param stack the rows it works on, the deepest first
   * @param size the number of elements
   * @param mode the values per element
   */
  public abstract void process(double[][] stack, int size, int mode);

  /**
   * Runs the operator on rows of floats, in place.
   * @param stack the rows it works on, the deepest first
   * @param size the number of elements
   * @param mode the values per element
   */
  public abstract void process(float[][] stack, int size, int mode);

  /**
   * Runs the operator on rows of ints, in place.
   * @param stack the rows it works on, the deepest first
   * @param size the number of elements
   * @param mode the values per element
   */
  public abstract void process(int[][] stack, int size, int mode);

  /** @return the values to work on: size*mode, at most the row length n */
  static int count(int n, int size, int mode) {
    // Caps the work at the row so a larger size cannot run past it: a row of 6 values with size 4
    // and mode 2 gives 6.
    return Math.min(n, size * mode);
  }
}
