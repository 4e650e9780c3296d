/*
 * Builds map output files from vector geometry. PolyMap turns GeoJSON polygons and line strings,
 * or Shapefile shapes, into a 1999 CF DataFile of float pairs laid out as blocks and segments.
 * ShapeMap writes a filtered, edited copy of a Shapefile together with its dbf. Both inner classes
 * share the outer instance's state: a caller constructs one, calls fileCreationInit to open the
 * output and load the ACTION, REPLACE and COORDS tables, then calls a createFile method, which
 * closes the output when done. Each feature passes skipAction, then adjustCoordinates, then is
 * written, and coordsList re-opens an existing output to print its coordinates.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MapKBT;

/*
 * Helpers for producing Polygon mapfiles (POLYMAP) and ShapeMaps (SHAPEMAP) from Shapefiles and
 * GeoJSON files, with optional ACTION (SKIP/KEEP), REPLACE and COORDS Tables.
 * COORDS LABEL only works with 1999 CF Polygon DataFiles. It reports the coordinates that lie
 * strictly inside the bounds given by the LIMITS Table, or all coordinates if no LIMITS are given.
 */

@InternalUseOnly("Early prototype for user feedback")
public class MapFileTools
{
	private Midas M;
	/**
	 * Used only as the prefix of warning text; both inner class constructors assign it, so the
	 * most recently constructed PolyMap or ShapeMap decides the name printed.
	 */
	private String mapCmdName; // set in the inner class constructors lower down

  /**
   * Property values from the ITEMS column, split on commas with no trimming, so a value with a
   * leading space does not match one without it.
   */
  private List<String> actionItems;
	private ACTION action;
	/**
	 * Set by fileCreationInit from loadAction; while false, skipAction never skips.
	 */
	private boolean hasAction;

	/**
	 * Loaded from the REPLACE Table's ORIG file; a property's entry is removed after its first
	 * successful replacement.
	 */
	private MapKBT originalCoords;
	private MapKBT replacementCoords;
	/**
	 * True only after setCoordsInfoRange finds all four bounds; it gates both the property
	 * printout and the per-coordinate echo during creation.
	 */
	private boolean coordsActive;

	/**
	 * Bounds for echoing coordinates during creation; null until setCoordsInfoRange reads them.
	 */
	private Double coordsInfoMinLon;
	private Double coordsInfoMinLat;
	private Double coordsInfoMaxLon;
	private Double coordsInfoMaxLat;

	private enum ACTION { SKIP, KEEP }

	/**
	 * Bounds used by coordsList, filled by checkLimitsTbl and read only when it returns true.
	 */
	private Double limitsMinLon = null;
	private Double limitsMinLat = null;
	private Double limitsMaxLon = null;
	private Double limitsMaxLat = null;

	public MapFileTools(Midas midas)
	{
		M = midas;
	}


	/**
	 * Matches the file extension exactly against each comma-separated entry of fileExts, so a
	 * space after a comma becomes part of that entry and cannot match; on no match it warns using
	 * func and param and returns false.
	 */
	public static boolean isFileSupported(Midas M, FileName fname, String mapCmdName,
																				String func, String param, String fileExts)
	{
		String fnameExt = fname.getExt();
		for ( String fileExt : fileExts.split(",") )
		{
			if ( fileExt.equals(fnameExt) )
				return true;
		}
		M.warning(mapCmdName + " " + func + " " + param + " only supports " + fileExts +
										" files at this point.");
		return false;
	}


	/**
	 * Reads the four LIMITS bounds into the outer fields and reports whether all are present; a
	 * null or empty table, or any missing bound, returns false, so coordsList prints every
	 * coordinate.
	 */
	private boolean checkLimitsTbl(Table limitsTbl)
	{
		boolean limits = false;
		if ( limitsTbl != null && ! limitsTbl.isEmpty() )
		{
			limitsMinLon = limitsTbl.getD("MINLON", null);
			limitsMinLat = limitsTbl.getD("MINLAT", null);
			limitsMaxLon = limitsTbl.getD("MAXLON", null);
			limitsMaxLat = limitsTbl.getD("MAXLAT", null);
			if ( limitsMinLon == null || limitsMinLat == null ||
				limitsMaxLon == null || limitsMaxLat == null )
			{
				M.warning(mapCmdName + " COORDS LIMITS Table null MINLON, MINLAT, MAXLON, or MAXLAT, " +
												  "ignoring LIMITS Table.");
			}
			else
			{
				limits = true;
			}
		}
		return limits;
	}


	/**
	 * Only when an ACTION is loaded and the property is non-null does keepingMap decide; a null
	 * property with an ACTION only warns and the feature is kept, and with no ACTION nothing is
	 * skipped.
	 */
	private boolean skipAction(String prop)
	{
		boolean skip = false;
		if ( hasAction && prop == null)
			M.warning(mapCmdName + " CREATE skipping ACTION since property is null.");
		else
			skip = hasAction && prop != null ? !keepingMap(prop) : false;

		return skip;
	}


