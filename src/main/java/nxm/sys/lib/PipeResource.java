/*
 * Declares a type with a private constructor and no members, so no instance of it can be made
 * outside the class.
 */
package nxm.sys.lib;

/**
 * The resource of a pipe between commands. This shell runs commands one at a time on files, so
 * no pipe is ever made; the type is here for the readers that keep a reference to one.
 */
public class PipeResource {
  private PipeResource() {
  }
}
