/*
 * Subclasses DataFile with a constructor that passes its first five arguments to DataFile and
 * keeps the sixth string privately.
 */
package nxm.sys.test;

import nxm.sys.lib.DataFile;

@LIBNXM
public class ChildDataFile extends DataFile {
    private String newArg;

    public ChildDataFile(Object ref, Object name, String types, String formats, int flags, String newArg) {
        super(ref, name, types, formats, flags);
        this.newArg = newArg;

    }
}