	/**
	 * Replaces a run of coordinates by text substitution: the segment and the stored ORIG list are
	 * both rendered as comma-separated text, and if the ORIG text occurs in the segment it is
	 * swapped for the NEW text and parsed back. For example segment {1.0, 2.0, 3.0, 4.0} with ORIG
	 * [3.0, 4.0] and NEW [5.0, 6.0, 7.0, 8.0] yields {1.0, 2.0, 5.0, 6.0, 7.0, 8.0}, so the length
	 * may change.
	 */
	private double[] adjustCoordinates(String prop, double[] segCoords)
	{
		// Nothing changes unless both the ORIG and NEW maps hold an entry for this property.
		if ( originalCoords == null || ! originalCoords.containsKey(prop) ||
			replacementCoords == null || ! replacementCoords.containsKey(prop) )
		{
			return segCoords;
		}
		// A match needs the stored values to print exactly as Arrays.toString prints these
		// doubles.
		String coordsStr = Arrays.toString(segCoords).replace("[","").replace("]","");
		Object[] origCoords = ((ArrayList) originalCoords.get(prop)).toArray();
		String origCoordsStr = Arrays.toString(origCoords).replace("[","").replace("]","");
		if ( coordsStr.contains(origCoordsStr) )
		{
			Object[] repCoords = ((ArrayList) replacementCoords.get(prop)).toArray();
			String repCoordsStr = Arrays.toString(repCoords).replace("[","").replace("]","");
			String newCoordsStr = coordsStr.replaceAll(origCoordsStr, repCoordsStr);
			String[] newCoordsStrArr = newCoordsStr.split(", ");
			double newCoords[] = new double[newCoordsStrArr.length];
			for ( int i = 0; i < newCoordsStrArr.length; i++ )
			{
				newCoords[i] = Double.parseDouble(newCoordsStrArr[i]);
			}
			segCoords = newCoords;
			// Removing both entries means each property is replaced at most once; later segments
			// of the same feature, or later features with the same property, keep their
			// coordinates.
			originalCoords.remove(prop);
			replacementCoords.remove(prop);
		}
		return segCoords;
	}


	/**
	 * Loads both maps from the ORIG and NEW JSON files; a null replacementCoords is what the
	 * createFile methods test to decide whether REPLACE runs at all.
	 */
	private void loadReplacementMaps(Table replaceTbl)
	{
		if ( replaceTbl != null && ! replaceTbl.isEmpty() )
		{
			String origFile = replaceTbl.getS("ORIG");
			String newFile = replaceTbl.getS("NEW");
			if ( origFile == null || newFile == null )
			{
				M.warning(mapCmdName + " CREATE null original file name or replacement file name " +
									"for REPLACE Table, ignore REPLACE Table.");
			}
			else
			{
				originalCoords = JsonUtilities.readJsonFile(new FileName(origFile));
				replacementCoords = JsonUtilities.readJsonFile(new FileName(newFile));
			}
		}
	}


	/**
	 * Returns true only for exactly SKIP or KEEP; the local hasAction shadows the field, so the
	 * caller must store the result itself.
	 */
	private boolean loadAction(Table actionTbl)
	{
		boolean hasAction = false;
		String actionStr = null;
		if ( actionTbl != null )
		{
			actionStr = actionTbl.getS("ACTION");
			String items = actionTbl.getS("ITEMS");
			if ( actionStr == null || items == null )
				M.warning(mapCmdName + " CREATE null Action:" + actionStr + "or ITEMS:" + items);
			else
			{
				// Items are split before the action string is validated, so they are set even when
				// the action is rejected.
				actionItems = Arrays.asList(items.split(","));
				switch ( actionStr )
				{
					case "SKIP":
						action = ACTION.SKIP;
						hasAction = true;
						break;
					case "KEEP":
						action = ACTION.KEEP;
						hasAction = true;
						break;
					default:
						M.warning(mapCmdName + " CREATE INVALID Action " + actionStr + ", ignoring Action.");
						break;
				}
			}
		}
		return hasAction;
	}


	/**
	 * SKIP keeps every property not listed and KEEP keeps only listed ones: with ITEMS "A,B",
	 * property "A" is dropped under SKIP and kept under KEEP.
	 */
	private boolean keepingMap(String prop)
	{
		boolean inActionItems = actionItems.contains(prop);
		switch ( action )
		{
			case SKIP:
				return ! inActionItems;
			case KEEP:
			default:
				return inActionItems;
		}
	}


