package nxm.sys.inc;

import nxm.sys.lib.Message;

/**
 * An object that handles messages sent to it.
 */
public interface MessageHandler {
  /**
   * Processes a message.
   * @param msg the message
   * @return 0 if handled, -1 to have it queued again, 9 to finish the owner
   */
  int processMessage(Message msg);
}
