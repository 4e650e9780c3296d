/*
 * Hands messages from any thread to one taker in arrival order; put, remove and take all lock the
 * same object, so each change to the list is made whole before the next one starts.
 */
package nxm.sys.lib;

import java.util.LinkedList;

/**
 * The queue of messages that wait for a command's own thread. Any thread may put; the command
 * takes them in order.
 */
public class MessageQueue {
  private final LinkedList<Message> queue = new LinkedList<>();

  /** @param msg the message to queue */
  public synchronized void put(Message msg) {
    queue.add(msg);
  }

  /**
   * Queues a new message.
   * @param name the name
   * @param info the number
   * @param data the data
   * @param quals the qualifiers
   */
  public void put(String name, int info, Object data, Object quals) {
    // This form takes no lock itself; it builds the message and goes through the locked put.
    put(new Message(name, info, data, quals));
  }

  /** @param name the name of the messages to drop from the queue */
  public synchronized void remove(String name) {
    // Drops every queued message of that name, not only the first, and keeps the order of the
    // rest.
    queue.removeIf(m -> m.name.equals(name));
  }

  /** @return the first message, taken off the queue, or null when it is empty */
  public synchronized Message take() {
    return queue.poll();
  }
}