	/**
	 * Reads the COORDS bounds; coordsActive becomes true only when all four are present, otherwise
	 * a warning is issued and nothing is echoed.
	 */
	private void setCoordsInfoRange(Table coordsBoundsTbl)
	{
		if ( coordsBoundsTbl == null || coordsBoundsTbl.isEmpty() )
			return;

		coordsInfoMinLon = coordsBoundsTbl.getD("MINLON", null);
		coordsInfoMinLat = coordsBoundsTbl.getD("MINLAT", null);
		coordsInfoMaxLon = coordsBoundsTbl.getD("MAXLON", null);
		coordsInfoMaxLat = coordsBoundsTbl.getD("MAXLAT", null);
		if ( coordsInfoMinLon == null || coordsInfoMinLat == null ||
			coordsInfoMaxLon == null || coordsInfoMaxLat == null )
		{
			M.warning(mapCmdName + " CREATE COORDS Table null MINLON, MINLAT, MAXLON, or MAXLAT, " +
												"ignoring COORDS Table.");
		}
		else
		{
			coordsActive = true;
		}
	}



	/**
	 * Writes features as blocks of float pairs into a DataFile, threading a running element offset
	 * so each block follows the previous one.
	 */
	public class PolyMap
	{
		private DataFile df;

		public PolyMap(DataFile df)
		{
			this.df = df;
			mapCmdName = "POLYMAP";
		}

		/**
		 * Must run before any createFile method: it opens the output DataFile as CF type 1999 and
		 * loads the ACTION, REPLACE and COORDS state the writers read.
		 */
		public void fileCreationInit(Table actionTbl, Table replaceCoordsTable, Table coordsInfoTbl)
		{
			df.setFormat("CF");
			df.setType(1999);
			df.setFlags(2);
			df.open();

			hasAction = loadAction(actionTbl);

			loadReplacementMaps(replaceCoordsTable);

			setCoordsInfoRange(coordsInfoTbl);
		}

		/**
		 * Writes all polygons first and then all line strings, passing the offset returned by the
		 * polygon pass so the line string blocks follow them.
		 */
		public void createFileFromGeoJSON(FileName fname, boolean handleInnerCoords,
																			String propName, double colorIdx)
		{
			double offset = 0.0;
			boolean replacing = replacementCoords != null;

			GeoJSONFile jsonFile = new GeoJSONFile(fname);
			jsonFile.open();
			GeoJSONObjects geoJSONObjects = jsonFile.getGeoJSONObjects();
			offset = createFromGeoJSONPolygon(geoJSONObjects, propName, handleInnerCoords, replacing, offset, colorIdx);
			createFromGeoJSONLineString(geoJSONObjects, propName, replacing, offset, colorIdx);
			jsonFile.close();

			// close Polymap output file
			df.close();
		}


		/**
		 * Converts each kept polygon into one block whose first segment is the outer ring and
		 * whose later segments are the inner rings when handleInnerCoords is set; returns the
		 * offset after the last block.
		 */
		private double createFromGeoJSONPolygon(GeoJSONObjects geoJSONObjects, String propName,
																						boolean handleInnerCoords, boolean replacing,
																						double offset, double colorIdx)
		{
			ArrayList<GeoJSONObjects.GeoJSONPolygon> polys = geoJSONObjects.getGeoJSONPolygons();
			for ( GeoJSONObjects.GeoJSONPolygon poly : polys )
			{
				Object polyPropObj = poly.getProperties().get(propName);
				String polyProp = polyPropObj != null ? polyPropObj.toString() : null;

				boolean skip = skipAction(polyProp);
				if ( skip )
					continue;

				if ( coordsActive )
					System.out.println("Polygon Property:" + polyProp);

				double[] polyCoords = poly.getCoords();
				double[] outerCoords = Arrays.copyOf(polyCoords, polyCoords.length); // save for possible REPLACE altering

				double[][] innerCoords = null;
				if ( handleInnerCoords )
				{
					double[][] polyInnerCoords = poly.getInnerBoundaries();
					if ( polyInnerCoords != null )
					{
						innerCoords = new double[polyInnerCoords.length][];
						for ( int i = 0; i < polyInnerCoords.length; i++ )
						{
							innerCoords[i] = Arrays.copyOf(polyInnerCoords[i], polyInnerCoords[i].length);
						}
					}
				}

				// let's just go ahead and do REPLACE here
				if ( replacing )
				{
					if ( polyProp == null)
						M.warning(mapCmdName + " CREATE skipping REPLACE since property is null.");
					else
					{
						outerCoords = adjustCoordinates(polyProp, outerCoords);
						if ( innerCoords != null )
						{
							for ( int i = 0; i < innerCoords.length; i++ )
							{
		    				double[] segInnerCoords = innerCoords[i];
		    				innerCoords[i] = adjustCoordinates(polyProp, segInnerCoords);
							}
						}
					}
				}

				int dim = poly.getAtomsPerElem();
				// The array holds 6 block header values plus, per segment, 6 header values and two
				// values per point; points with more than two values contribute only lon and lat.
				// A 2D ring of 5 points has 10 values, giving 6 + (6 + 10) = 22.
				int totalNumOfBlkArrElem = 6 + (6 + outerCoords.length * 2 / dim);
				int numSegWithInnerCoords = innerCoords != null ? innerCoords.length : 0;
				double[][] allSegCoords = new double[1 + numSegWithInnerCoords][];
				allSegCoords[0] = outerCoords;
				for ( int i = 0; i < numSegWithInnerCoords; i++ )
				{
					double[] segmentWithInnerCoords = innerCoords[i];
					allSegCoords[i + 1] = segmentWithInnerCoords;
					totalNumOfBlkArrElem += (6 + (segmentWithInnerCoords.length * 2 / dim));
				}
				offset = writeBlock(allSegCoords, totalNumOfBlkArrElem, offset, colorIdx, dim);
			}
			return offset;
		}


