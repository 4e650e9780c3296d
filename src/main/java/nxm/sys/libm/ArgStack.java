/*
 * Compiles a calculator's tokens into a list of steps over a stack of rows, checking the stack
 * depth as each step is added. Every parse method goes through add, which records the step's stack
 * position and width and tracks the current and deepest depth; parseStackIn also narrows the row
 * length and fixes the values per element. parseDone must come last: it allocates maxDepth rows
 * once and gives each step views of the rows at its position, so the row a step writes is the same
 * array a later step reads. clear resets the parse state for reuse.
 */
package nxm.sys.libm;

import java.util.Arrays;

import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/**
 * The stack machine of the RPN calculators. The parse methods turn the tokens, in the order
 * given, into steps ({@link #args}) that work on a stack of rows of one number type; a row holds
 * the values of a vector, one value for a number. {@link #parseDone()} makes the stack and gives
 * each step its rows ({@link Argument#dv}); the caller then runs the steps in order, once for each
 * number or block of data.
 */
public class ArgStack {
  /** The number type of the stack: D (double), F (float) or L (int); any other has no rows. */
  public char type;
  /** The number of steps. */
  public int nArgs;
  /** The steps, in the order they run; the first {@link #nArgs} are set. */
  public Argument[] args;

  /**
   * The depth limit that add checks after every step.
   */
  private final int maxStack;
  /**
   * The constructor's row length, which clear restores to len before any input narrows it.
   */
  private final int xfer;
  /** The elements of a row, and the values of an element (with the letter of that mode). */
  private int len;
  private int spa;
  private char modeLetter;
  /**
   * Set by the first input; later inputs must match its values per element and can only shorten
   * the rows.
   */
  private boolean hasInput;
  /**
   * The rows on the stack after the steps added so far, and the most it has held, which sets how
   * many rows parseDone makes.
   */
  private int depth;
  private int maxDepth;

  /**
   * @param maxArgs the number of steps expected (there may be more)
   * @param maxStack the most rows the stack may hold
   * @param type the number type: D, F or L
   * @param len the elements of a row until an input sets them
   * @param flags option bits; none is defined, so 0
   */
  public ArgStack(int maxArgs, int maxStack, char type, int len, int flags) {
    // At least one slot, so the doubling in add always grows the array.
    this.args = new Argument[Math.max(maxArgs, 1)];
    this.maxStack = maxStack;
    this.type = type;
    this.xfer = len;
    clear();
  }

  /** Removes all steps, to parse anew with the same type. */
  public void clear() {
    nArgs = 0;
    depth = 0;
    maxDepth = 0;
    len = xfer;
    spa = 1;
    modeLetter = 'S';
    hasInput = false;
  }

  /**
   * Adds an operator step.
   * @param str the operator's token
   * @param op the operator
   * @throws MidasException if the stack holds too few rows for it
   */
  public void parseOperator(String str, Operator op) {
    add(1, str, op, op.pops, op.pushes);
  }

  /** Adds a step that puts a copy of the top row on the stack. */
  public void parsePush() {
    parseOperator("PUSH", Operators.PUSH);
  }

  /** Adds a step that takes the top row off the stack. */
  public void parsePop() {
    parseOperator("POP", Operators.POP);
  }

  /** Adds a step that swaps the two top rows. */
  public void parseSwap() {
    parseOperator("<>", Operators.SWAP);
  }

  /**
   * Adds a constant step, as {@link #parseConstant(String,Command,boolean,boolean)} without
   * monitoring; a token that is not a constant is an error.
   * @param str the token
   * @param cmd the command whose results give named values
   */
  public void parseConstant(String str, Command cmd) {
    parseConstant(str, cmd, false, false);
  }

  /**
   * Adds a step that puts a constant on the stack: a number, a list of numbers in parentheses or
   * the name of a result holding such a value. Its values fill the row in turn, so one value
   * fills every element. A named value is read now, or, when monitored, by the caller on every
   * run through a variable step (kind 3) in front of the constant step.
   * @param str the token
   * @param cmd the command whose results give named values
   * @param quiet true to return false for a token that is not a constant, false to raise an
   *     error
   * @param monitor true to read a named value on every run
   * @return true if the token is a constant
   * @throws MidasException if the token is not a constant and quiet is false
   */
  public boolean parseConstant(String str, Command cmd, boolean quiet, boolean monitor) {
    // This first conversion only tells literals (a Double or a Data) from named results; the one
    // with type D below gives the values.
    Object literal = Convert.s2o(str, cmd);
    Data value = null;
    try {
      value = (Data) Convert.s2o(str, 'D', cmd);
    } catch (MidasException e) {
      // not a number nor a numeric result
    }
    // A failed conversion and a value with no elements are both refused.
    if (value == null || value.size == 0) {
      if (!quiet) badArg("Bad argument " + str + ": not an operator, a number or a numeric result");
      return false;
    }
    Load load = new Load(value);
    // A monitored name gets a variable step of width 0 whose rows are the Load's own tables, so
    // values the caller writes into them are what the constant step spreads next; literals never
    // change and get no variable step.
    if (monitor && !(literal instanceof Double || literal instanceof Data)) {
      Argument var = add(3, str, null, 0, 0);
      var.dv = new double[][] {load.d};
      var.fv = new float[][] {load.f};
      var.lv = new int[][] {load.l};
    }
    // The constant takes no row and pushes one; e.g. at depth 2 it gets base 2, width 1, and the
    // depth becomes 3.
    add(2, str, load, 0, 1);
    return true;
  }

