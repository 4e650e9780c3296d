/*
 * Serves as the shell's one exception type; because it is unchecked, it passes out of any command
 * method without a throws clause. The constructors only hand the message and cause on to
 * RuntimeException.
 */
package nxm.sys.lib;

/**
 * The unchecked exception of the command shell. A command that calls {@code M.error(...)} ends
 * with one; the shell prints its message and goes on with the next line.
 */
public class MidasException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /** Creates an exception with no message. */
  public MidasException() {
    super();
  }

  /** @param msg the message */
  public MidasException(String msg) {
    super(msg);
  }

  /**
   * @param msg the message
   * @param cause the exception that caused it
   */
  public MidasException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /** @param cause the exception that caused it; its message becomes this one's */
  public MidasException(Throwable cause) {
    // The cause must not be null, since its message is read here.
    super(cause.getMessage(), cause);
  }
}