		/**
		 * Same as the polygon pass, except that each line string becomes a block with a single
		 * segment.
		 */
		private double createFromGeoJSONLineString(GeoJSONObjects geoJSONObjects, String propName,
																							 boolean replacing, double offset, double colorIdx)
		{
			ArrayList<GeoJSONObjects.GeoJSONLineString> lineStrings = geoJSONObjects.getGeoJSONLineStrings();
			for ( GeoJSONObjects.GeoJSONLineString lineString : lineStrings )
			{
				Object polyPropObj = lineString.getProperties().get(propName);
				String polyProp = polyPropObj != null ? polyPropObj.toString() : null;

				boolean skip = skipAction(polyProp);
				if ( skip )
					continue;

				if ( coordsActive )
					System.out.println("Polygon Property:" + polyProp);

				double[] polyCoords = lineString.getCoords();
				double[] lineCoords = Arrays.copyOf(polyCoords, polyCoords.length); // save for possible REPLACE altering

				// let's just go ahead and do REPLACE here
				if ( replacing )
				{
					if ( polyProp == null)
						M.warning(mapCmdName + " CREATE skipping REPLACE since property is null.");
					else
						lineCoords = adjustCoordinates(polyProp, lineCoords);
				}

				int dim = lineString.getAtomsPerElem();
				int totalNumOfBlkArrElem = 6 + (6 + lineCoords.length * 2 / dim);
				double[][] allSegCoords = new double[1][];
				allSegCoords[0] = lineCoords;
				offset = writeBlock(allSegCoords, totalNumOfBlkArrElem, offset, colorIdx, dim);
			}
			return offset;
		}


		/**
		 * Shapefile points are interleaved x,y, so dim is fixed at 2; each shape becomes one block
		 * with one segment per part.
		 */
		public void createFileFromShp(FileName fname, String propName, double colorIdx)
		{
			double offset = 0.0;
			final int dim = 2;
			boolean replacing = replacementCoords != null;

			ShapeFile shpFile = new ShapeFile(M, fname);
			shpFile.setFlags(1);
      shpFile.open();

	    List<ShapeFile.Shape> shapes = shpFile.getAllShapes();
	    for ( ShapeFile.Shape shape : shapes )
	    {
	    	Object polyPropObj = shape.getDataTable().get(propName);
	    	String polyProp = polyPropObj != null ? polyPropObj.toString() : null;
				boolean skip = skipAction(polyProp);
				if ( skip )
					continue;

				if ( coordsActive )
					System.out.println("Polygon Property:" + polyProp);

	    	double[][] lineStrings = new double[shape.numParts][];
	    	for ( int part = 0; part < shape.numParts; part++ )
	    	{
	    		// parts holds the first point index of each part, and the last part runs to
	    		// numPoints: with parts {0,4} and numPoints 10, part 0 takes values 0..7 and part
	    		// 1 takes values 8..19.
	    		int start = shape.parts[part] * dim;
	    		int numThisPart = part != shape.numParts - 1 ? shape.parts[part + 1] - shape.parts[part] :
	    			                                             shape.numPoints - shape.parts[part];
	    		lineStrings[part] = Arrays.copyOfRange(shape.points, start, start + numThisPart * dim);
	    	}

	    	// let's just go ahead and do REPLACE here
				if ( replacing )
				{
					if ( polyProp == null)
						M.warning(mapCmdName + " CREATE skipping REPLACE since property is null.");
					else
					{
	    		  for ( int i = 0; i < lineStrings.length; i++ )
	    		    lineStrings[i] = adjustCoordinates(polyProp, lineStrings[i]);
					}
				}

	    	int totalNumOfBlkArrElem = 6; // starting for each block
	    	// Each part adds its value count plus 6 segment header values, the same sizing used
	    	// for GeoJSON with dim 2.
	    	for ( int i = 0; i < lineStrings.length; i++ )
	    		totalNumOfBlkArrElem += (lineStrings[i].length + 6);

	    	offset = writeBlock(lineStrings, totalNumOfBlkArrElem, offset, colorIdx, dim);
	    }

      // close Shapefile input
      shpFile.close();

      // close Polymap output file
			df.close();
		}