  /**
   * Adds an input step: the caller puts the input's values into its row, the new top.
   * @param str the input's name
   * @param data the input's buffer; its mode gives the values per element
   * @param n the elements of a row; the rows take the fewest any input gives
   * @return the step
   * @throws MidasException if the input's mode differs from the first input's
   */
  public Argument parseStackIn(String str, Data data, int n) {
    // E.g. a complex input (spa 2) after a scalar one (spa 1) is refused.
    if (hasInput && data.spa != spa) {
      badArg("Input " + str + " has format " + data.getFormat() + "; the first input has mode "
          + modeLetter);
    }
    // Rows take the shortest input: inputs of 1024 and 512 elements give rows of 512.
    len = hasInput ? Math.min(len, n) : n;
    spa = data.spa;
    modeLetter = (char) data.mode;
    hasInput = true;
    return add(11, str, null, 0, 1);
  }

  /**
   * Adds an output step: the caller takes the top row, which stays on the stack.
   * @param str the output's name
   * @return the step
   * @throws MidasException if the stack is empty
   */
  public Argument parseStackOut(String str) {
    // Taking one row and leaving one needs a row on the stack and keeps the depth, so the output's
    // row is the current top.
    return add(12, str, null, 1, 1);
  }

  /** Ends the parse: makes the stack and gives each step its rows, size and mode. */
  public void parseDone() {
    // Rows are sized once from the final len and spa, e.g. 512 elements of mode 2 give 1024
    // values.
    int n = len * spa;
    double[][] d = (type == 'D') ? new double[maxDepth][n] : null;
    float[][] f = (type == 'F') ? new float[maxDepth][n] : null;
    int[][] l = (type == 'L') ? new int[maxDepth][n] : null;
    for (int i = 0; i < nArgs; i++) {
      Argument arg = args[i];
      arg.size = len;
      arg.mode = spa;
      // Variables (width 0) keep the Load tables given to them in parseConstant.
      if (arg.width == 0) continue;
      // copyOfRange copies only the outer array, so steps at overlapping positions share the same
      // row arrays; this is how one step's result reaches the next.
      if (d != null) arg.dv = Arrays.copyOfRange(d, arg.base, arg.base + arg.width);
      if (f != null) arg.fv = Arrays.copyOfRange(f, arg.base, arg.base + arg.width);
      if (l != null) arg.lv = Arrays.copyOfRange(l, arg.base, arg.base + arg.width);
    }
  }

  /**
   * Raises an error about the arguments.
   * @param msg the message
   * @throws MidasException always
   */
  public void badArg(String msg) {
    throw new MidasException(msg);
  }

  /** @return the format of the rows' values: the mode of the inputs (S without one) and the type */
  public String getFormat() {
    return "" + modeLetter + type;
  }

  /** Adds a step that takes pops rows off the stack and leaves pushes rows in their place. */
  private Argument add(int kind, String str, Operator op, int pops, int pushes) {
    // Both checks run before anything is recorded, so a refused step leaves the parse unchanged.
    if (depth < pops) badArg("Too few values on the stack for " + str);
    if (depth - pops + pushes > maxStack) badArg("Too many values on the stack at " + str);
    // A step's rows start at the deepest row it takes and cover the larger of the rows taken and
    // left; e.g. a binary operator at depth 3 gets base 1, width 2, and the depth becomes 2.
    Argument arg = new Argument(kind, str, op, depth - pops, Math.max(pops, pushes));
    depth += pushes - pops;
    maxDepth = Math.max(maxDepth, depth);
    // Doubling keeps adding cheap when there are more steps than maxArgs.
    if (nArgs == args.length) args = Arrays.copyOf(args, nArgs * 2);
    args[nArgs++] = arg;
    return arg;
  }

  /** Puts a constant's values on the stack, in turn until the row is full. */
  private static final class Load extends Operator {
    final double[] d;
    final float[] f;
    final int[] l;

    Load(Data value) {
      super(0, 1);
      // Tables are made in all three types, so the step works whatever the stack type turns out to
      // be.
      int n = value.size * value.spa;
      d = new double[n];
      f = new float[n];
      l = new int[n];
      value.toArray(d);
      value.toArray(f);
      value.toArray(l);
    }

    @Override
    public void process(double[][] s, int size, int mode) {
      // Values are taken in turn and repeat: a constant (1, 2) on a row of 5 values gives 1, 2, 1,
      // 2, 1; count caps the loop at the row length.
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) s[0][i] = d[i % d.length];
    }

    @Override
    public void process(float[][] s, int size, int mode) {
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) s[0][i] = f[i % f.length];
    }

    @Override
    public void process(int[][] s, int size, int mode) {
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) s[0][i] = l[i % l.length];
    }
  }
}
