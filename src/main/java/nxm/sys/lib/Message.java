/*
 * Carries one named message with a number, data, qualifiers and the handlers it goes between.
 * Every constructor passes its arguments to the six-argument one, which alone stores the fields,
 * and the arguments it leaves out become null. The fields are public, so code may read and change
 * them directly as well as through the getters.
 */
package nxm.sys.lib;

/**
 * A message between the parts of a running command, such as a window and its primitive.
 */
public class Message {
  /** The name, such as "ZOOM" or "SELECT". */
  public String name;
  /** A number that goes with the name. */
  public int info;
  /** The data. */
  public Object data;
  /** The qualifiers, often a Table. */
  public Object quals;
  /** The handler the message is sent to. */
  public Object to;
  /** The handler that sent the message. */
  public Object from;

  /**
   * @param name the name
   * @param info the number
   * @param data the data
   */
  public Message(String name, int info, Object data) {
    this(name, info, data, null, null, null);
  }

  /**
   * @param name the name
   * @param info the number
   * @param data the data
   * @param quals the qualifiers
   */
  public Message(String name, int info, Object data, Object quals) {
    // The qualifiers come last here but after to and from in the six-argument form, so to and from
    // stay null.
    this(name, info, data, null, null, quals);
  }

  /**
   * @param name the name
   * @param info the number
   * @param data the data
   * @param to the handler it is sent to
   * @param from the handler that sends it
   */
  public Message(String name, int info, Object data, Object to, Object from) {
    this(name, info, data, to, from, null);
  }

  /**
   * @param name the name
   * @param info the number
   * @param data the data
   * @param to the handler it is sent to
   * @param from the handler that sends it
   * @param quals the qualifiers
   */
  public Message(String name, int info, Object data, Object to, Object from, Object quals) {
    this.name = name;
    this.info = info;
    this.data = data;
    this.to = to;
    this.from = from;
    this.quals = quals;
  }

  /** @return the name */
  public String getName() {
    return name;
  }

  /** @return the data */
  public Object getData() {
    return data;
  }

  /** @return the qualifiers */
  public Object getQuals() {
    return quals;
  }

  @Override
  public String toString() {
    // Only the name, number and data are shown; the qualifiers and the two handlers are left out
    // of the text.
    return "Message " + name + " info=" + info + " data=" + data;
  }
}