		/**
		 * Fills one block: [0] holds the number of pairs after the block header, [1] the -999
		 * marker, and [2..5] the block min lon, min lat, max lon and max lat. Each segment follows
		 * as point count, colorIdx, its own four bounds, then lon,lat pairs. For the 22-value
		 * example, [0] is (22-6)/2 = 8, which is 3 segment-header pairs plus 5 points.
		 */
		private double writeBlock(double[][] allSegCoords, int totalNumOfBlkArrElem,
			                        double offset, double colorIdx, int dim)
		{
    	double[] thisBlock = new double[totalNumOfBlkArrElem];
    	double totalNumBlkPts = (totalNumOfBlkArrElem - 6) / 2.0;
    	thisBlock[0] = totalNumBlkPts;
			thisBlock[1] = -999.0;
			// Bounds start at the opposite extremes of the longitude and latitude ranges so the
			// first point sets each bound.
			double blkMinLon = 180.;
			double blkMaxLon = -180.;
			double blkMinLat = 90.;
			double blkMaxLat = -90.;
			int segStartIdx = 6;
			for ( double [] segCoord : allSegCoords )
			{
    		// The point count divides by dim, and the loop below writes only the first two values
    		// of each point.
    		double totalNumSegPts = (double) segCoord.length / dim;
    		thisBlock[segStartIdx] = totalNumSegPts;
    		thisBlock[segStartIdx + 1] = colorIdx;

    		// new segment so new min/max X/Y
      	double segMinLon = 180.;
    		double segMaxLon = -180.;
    		double segMinLat = 90.;
    		double segMaxLat = -90.;
    		int segIdx = segStartIdx + 6;
    		for ( int j = 0; j < segCoord.length; j += dim )
        {
   	  	  double lon = segCoord[j];
   	  	  double lat = segCoord[j + 1];
   	  	  if ( lon < segMinLon )
   	  		  segMinLon = lon;
   	  	  if ( lat < segMinLat )
   	  		  segMinLat = lat;
   	  	  if ( lon > segMaxLon )
   	  		  segMaxLon = lon;
   	  	  if ( lat > segMaxLat )		
   	  		  segMaxLat = lat;
   	  	  thisBlock[segIdx++] = lon;
   	  	  thisBlock[segIdx++] = lat;

   	  	  // The COORDS test is exclusive on all four sides.
   	  	  if ( coordsActive && lon > coordsInfoMinLon && lat > coordsInfoMinLat &&
   	  		  lon < coordsInfoMaxLon && lat < coordsInfoMaxLat )
   	  	  {
   	  		  System.out.println(lon + ", " + lat);
   	  	  }
        }
    		thisBlock[segStartIdx + 2] = segMinLon;
    		thisBlock[segStartIdx + 3] = segMinLat;
    		thisBlock[segStartIdx + 4] = segMaxLon;
    		thisBlock[segStartIdx + 5] = segMaxLat;
    		if ( segMinLon < blkMinLon )
    			blkMinLon = segMinLon;
    		if ( segMinLat < blkMinLat )
    			blkMinLat = segMinLat;
    		if ( segMaxLon > blkMaxLon )
    			blkMaxLon = segMaxLon;
    		if ( segMaxLat > blkMaxLat )
    			blkMaxLat = segMaxLat;
    		segStartIdx = segIdx;  // set to start of next segment
    	}
    	thisBlock[2] = blkMinLon;
    	thisBlock[3] = blkMinLat;
    	thisBlock[4] = blkMaxLon;
    	thisBlock[5] = blkMaxLat;

    	// Returns the offset just past this block, which callers chain into the next block.
    	offset = writeBlock(thisBlock, offset);
    	if ( coordsActive )
    		System.out.println();

    	return offset;
		}


		/**
		 * Writes the block two values at a time as one CF element per pair, narrowing each value
		 * to float and advancing offset by one per element; the sizing above keeps block lengths
		 * even. Flushes after each block.
		 */
		private double writeBlock(double[] block, double offset)
		{
	    for ( int j = 0; j < block.length; j += 2 )
	    {
	    	Data elem = new Data(new float[] { (float) block[j],
	    			(float) block[j + 1] });
	    	df.setData(offset++, elem);
	    }
	    df.flush();
	    return offset;
		}


