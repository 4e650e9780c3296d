/*
 * Gives a windowed primitive a queue where other threads leave messages, and drains it on the
 * primitive's own thread through takeMessages, handing each message to processMessage, which
 * subclasses override.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.MessageHandler;
import nxm.sys.libg.MWindow;

/**
 * A primitive with a window. Messages to it from other threads (its window's, say) wait in
 * {@link #MQ} until its own thread takes them, between calls of process.
 */
public abstract class GPrimitive extends Primitive implements MessageHandler {
  /** The window. */
  public MWindow MW;
  /** The messages that wait for the primitive's own thread. */
  public MessageQueue MQ = new MessageQueue();

  /**
   * Handles a message.
   * @param msg the message
   * @return 0 when handled, -1 to keep it queued, 9 to end the primitive
   */
  @Override
  public int processMessage(Message msg) {
    // By default every message counts as handled.
    return 0;
  }

  /**
   * Sends a message to the primitive's owner. In the shell a primitive has none, so the message
   * is only printed when the primitive runs with /V.
   * @param msg the message
   */
  public void sendMessage(Message msg) {
    if (verbose) M.println(msg.toString());
  }

  /**
   * Sends a message to the primitive's owner.
   * @param name the name
   * @param info the number
   * @param data the data
   */
  public void sendMessage(String name, int info, Object data) {
    sendMessage(new Message(name, info, data, null, this));
  }

  /** @return true when called on the primitive's own thread */
  public boolean thisIsMe() {
    // Compares thread identity with runThread, the thread the primitive runs on.
    return Thread.currentThread() == runThread;
  }

  @Override
  int takeMessages() {
    // The queue is emptied into a list before any message is handled, so messages that arrive
    // meanwhile wait for the next call.
    List<Message> list = new ArrayList<>();
    Message m;
    while ((m = MQ.take()) != null) list.add(m);
    for (Message msg : list) {
      // The first 9 stops the loop at once and is passed up; later messages in the list are not
      // handled.
      if (processMessage(msg) == 9) return 9;
    }
    return 0;
  }
}
