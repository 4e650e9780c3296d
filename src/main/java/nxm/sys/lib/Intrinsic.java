package nxm.sys.lib;

/**
 * A command that runs once: open, process and close.
 */
public abstract class Intrinsic extends Command {
}