		/**
		 * Walks an existing 1999 CF file using the layout written by writeBlock. An element whose
		 * second value is -999 starts a block, and its three header elements are skipped.
		 * Otherwise a segment header's point count plus 3 gives the segment length, its three
		 * header elements are skipped, and each remaining element prints as lon, lat.
		 */
		public void coordsList(Table limitsTbl)
		{
			df.open();
			if ( df.getType() != 1999 || ! df.getFormat().equals("CF") )
			{
				M.warning(mapCmdName + " COORDS LABEL only supports 1999 CF DataFiles at this point.");
				df.close();
				return;
			}

			boolean limits = checkLimitsTbl(limitsTbl);

			float segIdx = 0;
			float segTotalNum = 0;
			double numElem = df.getSize();
			for ( int i = 0; i < numElem; )
			{
				Data elem = df.getData(i);
				float elem1stNum = (Float) elem.getNumber(0);
				float elem2ndNum = (Float) elem.getNumber(1);
				if ( elem2ndNum == -999 )
				{
					segIdx = 0;
					i += 3;
					continue;
				}
				// segIdx counts elements within the current segment, including its 3 header
				// elements: a 5-point segment sets segTotalNum to 8, prints at segIdx 3..7, and
				// resets at 8 so the next element is read as a segment header.
				if ( segIdx == segTotalNum )
					segIdx = 0;

				if ( segIdx == 0 )
				{
					segTotalNum = elem1stNum;
					segTotalNum += 3; // allow space for mark and color idx
					i += 3;
					segIdx += 3;
				}
				else
				{
					if ( limits )
					{
						// This LIMITS test is exclusive, like the COORDS test used during
						// creation.
						if ( elem1stNum > limitsMinLon && elem2ndNum > limitsMinLat &&
							elem1stNum < limitsMaxLon && elem2ndNum < limitsMaxLat )

							System.out.println(elem1stNum + ", " + elem2ndNum);
					}
					else
					{
						System.out.println(elem1stNum + ", " + elem2ndNum);
					}

					i++;
					segIdx++;

				}
			}

			df.close();
		}
	}


	/**
	 * Writes a new Shapefile through the BaseFile with features dropped or edited, keeping a copy
	 * of the input dbf in step; coordsList instead reads the BaseFile as a Shapefile.
	 */
	public class ShapeMap
	{
		private BaseFile bf;

		private final static int DIM = 2;
		/**
		 * Shapefile lengths are counted in 16-bit words, so one word is 2 bytes.
		 */
		private final static int BYTES_PER_WORD = 2;
		private final static int BYTES_IN_SHAPEFILE_HEADER = 100;

		public ShapeMap(BaseFile bf)
		{
			this.bf = bf;
			mapCmdName = "SHAPEMAP";
		}


		public void fileCreationInit(Table actionTbl, Table replaceCoordsTable, Table coordsInfoTbl)
		{
			bf.setFlags(2);
			bf.open();

			hasAction = loadAction(actionTbl);

			loadReplacementMaps(replaceCoordsTable);

			setCoordsInfoRange(coordsInfoTbl);
		}


