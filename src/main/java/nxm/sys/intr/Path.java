/*
 * Reloads the command dictionary: CONFIGURE K runs first, then CONFIGURE C for each non-empty
 * entry of OPT.PATH, last entry first.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;

/**
 * Reloads the command dictionary from the options on OPT.PATH (PATH,REDO), so that changes to
 * their commands.cnf files take effect.
 */
public class Path extends Intrinsic {
  @Override
  public int process() {
    String[] opts = MR.getS("OPT.PATH").split(",");
    Shell.runCommand(M, "CONFIGURE K");
    for (int i = opts.length - 1; i >= 0; i--) {
      if (!opts[i].isEmpty()) Shell.runCommand(M, "CONFIGURE C " + opts[i]);
    }
    return 9;
  }
}
