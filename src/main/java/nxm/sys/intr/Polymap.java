/*
 * Runs one POLYMAP function, chosen by FUNC, against a PolyMap built over the LABEL data file.
 * CREATE checks that the P1 file is GeoJSON or a shapefile, passes the P3 action table and the
 * /REPLACE and /COORDS tables to fileCreationInit, and then converts the file with the create
 * method for that format. COORDS hands the /LIMITS table to coordsList. CONCAT, SPLIT and THIN
 * only issue a warning, as does any other function name.
 */
package nxm.sys.intr;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MapFileTools;
import nxm.sys.lib.Table;

/** Interface to the Polymap class
 * 
 */
public class Polymap extends Intrinsic {
    /**
     * Color index that CREATE uses when /COLOR is not given.
     */
    private final double DEFAULT_COLOR_IDX = 2.0;
    private MapFileTools.PolyMap polyMap;
    
    @Override
    public int process() {
        String func = MA.getS("FUNC");
        DataFile df = MA.getDataFile("LABEL");
        // The PolyMap is built before the switch, so it exists for every function, including
        // unknown names that only warn.
        polyMap = new MapFileTools(M).new PolyMap(df);
        
        switch (func) {
            case "CREATE":
                createFile();
                break;
            case "CONCAT":
                concatFiles();
                break;
            case "COORDS":
                Table limitsTbl = MA.getTable("/LIMITS");
                polyMap.coordsList(limitsTbl);
                break;
            case "SPLIT":
                split();
                break;
            case "THIN":
                thin();
                break;
            default:
                M.warning("Unsupported function: " + func);
                break;
        }
        
        return 9;
    }
    
    private void createFile() {
        FileName fname = MA.getFileName("P1");
        // Nothing is read or created unless the P1 extension is geojson or shp.
        if (MapFileTools.isFileSupported(M, fname, "POLYMAP", "CREATE", "P1", "geojson,shp")) {
            Table actionTbl = MA.getTable("P3");  
            double colorIdx = MA.getD("/COLOR", DEFAULT_COLOR_IDX);
            Table replaceCoordsTable = MA.getTable("/REPLACE");            
            Table coordsInfoTbl = MA.getTable("/COORDS");
            // Called once for both formats, ahead of the create call for the chosen format.
            polyMap.fileCreationInit(actionTbl, replaceCoordsTable, coordsInfoTbl);
            
            if ("geojson".equals(fname.getExt())) {
                // GeoJSON property names are lower-cased, and P2 has no default here. The
                // shapefile branch upper-cases P2 and falls back to NAME. /INNER defaults to on.
                String propName = MA.getS("P2").toLowerCase();
                boolean handleInnerCoords = MA.getState("/INNER", true);
                polyMap.createFileFromGeoJSON(fname, handleInnerCoords, propName, colorIdx);
            } else { // shp
                String propName = MA.getS("P2", "NAME").toUpperCase();
                polyMap.createFileFromShp(fname, propName, colorIdx);
            }
        }
    }
    
    private void concatFiles() {
        M.warning("POLYMAP CONCAT is not currently implemented.");
    }
    
    private void split() {
        M.warning("POLYMAP SPLIT is not currently implemented.");
    }
    
    private void thin() {
        M.warning("POLYMAP THIN is not currently implemented.");
    }
}