		/**
		 * Copies the input dbf beside the output and removes the records of skipped shapes. It
		 * then rebuilds the parts and points of each kept shape after REPLACE, recomputes record
		 * and file lengths, and writes everything in one buffer at the end.
		 */
		public void createFileFromShp(FileName fname, String propName)
		{
			boolean replacing = replacementCoords != null;

			ShapeFile inShpFile = new ShapeFile(M, fname);
			FileName inDbfFileName = getDbfFileName(inShpFile);
			FileName bfDbfFileName = getDbfFileName(bf);
			// The dbf copy must exist before shapes are filtered, because removeDbfRecord edits it
			// in place.
			FileUtil.copyBaseFile(M, inDbfFileName, bfDbfFileName);
			DbfFile bfDbfFile = new DbfFile(M, bfDbfFileName);
			bfDbfFile.setFlags(3);
			bfDbfFile.open();

			inShpFile.setFlags(1);
      inShpFile.open();

      int fileCode      = 9994;
  		// 50 words is the 100-byte main header; each kept record adds to this below.
  		int newFileLength = 50;
      int fileVersion   = 1000;
  		int fileShapeType = inShpFile.shapeType;
  		// File bounds start from the input header's bounds and are only widened by the kept
  		// points.
  		double newFileX1 = inShpFile.x1;
  		double newFileY1 = inShpFile.y1;
  		double newFileX2 = inShpFile.x2;
  		double newFileY2 = inShpFile.y2;
  		List<ShapeFile.Shape> tmpShapes = new ArrayList<>(inShpFile.getAllShapes());
  		List<ShapeFile.Shape> newShapes = new ArrayList<>();
 			for ( ShapeFile.Shape tmpShape : tmpShapes )
      {
 				String shpProp = tmpShape.getDataTable().getS(propName);
 				boolean skip = skipAction(shpProp);
 				if ( skip )
 				{
 					if ( shpProp != null )
 						removeDbfRecord(bfDbfFile, propName, shpProp);
 					continue;
 				}

 				if ( coordsActive )
 					System.out.println("Shape Property: " + shpProp);

      	double[][] newShapePoints = new double[tmpShape.numParts][];
      	for ( int partIdx = 0; partIdx < tmpShape.numParts; partIdx++ )
      	{
      		int partStart = tmpShape.parts[partIdx];
      		int partEnd = (partIdx + 1 != tmpShape.numParts) ? tmpShape.parts[partIdx + 1]: tmpShape.numPoints;
      		double[] newPartPoints = Arrays.copyOfRange(tmpShape.points, partStart * DIM, partEnd * DIM);
					if ( replacing )
					{
						if ( shpProp == null)
							M.warning(mapCmdName + " CREATE skipping REPLACE since property is null.");
						else
    			  	newPartPoints = adjustCoordinates(shpProp, newPartPoints);
					}
    		  newShapePoints[partIdx] = newPartPoints;
      	}
      	// Parts are renumbered from the rebuilt point arrays because REPLACE can change each
      	// part's length: new part lengths of 4 and 6 points give parts {0,4} and numPoints 10.
      	int shapeNewNumPoints = 0;
      	tmpShape.parts = new int[tmpShape.numParts];
      	for ( int partIdx = 0; partIdx < tmpShape.numParts; partIdx++ )
      	{
      		tmpShape.parts[partIdx] = shapeNewNumPoints;
      		shapeNewNumPoints += (newShapePoints[partIdx].length / DIM);
      	}
      	tmpShape.numPoints = shapeNewNumPoints;
      	tmpShape.points = new double[tmpShape.numPoints * DIM];
      	for ( int partIdx = 0; partIdx < tmpShape.numParts; partIdx++ )
      	{
      		int shapePtsStartIdx = tmpShape.parts[partIdx] * DIM;
      		if ( coordsActive )
      			System.out.println("Part " + (partIdx + 1) + ":");
      		for ( int partPtsIdx = 0; partPtsIdx < newShapePoints[partIdx].length; partPtsIdx += DIM )
      		{
      			double xVal = newShapePoints[partIdx][partPtsIdx];
      			double yVal = newShapePoints[partIdx][partPtsIdx + 1];
      			tmpShape.points[shapePtsStartIdx + partPtsIdx] = xVal;
      			tmpShape.points[shapePtsStartIdx + partPtsIdx + 1] = yVal;

      			// Shape bounds likewise start from the input shape's box and only widen.
      			if ( xVal < tmpShape.x1 )
      				tmpShape.x1 = xVal;
      			if ( yVal < tmpShape.y1 )
      				tmpShape.y1 = yVal;
      			if ( xVal > tmpShape.x2 )
      				tmpShape.x2 = xVal;
      			if ( yVal > tmpShape.y2 )
      				tmpShape.y2 = yVal;
      			if ( xVal < newFileX1 )
      				newFileX1 = xVal;
      			if ( yVal < newFileY1 )
      				newFileY1 = yVal;
      			if ( xVal > newFileX2 )
      				newFileX2 = xVal;
      			if ( yVal > newFileY2 )
      				newFileY2 = yVal;

      			if ( coordsActive && xVal > coordsInfoMinLon && yVal > coordsInfoMinLat &&
      				xVal < coordsInfoMaxLon && yVal < coordsInfoMaxLat )
      			{
      				System.out.println(xVal + ", " + yVal);
      			}
      	  }
      	}
      	if ( coordsActive )
    		  System.out.println();
      	// Record content in 16-bit words: 44 bytes of type, box and counts, 4 bytes per part index
      	// and 16 bytes per point. One part of 5 points gives (40 + 4 + 80 + 4) / 2 = 64 words, and
      	// the file grows by that plus 4 words of record header.
      	tmpShape.contentLength = (40 + (tmpShape.numParts * 4) + (tmpShape.numPoints * DIM * 8) + 4) / BYTES_PER_WORD;
  			newFileLength += (tmpShape.contentLength + 4);
   			newShapes.add(tmpShape);
      }

    	writeShapes(fileCode, newFileLength, fileVersion, fileShapeType,
  		             newFileX1, newFileY1, newFileX2, newFileY2, newShapes);

      // close Shapefile input
      inShpFile.close();

      // close ShapeMap output and dbf files
			bf.close();
			bfDbfFile.close();
		}


		/**
		 * Builds a name with the same path and base name as the given file and the extension
		 * replaced by dbf.
		 */
		private FileName getDbfFileName(BaseFile baseFile)
		{
			FileName inFname = baseFile.getFileName();
			FileName fnameDbf = new FileName(inFname.toString());
			fnameDbf.setExt("dbf");
			return fnameDbf;
		}


		/**
		 * Removes the first dbf row whose propName value equals origProp, found by a linear scan;
		 * only one row is removed per call.
		 */
		private void removeDbfRecord(DbfFile dbfFile, String propName, String origProp)
		{
			double i = 0;
			for ( ; i < dbfFile.getNumberOfRows(); i++ )
			{
				String prop = dbfFile.getDataTable(i).getS(propName);
				if ( prop.equals(origProp) )
					break;
			}
			dbfFile.removeData(i);
		}


