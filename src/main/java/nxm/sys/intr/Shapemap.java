/*
 * Runs SHAPEMAP functions on a shapefile named by LABEL. The extension is checked before any work,
 * and CREATE or COORDS then builds a ShapeMap around that file. CREATE also checks that the P1
 * output is a shapefile, feeds the P3, /REPLACE and /COORDS tables to fileCreationInit, and writes
 * the file using the P2 property name, upper-cased, with NAME as the default. COORDS passes the
 * /LIMITS table to coordsList.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MapFileTools;
import nxm.sys.lib.Table;

/** Interface to the Shapemap class
 * 
 */
public class Shapemap extends Intrinsic {
    private MapFileTools.ShapeMap shapeMap;
    
    @Override
    public int process() {
        String func = MA.getS("FUNC");
        FileName bfFname = MA.getFileName("LABEL");  
        BaseFile bf = null;
        
        // An unsupported extension skips the whole switch, so an unknown FUNC then gives no
        // warning.
        if (MapFileTools.isFileSupported(M, bfFname, "SHAPEMAP", func, "LABEL", "shp")) {
            switch (func) {                
                case "CREATE":
                    // CREATE wraps the name in a plain BaseFile, while COORDS lets getInstanceFor
                    // pick the file class.
                    bf = new BaseFile(M, bfFname);
                    shapeMap = new MapFileTools(M).new ShapeMap(bf);
                    createFile();
                    break;
                case "COORDS":
                    bf = BaseFile.getInstanceFor(M, bfFname);
                    shapeMap = new MapFileTools(M).new ShapeMap(bf);
                    Table limitsTbl = MA.getTable("/LIMITS");
                    shapeMap.coordsList(limitsTbl);
                    break;
                default:
                    M.warning("Unsupported function: " + func);
                    break;
            }
        } 
        
        return 9;
    }
    
    private void createFile() {
        FileName fname = MA.getFileName("P1");
        if (MapFileTools.isFileSupported(M, fname, "SHAPEMAP", "CREATE", "P1", "shp")) {
            Table actionTbl = MA.getTable("P3");            
            Table replaceCoordsTable = MA.getTable("/REPLACE");            
            Table coordsInfoTbl = MA.getTable("/COORDS");
            shapeMap.fileCreationInit(actionTbl, replaceCoordsTable, coordsInfoTbl);
            
            String propName = MA.getS("P2", "NAME").toUpperCase();
            shapeMap.createFileFromShp(fname, propName);
        }
    }
}
