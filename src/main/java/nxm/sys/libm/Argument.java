/*
 * Holds one compiled step: ArgStack.add sets its kind, token, operator and stack position,
 * parseDone sets its size, mode and rows, and the caller uses kind to choose whether to fill, read
 * or run it.
 */
package nxm.sys.libm;

/**
 * One step of an {@link ArgStack}: an operator, a constant, a variable, an input or an output.
 * The caller runs the steps in order; it fills inputs and variables, takes outputs, and runs the
 * operator of every other step on the step's rows of the stack type.
 */
public class Argument {
  /**
   * The kind of step: 1 an operator (PUSH, POP and &lt;&gt; included), 2 a constant, whose
   * operator puts its values on the stack, 3 a variable, whose values the caller reads into
   * row 0 before the next step (a constant) puts them on the stack, 11 an input, whose values the
   * caller puts into row 0, the new top, and 12 an output, whose row 0 is the top of the stack
   * (an output leaves it there).
   */
  public int kind;
  /** The token of the step: the operator, the constant, the variable or the input or output. */
  public String name;
  /** The operator of kinds 1 and 2, or null. */
  public Operator op;
  /**
   * The rows of the stack the step works on when the stack type is D: for an operator, the rows
   * it takes off, the deepest first, or the new top for one that takes none; for an input, the
   * new top; for an output, the top; for a variable, its own values.
   */
  public double[][] dv;
  /** The rows of the step when the stack type is F, as {@link #dv}. */
  public float[][] fv;
  /** The rows of the step when the stack type is L, as {@link #dv}. */
  public int[][] lv;
  /** The number of elements the operator works on; the caller may lower it for a short read. */
  public int size;
  /** The values per element: 1, or 2 for complex inputs, and so on; a row holds size*mode. */
  public int mode;
  /** A number the caller keeps with the step, such as the index of its file. */
  public int info;

  /** The stack position of row 0, and the number of rows (0 for a variable). */
  final int base;
  final int width;

  /**
   * base is the depth before the step less the rows it takes, and width the larger of rows taken
   * and left: a PUSH at depth 2 gets base 1, width 2, so dv[0] is the top and dv[1] the row above
   * it.
   */
  Argument(int kind, String name, Operator op, int base, int width) {
    this.kind = kind;
    this.name = name;
    this.op = op;
    this.base = base;
    this.width = width;
  }
}