		/**
		 * Assembles the whole Shapefile in a buffer sized from fileLength words and writes it
		 * once. The shapefile standard stores the file code, file length, record numbers and
		 * content lengths big-endian and the other fields little-endian, which the 'I' and 'E'
		 * arguments select.
		 */
		private void writeShapes(int fileCode, int fileLength, int fileVersion, int fileShapeType,
  			                 double fileX1, double fileY1, double fileX2, double fileY2, List<ShapeFile.Shape> allShapes)
		{
  		byte[] buf = new byte[fileLength * 2];
  		Convert.packL(buf, 0, fileCode, (byte)'I');
  		// Bytes 4 to 23 are unused in the standard and stay zero.
  		Convert.packL(buf, 24, fileLength, (byte)'I');
  		Convert.packL(buf, 28, fileVersion, (byte)'E');
  		Convert.packL(buf, 32, fileShapeType, (byte)'E');
  		Convert.packD(buf, 36, fileX1, (byte)'E');
  		Convert.packD(buf, 44, fileY1, (byte)'E');
  		Convert.packD(buf, 52, fileX2, (byte)'E');
  		Convert.packD(buf, 60, fileY2, (byte)'E');
      // Records start right after the 100-byte header and are numbered consecutively from 1, so
      // dropped shapes leave no gaps.
      int bOff = BYTES_IN_SHAPEFILE_HEADER;
      int newRecordNumber = 1;
      for ( ShapeFile.Shape shape : allShapes )
      {
    		Convert.packL(buf, bOff, newRecordNumber++, (byte)'I');
    		bOff += 4;
    		Convert.packL(buf, bOff, shape.contentLength, (byte)'I');
    		bOff += 4;
    		Convert.packL(buf, bOff, shape.shapeType, (byte)'E');
    		bOff += 4;
    		Convert.packD(buf, bOff, shape.x1, (byte)'E');
    		bOff += 8;
    		Convert.packD(buf, bOff, shape.y1, (byte)'E');
    		bOff += 8;
    		Convert.packD(buf, bOff, shape.x2, (byte)'E');
    		bOff += 8;
    		Convert.packD(buf, bOff, shape.y2, (byte)'E');
    		bOff += 8;
    		Convert.packL(buf, bOff, shape.numParts, (byte)'E');
    		bOff += 4;
    		Convert.packL(buf, bOff, shape.numPoints, (byte)'E');
    	  bOff += 4;
    	  for ( int i = 0; i < shape.numParts; i++ )
    	  {
    		  Convert.packL(buf, bOff, shape.parts[i], (byte)'E');
    		  bOff += (1 * 4);
    	  }
    	  for ( int i = 0; i < shape.numPoints * DIM; i++ )
    	  {
    		  Convert.packD(buf, bOff, shape.points[i], (byte)'E');
    		  bOff += 8;
    	  }
      }
     bf.write(buf, 0, buf.length);
		}


		/**
		 * Prints each shape's header once and each part's label once, but only for shapes and
		 * parts that have at least one coordinate passing the LIMITS test; without LIMITS every
		 * coordinate prints.
		 */
		public void coordsList(Table limitsTbl)
		{
			// the BaseFile given to this ShapeMap is expected to be a ShapeFile here
      ShapeFile inShpFile = (ShapeFile) bf;
			inShpFile.open();

			boolean limits = checkLimitsTbl(limitsTbl);

	    List<ShapeFile.Shape> shapes = inShpFile.getAllShapes();
	    for ( ShapeFile.Shape shape : shapes )
	    {
	    	boolean namePrinted = false;
	    	for ( int partIdx = 0; partIdx < shape.numParts; partIdx++ )
	    	{
	    		int partStart = shape.parts[partIdx];
	    		int partEnd = (partIdx + 1 != shape.numParts) ? shape.parts[partIdx + 1]: shape.numPoints;
	    		boolean partPrinted = false;
	    		for ( int ptsIdx = partStart * DIM; ptsIdx < partEnd * DIM; ptsIdx += DIM )
	    		{
	    			double xVal = shape.points[ptsIdx];
	    			double yVal = shape.points[ptsIdx + 1];

	    			boolean printCoord = ! limits || (xVal > limitsMinLon && yVal > limitsMinLat &&
	    				                                xVal < limitsMaxLon && yVal < limitsMaxLat);

	    			if ( printCoord )
	    			{
	    				if ( ! namePrinted )
	    					System.out.println("\n" + shape.toString());
	    				if ( ! partPrinted )
	    					System.out.println("Part " + (partIdx + 1) + ":");
	    				partPrinted = true;
	    				namePrinted = true;

	    				System.out.println(xVal + ", " + yVal);
	    			}
	    	  }
	    	}
	    }

      inShpFile.close();
		}
	}
}
