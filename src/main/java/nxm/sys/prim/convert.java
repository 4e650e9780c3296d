package nxm.sys.prim;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import nxm.sys.inc.LegacyMethod;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MapKBT;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.CsvFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataFileHeader;
import nxm.sys.lib.DbfFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.FortranUtil;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.JsonUtilities;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.MaskValue;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Results;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;
import nxm.sys.lib.XmUtil;
import nxm.sys.lib.XmlFile;
import nxm.sys.lib.XsdSchemaFile;
import nxm.sys.libg.GraphicsUtil;
import nxm.sys.libg.MColor;

public class convert extends Primitive {
	private static final String DEF_DUPKEY_DELIM_TBL2XML = "__";
	private static final String DEF_DUPKEY_DELIM_TAB2XML = "_";

	@Override
	public int open() {
		// The startsWith branches let suffixes such as "/S", "/CS" or "/DATA" ride on the CONV
		// value into the handler. The equals branches accept only the bare name. Any id not listed
		// throws MidasException.
		String conv = MA.getS("CONV");
		if (conv.equals("T2B")) {
			convertText2Blue1000or3000();
		} else if (conv.startsWith("XML2TBL")) {
			convertXMLText2Table(conv);
		} else if (conv.startsWith("XML2TAB")) {
			xmlToTable(conv);
		} else if (conv.startsWith("TAB2XML")) {
			tableToXML(conv);
		} else if (conv.startsWith("TBL2XML")) {
			convertTable2XMLText(conv);
		} else if (conv.startsWith("XML2MAPKBT")) {
			xmlToMap(conv, true);
		} else if (conv.startsWith("XML2MAP")) {
			xmlToMap(conv, false);
		} else if (conv.startsWith("JSON2MAP")) {
			jsonToMap(conv);
		} else if (conv.startsWith("JSON2TAB")) {
			jsonToTable(conv);
		} else if (conv.startsWith("SV2KML")) {
			convertStateVector2KML(conv);
		} else if (conv.startsWith("POLY2KML")) {
			convertPoly2KML(conv);
		} else if (conv.startsWith("TEMPLATE2TBL")) {
			convertTemplate2Table(conv);
		} else if (conv.startsWith("MSGCFG2TBL")) {
			genmsg(1);
		} else if (conv.startsWith("MSGCFG2INC")) {
			genmsg(2);
		} else if (conv.startsWith("BBDEF2JAVA")) {
			bbdef2java();
		} else if (conv.startsWith("FSTRUCT2JAVA")) {
			fstruct2java();
		} else if (conv.startsWith("PLAT2BLUE")) {
			convertPlatToBlue();
		} else if (conv.startsWith("KWCONV")) {
			convertKeywords();
		} else if (conv.startsWith("BLUE2JSON")) {
			convertBlueToJson();
		} else if (conv.startsWith("BLUE2XML")) {
			convertToXml(conv);
		} else if (conv.startsWith("FILE2XML")) {
			convertToXml(conv);
		} else if (conv.startsWith("XML2BLUE")) {
			convertXmlToBlue(conv);
		} else if (conv.equals("TBL2HTML")) {
			convertTable2HTMLText();
		} else if (conv.equals("TXT2TBL")) {
			convertText2Table();
		} else if (conv.equals("TBL2TXT")) {
			convertTable2Text();
		} else if (conv.equals("TBL2B")) {
			convertTable2BlueT3000();
		} else if (conv.equals("BLUE2IMG")) {
			convertBlue2Img();
		} else if (conv.equals("XML2B")) {
			convertXMLText2Blue();
		} else if (conv.equals("CSV2BLUE")) {
			convertCSV("BLUE");
		} else if (conv.equals("CSV2TBL")) {
			convertCSV("TABLE");
		} else if (conv.equals("CSV2XML")) {
			convertCSV("XML");
		} else if (conv.equals("DBF2BLUE")) {
			convertDBF("BLUE");
		} else if (conv.equals("BLUE")) {
			convertColor("BLUE");
		} else if (conv.equals("GOLD")) {
			convertColor("GOLD");
		} else if (conv.equals("OPAL")) {
			convertColor("OPAL");
		} else if (conv.equals("IEEE")) {
			convertRep("IEEE");
		} else if (conv.equals("EEEI")) {
			convertRep("EEEI");
		} else if (conv.equals("VAX")) {
			// Passed as a four-character name, padded with a space to the same width as "IEEE" and
			// "EEEI".
			convertRep("VAX ");
		} else if (conv.equals("PACKED")) {
			convertType((byte) 'P');
		} else if (conv.equals("BYTE")) {
			convertType((byte) 'B');
		} else if (conv.equals("INT")) {
			convertType((byte) 'I');
		} else if (conv.equals("LONG")) {
			convertType((byte) 'L');
		} else if (conv.equals("FLOAT")) {
			convertType((byte) 'F');
		} else if (conv.equals("DOUBLE")) {
			convertType((byte) 'D');
		} else if (conv.equals("ECI")) {
			convertRefFrame("ECI", "CARTESIAN");
		} else if (conv.equals("ECR")) {
			convertRefFrame("ECR", "CARTESIAN");
		} else if (conv.equals("TOP")) {
			convertRefFrame("TOP", "CARTESIAN");
		} else if (conv.equals("TOPOCENT")) {
			convertRefFrame("TOPOCENT", "CARTESIAN");
		} else if (conv.equals("CARTESIAN")) {
			convertRefFrame(null, "CARTESIAN");
		} else if (conv.equals("SPHERICAL")) {
			convertRefFrame(null, "SPHERICAL");
		} else if (conv.equals("CYLINDRIC")) {
			convertRefFrame(null, "CYLINDRIC");
		} else if (conv.equals("ELLIPSOID")) {
			convertRefFrame(null, "ELLIPSOID");
		} else if (conv.equals("GEODETIC")) {
			convertRefFrame(null, "GEODETIC");
		} else if (conv.equals("SVINTERP")) {
			svinterp();
		} else if (conv.equals("LLA2ECR")) {
			lla2ecr();
		} else if (conv.equals("LLA2ECI")) {
			lla2eci();
		} else if (conv.equals("SV2BLUE")) {
			sv2blue5001();
		} else {
			throw new MidasException("Unsupported conversion: " + conv);
		}
		return 9;
	}

	/**
	 * Converts StateVector DataFile to KML
	 *
	 * @param conv the conversion id
	 */
	private void convertStateVector2KML(String conv) {
		DataFile df = MA.getDataFile("IN");
		String outfile = MA.getCS("OUT", df.getName().getRoot() + ".kml");
		Table options = MA.getTable("OPTIONS");
		String styleid = options.getS("STYLEID", "styleID");
		StringBuilder kmlString = new StringBuilder(1024); // string for kml
		ArrayList<Double> beginTArray = new ArrayList<>(); // array to store begin time
		ArrayList<Double> endTArray = new ArrayList<>(); // array to store end time
		ArrayList<double[]> pntArray = new ArrayList<>(); // array to store positions
		// get options from table
		String format = options.getS("FORMAT", "Point");
		MFormat timeform = MFormat.getDateFormatFor("yyyy-MM-dd'T'HH:mm:ss'Z'",0);//date format for timestamp
		long beginTime = options.getI("BEGIN");
		long endTime = options.getL("END",0);
		long persist = options.getL("PERSIST",0);
		String prepend = options.getS("PREPEND");
		String altMode = options.getS("ALTMODE", "clampToGround");
		long extrude = options.getL("EXTRUDE",0);
		long tess = options.getL("TESSELLATE",0);
		long heading = options.getL("HEADING",0);
		String href = options.getS("HREF");
		String iconcolor = options.getS("ICONCOLOR", "FFFFFFFF");
		String labelcolor = options.getS("LABELCOLOR", "FFFFFFFF");
		String linecolor = options.getS("LINECOLOR", "FFFF0000");
		long tilt = options.getL("TILT",0);
		long roll = options.getL("ROLL",0);
		long iconscale = options.getL("ICONSCALE",1);
		long labelscale = options.getL("LABELSCALE",1);
		long linewidth = options.getL("LINEWIDTH",1);
		long xscale = options.getL("XSCALE",1);
		long yscale = options.getL("YSCALE",1);
		long zscale = options.getL("ZSCALE",1);
		df.open();
		double time = 0;
		int etime = 0;
		double inc = 0;
		double delta = options.getD("DELTA", df.getDelta());
		// if time channel given with pos/vel/acc
		Data timeData = new Data();
		// If TIME cannot be read, the error is printed and timeData stays the empty Data. The
		// row-count branch below is reached only when getData returns null.
		try {
			timeData = options.getData("TIME");
		} catch(Exception e1) {
			M.printStackTrace(e1);
		}
		double size;
		// test if begin/end time are given
		if(endTime != 0) {
			// print error message if beginTime >= endTime
			if(beginTime >= endTime)
				M.warning("BEGIN time cannot be larger than END time.");
			// begin time has to be on a sampling rate of 5 minutes
			while(beginTime % 300 != 0) {
				beginTime++;
			}
			// determine size of data file
			size = Math.floor((endTime - beginTime)/delta) + 1;
			time = beginTime;
		} else if(timeData != null) {
			size = timeData.size;
		} else {
			size = df.getNumberOfRows();
		}
		// buffer to read in dataFile
		int dfSize = (int)df.size;
		Data data = df.getDataBuffer(dfSize);
		// read in whole dataFile
		int ndo = (int)df.avail();
		df.read(data, ndo);
		// loop to add pos & and time to arrayLists
		for(int ii=0; ii<size ; ii++) {
			// get date
			if(timeData != null) {
				time = timeData.getIndex(ii).toD();
			} else {
				// On the first pass inc is still 0, so the first sample is at the start time.
				// After that each step adds delta.
				time += inc;
				inc = delta;
			}
			// A time above 100 days of seconds (8,640,000) has XDelta*size subtracted from it
			// before the lookup.
			if(time > 86400*100) {
				time -= df.getXDelta() * df.getSize();
			}
			double offset1 = df.getIndex(time, 3, 3);
			double absTime1 = df.getTimeAt(offset1);
			beginTArray.add(absTime1);
			if (endTime != 0 && !format.equalsIgnoreCase("POINT") && persist == 1){
				etime = (int) (etime + inc);
				if (etime > 86400 * 100) {
					etime -= df.getXDelta() * df.getSize();
				}
				double offset2 = df.getIndex(time + inc, 3, 3);
				double absTime2 = df.getTimeAt(offset2);
				endTArray.add(absTime2);
			}
			double[] vals = StateVector.getPosVelAccAtTime(df,time,data,true);//get pos/vel/acc at time
			// Only the position (first three values) is kept for the KML. Velocity and
			// acceleration are dropped.
			double[] pos = {vals[0],vals[1],vals[2]};//create array
			pntArray.add(pos);//add position array to pntArray
		}
		df.close();
		// start building string
		kmlString.append("<kml>\n");
		kmlString.append("  <Document>\n");
		int i = 0;
		// Needs at least one sample. With zero samples, get(0) throws IndexOutOfBoundsException.
		String absTime = timeform.format(beginTArray.get(i));
		// MODEL writes one Model placemark per sample and POINT one Point per sample. Any other
		// FORMAT writes a single LineString over all samples.
		if(format.equalsIgnoreCase("MODEL")) {
			for(double[] d : pntArray){
				// Add  timestamp header
				if (endTArray.size() > 0){
				}
				kmlString.append("    <Placemark>\n");
				kmlString.append("      <TimeSpan>\n");
				kmlString.append("        <begin>").append(timeform.format(beginTArray.get(i))).append("</begin>\n");
				if(persist == 1) {
					if(endTArray.isEmpty()) {
						M.warning("PERSIST ERROR: END option not defined");
					} else {
						kmlString.append("        <end>").append(timeform.format(endTArray.get(i))).append("</end>\n");
					}
				}
				kmlString.append("      </TimeSpan>\n");
				// add model point
				kmlString.append("      <Model id=\"").append(styleid).append("\">\n");
				kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
				// add Location
				kmlString.append("        <Location>\n");
				kmlString.append("          <longitude>").append(d[0]).append("</longitude>\n");
				kmlString.append("          <latitude>").append(d[1]).append("</latitude>\n");
				kmlString.append("          <altitude>").append(d[2]).append("</altitude>\n");
				kmlString.append("        </Location>\n");
				// add orientation
				kmlString.append("        <Orientation>\n");
				kmlString.append("          <heading>").append(heading).append("</heading>\n");
				kmlString.append("          <tilt>").append(tilt).append("</tilt>\n");
				kmlString.append("          <roll>").append(roll).append("</roll>\n");
				kmlString.append("        </Orientation>\n");
				// add scale
				kmlString.append("        <Scale>\n");
				kmlString.append("          <x>").append(xscale).append("</x>\n");
				kmlString.append("          <y>").append(yscale).append("</y>\n");
				kmlString.append("          <z>").append(zscale).append("</z>\n");
				kmlString.append("        </Scale>\n");
				// Add link
				kmlString.append("        <Link>\n");
				kmlString.append("          <href>").append(href).append("</href>\n");
				kmlString.append("        </Link>\n");
				kmlString.append("      </Model>\n");
				kmlString.append("    </Placemark>\n");
				i++;
			}
		} else {
			if (prepend != null) {
				kmlString.append(prepend);
			} else {
				kmlString.append("    <Style id=\"").append(styleid).append("\">\n");
				kmlString.append("      <IconStyle>\n");
				kmlString.append("        <color>").append(iconcolor).append("</color>\n");
				kmlString.append("        <scale>").append(iconscale).append("</scale>\n");
				kmlString.append("        <heading>").append(heading).append("</heading>\n");
				kmlString.append("        <Icon>\n");
				kmlString.append("          <href>").append(href).append("</href>\n");
				kmlString.append("        </Icon>\n");
				kmlString.append("      </IconStyle>\n");
				kmlString.append("      <LabelStyle>\n");
				kmlString.append("        <color>").append(labelcolor).append("</color>\n");
				kmlString.append("        <scale>").append(labelscale).append("</scale>\n");
				kmlString.append("      </LabelStyle>\n");
				kmlString.append("      <LineStyle>\n");
				kmlString.append("        <color>").append(linecolor).append("</color>\n");
				kmlString.append("        <width>").append(linewidth).append("</width>\n");
				kmlString.append("      </LineStyle>\n");
				kmlString.append("    </Style>\n");
				if(format.equalsIgnoreCase("POINT")) {
					for (double[] d : pntArray) {
						// Add timestamp header
						kmlString.append("    <Placemark>\n");
						kmlString.append("      <TimeStamp>\n");
						kmlString.append("        <when>").append(timeform.format(beginTArray.get(i))).append("</when>\n");
						kmlString.append("      </TimeStamp>\n");
						kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
						kmlString.append("      <Point>\n");
						kmlString.append("        <extrude>").append(extrude).append("</extrude>\n");
						kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
						kmlString.append("        <coordinates>").append(d[0]).
								append(",").
								append(d[1]).
								append(",").
								append(d[2]).
								append("</coordinates>\n");
						kmlString.append("      </Point>\n");
						kmlString.append("    </Placemark>\n");
						i++;
					}
				} else {
					// Add timespan header
					kmlString.append("    <Placemark>\n");
					kmlString.append("      <TimeSpan>\n");
					// The LineString time span runs from the first to the last sample's begin
					// time. i is still 0 here.
					kmlString.append("        <begin>").append(timeform.format(beginTArray.get(i))).append("</begin>\n");
					kmlString.append("        <end>").append(timeform.format(beginTArray.get(beginTArray.size() - 1))).append("</end>\n");
					kmlString.append("      </TimeSpan>\n");
					kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
					kmlString.append("      <LineString>\n");
					kmlString.append("        <extrude>").append(extrude).append("</extrude>\n");
					kmlString.append("        <tessellate>").append(tess).append("</tessellate>\n");
					kmlString.append("        <altitudeMode>").append(altMode).append("</altitudeMode>\n");
					kmlString.append("        <coordinates>\n");
					for (double[] d : pntArray) {
						kmlString.append("          ").append(d[0]).append(",").append(d[1]).append(",").append(d[2]).append("\n");
					}
					kmlString.append("        </coordinates>\n");
					kmlString.append("      </LineString>\n");
					kmlString.append("    </Placemark>\n");

				}
			}
		}
		kmlString.append("  </Document>\n");
		kmlString.append("</kml>");
		// create kml file
		if(outfile==null || outfile.length() == 0) {
			M.error("CONVERT: No output result specified for conversion SV2KML");
		}
		try {
			// "/S" puts the KML into the result named by OUT, or types it to the console when OUT
			// is empty. Otherwise it is written to the text file.
			if(conv.indexOf("/S") > 0){
				String resname = MA.getU("OUT");
				if(resname.length() == 0) {
					M.type(kmlString);
				} else {
					MR.put(resname, kmlString.toString());
				}
			}
			else{
				TextFile tf = new TextFile(M,outfile);
				tf.open(2);
				tf.write(kmlString.toString());
				tf.close();
			}
		} catch( Exception e ) {
			M.printStackTrace("CONVERT: Unable to convert table to KML (internal error: " + e + ").", e);
		}
	}

	/**
	 * Converts poly file to KML
	 *
	 * @param conv the conversion id
	 */
	private void convertPoly2KML(String conv) {
		DataFile df = MA.getDataFile("IN");
		String outfile = MA.getCS("OUT", df.getName().getRoot() + ".kml");
		Table options = MA.getTable("OPTIONS");
		// Unlike SV2KML, any position of "/S" counts here.
		boolean toString = conv.indexOf("/S") >= 0; // if conversion is to a R-type
		StringBuilder kmlString = new StringBuilder(2048);
		int lineWidth = 2;
		if(options != null && options.containsKey("LINEWIDTH")) {
			lineWidth = options.getL("LINEWIDTH", lineWidth);
		}
		// The default color map has 8 entries unless CMAP is given.
		Color[] cmap = MColor.getColorMap(8, -1);
		if (options != null && options.containsKey("CMAP")) {
			cmap = MColor.getColorMap(options.getS("CMAP"), -1);
		}
		df.open();
		// The file mode gives the values per row. Only 2 (lon,lat) or 3 (lon,lat,alt) are written
		// as coordinates.
		int dim = df.getMode();
		double[] rowData = new double[dim];
		kmlString.append("<kml>\n");
		kmlString.append("  <Document>\n");
		for(int index=0; index<df.getNumberOfRows(); index++) {
			Data row = df.getData(index);
			row.toArray(rowData);
			// Each poly object starts with a header row: value 0 is the point count and value 1 is
			// the color number. The object's coordinate rows are read further down.
			int objSize = (int) rowData[0];
			int colorNum = (int) rowData[1];
			// Color numbers -998 and -999 read no points. The next header is taken three rows on,
			// regardless of the count in rowData[0].
			if (colorNum == -998 || colorNum == -999) {
				index += 2;
				continue;
			}
			Color color;
			if (colorNum < 1) {
				// Get a RGBA "special" color for Mdisplay
				color = MColor.RGBtoBGR(MColor.getSpecialXMidasColor(colorNum));
			} else {
				// Get the color. Wrap the color index (skipping black)
				// if it's greater than the colorMap.length
				int colorIndex = (colorNum - 1) % (cmap.length - 1) + 1;
				color = MColor.RGBtoBGR(cmap[colorIndex]);
			}
			String scolor = MColor.toString(color);
			// Keeps only the hex digits after the "0X" prefix, since <color> takes bare hex.
			if(scolor.indexOf("0X") > -1)
				scolor = scolor.substring(scolor.indexOf("0X") + 2);
			// Skips the header and the next row. The while loop then pre-increments, so the points
			// come from header+3 through header+2+objSize, and the outer loop's increment puts the
			// next header objSize+3 rows on. Example: a header at 0 with objSize 4 reads rows
			// 3..6, and the next header is at 7.
			index += 2;// increment index inside Poly file
			double stopPoint = index + objSize;// stopping point for this poly object
			// The style id uses the row index after the header skip, so each object gets its own
			// style.
			String styleid = "Style_" + index;
			kmlString.append("    <Style id=\"").append(styleid).append("\">\n");
			kmlString.append("      <LineStyle>\n");
			kmlString.append("        <color>").append(scolor).append("</color>\n");
			kmlString.append("        <width>").append(lineWidth).append("</width>\n");
			kmlString.append("      </LineStyle>\n");
			kmlString.append("    </Style>\n");
			// add details of poly object to kmlString
			double[] coords = new double[objSize*dim];
			int counter = 0;// to be used in filling coords array
			kmlString.append("    <Placemark>\n");
			kmlString.append("      <styleUrl>#").append(styleid).append("</styleUrl>\n");
			kmlString.append("      <LineString>\n");
			kmlString.append("        <coordinates>\n");
			// Add polydata to LineString
			while (index < stopPoint) {
				row = df.getData(++index);
				row.toArray(rowData);
				coords[counter++] = rowData[0];
				coords[counter++] = rowData[1];
				if(dim == 3) {
					coords[counter++] = rowData[2];
				}
				kmlString.append("          ").append((Double) rowData[0]).append(",").append((Double) rowData[1]);
				if(dim == 3) {
					kmlString.append(",").append((Double) rowData[2]).append("\n");
				} else {
					kmlString.append("\n");
				}
			}
			kmlString.append("        </coordinates>\n");
			kmlString.append("      </LineString>\n");
			kmlString.append("    </Placemark>\n");
		}
		kmlString.append("  </Document>\n");
		kmlString.append("</kml>");
		df.close();
		// Write out poly file;
		if (toString) {
			String resname = MA.getU("OUT");
			if ( resname.isEmpty()) {
				M.type(kmlString);
			} else {
				MR.put(resname, kmlString.toString());
			}
		} else {
			TextFile tf = new TextFile(M, outfile);
			tf.open(2);
			tf.write(kmlString.toString());
			tf.close();
		}
	}

	/**
	 * Convert Text to Blue type 1000 or 3000 file
	 * 
	 * @return status
	 */
	private int convertText2Blue1000or3000() {
		// No more than 100 records can be defined. A format with more overruns the per-record
		// arrays.
		int maxrec = 100;
		// For each field, the first letter of this list that occurs anywhere in it sets the type.
		// Example: "2A10" finds 'A' at 1, giving mult 2 and length 10.
		String formats = "ABILFDXZ";
		boolean parse = MA.getState("/PARSE");
		boolean multiSP = MA.getState("/MULTISP");

		TextFile tf = MA.getTextFile("IN");
		tf.setExtDefault("txt");
		DataFile df = MA.getDataFile("OUT", "3000", "NH", 0);
		String format = MA.getU("FORM");

		int skip = MA.getL("SKIP");

		// FORM fields are separated by '|'. Parser indexes are 1-based.
		Parser fp = new Parser(format, '|');
		int nfp = fp.elements();

		int[] offsets = new int[maxrec];
		int[] lengths = new int[maxrec];
		char[] types = new char[maxrec];
		int[] offs = new int[maxrec];
		int offset = 0;
		char type = '?';

		int irec = 0;

		for (int i, n = 1; n <= nfp; n++) {
			String ff = fp.get(n);
			int off = -1;

			for (i = 0; i < formats.length() && off < 0; i++) {
				type = formats.charAt(i);
				off = ff.indexOf(type);
			}

			if (off < 0) {
				M.error("Unsupported type in format string: " + format);
			}

			int mult = 1;
			if (off > 0) {
				mult = Convert.s2l(ff.substring(0, off));
			}

			int length = 1;
			if (off < (ff.length() - 1)) {
				length = Convert.s2l(ff.substring(off + 1));
			}

			// An X field only advances the text column by mult*length. Example: "X5" skips 5
			// characters and adds no record.
			if (type == 'X') {
				offset += mult * length;
				continue;
			}

			for (i = 0; i < mult; i++) {
				String recName = df.getUniqueRecName("TR00", irec + 1, null);
				int origBPS = Data.getBPS(type);
				// The element count depends on bytes per element. For types of 8 bytes or fewer it
				// is length/8 rounded up; otherwise length/bps rounded up. Example: a 20-character
				// A field gives la = 3 and mode "3A", and an 80-character field gives la = 10 and
				// mode "XA".
				int la = (origBPS <= 8 ? ((length + 7) / 8) : ((length + (origBPS - 1)) / origBPS));
				String mode;

				if (!Data.isString((byte) type)) {
					mode = String.valueOf('S');
				} else if (la > 10) {
					mode = String.valueOf('T');
				} else if (la == 10) {
					mode = String.valueOf('X');
				} else {
					mode = "" + la;
				}

				// offs holds the byte offset inside the binary record. offsets holds the character
				// column in the text line.
				offs[irec] = df.getRecLength();
				df.addSubRec(recName, mode + type);
				offsets[irec] = offset;
				lengths[irec] = length;
				types[irec] = type;
				offset += length;
				irec++;
			}
		}

		// Lines shorter than the total field width are padded to it, so the fixed-column
		// substrings below do not run past the line end.
		String pad = "";
		for (int i = 0; i < offset; i++) {
			pad += " ";
		}

		// A single record gives a type 1000 file. More records keep type 3000.
		if (irec == 1) {
			df.setType(1000);
		}

		df.open(2);
		Data data = df.getDataBuffer(1);

		String line;
		Parser p = null;
		tf.open(8193);

		while ((line = tf.read()) != null) {
			// The first SKIP lines, such as headers, are dropped before any parsing.
			if (skip-- > 0) {
				continue;
			}

			if (parse) {
				if (multiSP) {
					// Collapses runs of whitespace so the parser sees single separators between
					// tokens.
					line = line.trim().replaceAll("\\s+", " ");
				}
				p = new Parser(line);
			} else {
				// pad line to length of other lines for correct bin
				if (line.length() < pad.length()) {
					line += pad.substring(line.length());
				}
			}

			for (int i = 0; i < irec; i++) {
				// Parse mode takes the (i+1)-th token. Fixed mode takes the column slice, so parse
				// mode ignores field widths for the positions.
				String sline = (parse ? p.get(i + 1) : line.substring(offsets[i], offsets[i] + lengths[i]));

				switch (types[i]) {
					case 'A':
						data.packS(offs[i], lengths[i], sline);
						break;
					case 'B':
						data.packB(offs[i], (byte) Convert.s2l(sline));
						break;
					case 'D':
						data.packD(offs[i], Convert.s2d(sline));
						break;
					case 'F':
						data.packF(offs[i], (float) Convert.s2d(sline));
						break;
					case 'I':
						data.packI(offs[i], (short) Convert.s2l(sline));
						break;
					case 'L':
						data.packL(offs[i], Convert.s2l(sline));
						break;
					// Z is packed the same way as A.
					case 'Z':
						data.packS(offs[i], lengths[i], sline);
						break;
				}
			}
			df.write(data);
		}

		tf.close();
		df.close();

		return 0;
	}

	private int convertColor(String color) {
		// The colour is the name of the header's version. Without OUT the input file itself is
		// renamed; with OUT the data is copied into a file of that colour.
		DataFile dfi = MA.getDataFile("IN");
		if (MA.getLength("OUT") <= 0) {
			dfi.open(3);
			dfi.setVersion(color);
			dfi.close();
			return 0;
		}
		dfi.open(1);
		DataFile dfo = MA.getDataFile("OUT", dfi, 0);
		dfo.setVersion(color);
		dfo.open(2);
		Data dfdata = dfi.getDataBuffer(Math.max(1, (int) (bufSize / dfi.dbpe)));
		int n;
		while ((n = dfi.read(dfdata)) > 0) {
			dfo.write(dfdata, n);
		}
		dfi.close();
		dfo.close();
		return 0;
	}

	/**
	 * Convert the rep_code of a Blue file.
	 * 
	 * @param conversion the conversion to perform
	 * 
	 * @return status
	 */
	private int convertRep(String conversion) {
		DataFile dfi = MA.getDataFile("IN");
		Data dfdata;
		DataFile dfo;
		byte convertFrom;
		byte convertTo;

		// Without OUT the input file itself is converted in place. With OUT the input is opened
		// for reading only.
		String key = "OUT";
		if (MA.getLength(key) <= 0) {
			key = "IN";
			dfi.open(3);
		} else {
			dfi.open(1);
		}

		if (!dfi.isOpen()) {
			M.error("Unable to open " + dfi.getFileName().getFullName());
			return 9;
		}
		dfo = MA.getDataFile(key, dfi, 0);

		convertTo = DataFile.testRep(conversion);
		convertFrom = DataFile.testRep(dfi.getDataRep());

		// When the data rep already matches and input and output are the same file, only the
		// header rep is converted. The data is left untouched.
		if ((convertTo == convertFrom) && dfo.getURL().equals(dfi.getURL())) {
			convertFrom = DataFile.testRep(dfi.getHeadRep());
			if (convertTo != convertFrom) {
				dfi.convertHeaderRep(conversion);
				dfi.update();
				dfi.close();
			}
			return 0;
		}

		dfo.setDataRep(conversion);
		dfo.open(2);
		// The transfer length defaults to the buffer size over bytes per element, and is never
		// below 1. Example: a 32768 buffer and 8-byte elements give 4096.
		xfer = MA.getL("/TL", Math.max(1, (int) (bufSize / dfi.dbpe)));
		dfdata = dfi.getDataBuffer(xfer);

		int n = xfer;
		while (n > 0) {
			n = dfi.read(dfdata);
			if (n > 0) {
				dfo.write(dfdata, n);
			}
		}

		dfi.close();
		// The header rep is converted after all the data is copied, then written by update.
		dfo.convertHeaderRep(conversion);
		dfo.update();
		dfo.close();

		return 0;
	}

	/**
	 * Convert data of a Blue file to another type.
	 * 
	 * @param convertTo the type to which to convert
	 * 
	 * @return status
	 */
	private int convertType(byte convertTo) {
		DataFile df = MA.getDataFile("IN");
		DataFile dfOut;
		String key = "OUT";
		int df2;

		if (MA.getLength(key) <= 0) {
			key = "IN";
			df.open(3);
		} else {
			df.open(1);
		}

		if (!df.isOpen()) {
			M.error("Unable to open " + df.getFileName().getFullName());
			return 9;
		}
		dfOut = MA.getDataFile(key, df, 0);

		// A protected file is closed and rejected before anything is read.
		if (df.getProtected()) {
			df.close();
			M.error("File is protected.");
			return 9;
		}

		// When the type already matches, nothing is written and both files are just closed.
		if (convertTo != df.dataType) {
			Data dfdata = df.getDataBuffer((int) df.size);

			if (df.getFrameSize() > 0) {
				// With frames, the element count is rows times frame size.
				df2 = (int) (df.size * df.getFrameSize());
			} else {
				df2 = (int) df.size;
			}

			// Keeps the structure letter of the format and replaces the type letter. Example: "SF"
			// becomes "SD" for DOUBLE.
			Data dfdata2 = new Data(df.getFormat().substring(0, 1) + (char) convertTo, df2);

			df.read(dfdata);
			Convert.type(dfdata.buf, 0, df.dataType, dfdata2.buf, 0, convertTo, ((int) (df.size)) * df.ape * df.spa);

			dfOut.open();
			// The output is rewritten from position 0 with the new type and the same size.
			dfOut.seek(0);
			dfOut.setFormatType(convertTo);
			dfOut.setSize(df.size);
			dfOut.write(dfdata2, (int) df.size);
		}

		df.close();
		dfOut.close();

		return 0;
	}

	private void convertText2Table() {
		TextFile tf = MA.getTextFile("IN");
		Table t = new Table(tf);
		String out = MA.getU("OUT");
		if (out == null || out.length() == 0) {
			M.error("CONVERT: No output specified for conversion of text to table of " + tf.getName());
		} else {
			MR.put(MA.getU("OUT"), t);
		}
	}

	private void convertTable2Text() {
		Table t = MA.getTable("IN");
		TextFile tf = MA.getTextFile("OUT");
		tf.open(8194);
		String str = t.toString();
		tf.write(str);
		tf.close();
	}

	private int convertTable2BlueT3000() {
		Table inTable = MA.getTable("IN");
		DataFile df = MA.getDataFile("OUT");

		String formatString = MA.getU("FORM");
		char formatDelim = MA.getS("/DELIM", "|").charAt(0);
		boolean defaultRecNames = MA.getState("/DEFAULTNAMES", false);

		// Turns the user delimiter into commas so each KEY=FORMAT entry can be looked up as a
		// comma-separated word. Example: "LAT=SD|NAME=SA" becomes "LAT=SD,NAME=SA".
		if (formatDelim != ',') {
			formatString = formatString.replace(formatDelim, ',');
		}

		convertTable2BlueT3000(inTable, formatString, defaultRecNames, df);
		return 0;
	}

	/**
	 * Converts a table of tables to type3000
	 *
	 * @param inTable the source table
	 * @param formatString the format string
	 * @param defaultRecNames flag to use default record names
	 * @param df the target DataFile object
	 * 
	 * @return status
	 */
	private int convertTable2BlueT3000(Table inTable, String formatString, boolean defaultRecNames, DataFile df) {
		Object obj;
		Table.Iterator ti = inTable.iterator();

		// Only the first entry is examined. Its keys set the record names and formats for every
		// row.
		ti.getNext();
		obj = ti.value;

		if (obj instanceof Table) {
			// then input appears to be a table of tables, thus OK
			Table recTable = Convert.o2t(obj);

			String[] formatList = getFormatList(formatString, recTable);
			String[] recordNameList = null;
			if (!defaultRecNames) {
				recordNameList = getRecNamesFromTable(recTable);
			}

			make3000Header(formatList, recordNameList, df);

			if (df.open(2)) {
				writeTableTo3000(inTable, formatList, df);
				df.close();
			} else {
				M.error("Unable to open file " + df.getURL());
			}
		} else {
			M.error("There should be sub-Table(s) within input Table!");
		}

		return 0;
	}

	/**
	 * Convert a Blue file to an Image file.
	 * 
	 * @return status
	 */
	private int convertBlue2Img() {
		DataFile df = MA.getDataFile("IN");
		String fileName = MA.getS("OUT", df.getName().getRoot() + ".png");
		Table t = MA.getTable("IMGOPTS", new Table());

		String fmt = MA.getS("FORM", "PNG");
		String cmap = t.getS("CMAP", "RAMP");
		String colormap = t.getS("COLORS", null);
		int ncolors = t.getL("NC", 256);
		double minVal = t.getD("ZMIN", -Double.MAX_VALUE);
		double maxVal = t.getD("ZMAX", Double.MAX_VALUE);

		// Z1 and Z2 take precedence over ZMIN and ZMAX.
		minVal = t.getD("Z1", minVal);
		maxVal = t.getD("Z2", maxVal);

		boolean cthru = t.getState("CTHRU", false);
		int cnt = t.getL("CNT", 50);
		int brt = t.getL("BRT", 50);
		int alpha = t.getL("ALPHA", -1);
		boolean grayscale = t.getState("GRAYSCALE", false);
		// GREYSCALE, when present, overrides GRAYSCALE.
		grayscale = t.getState("GREYSCALE", grayscale);
		String cxMode = t.getS("CXMODE", "MAG");
		boolean terrain = cmap.equals("TERRAIN");

		// COLORS, when given, replaces the CMAP name for building the color array.
		String cols = (colormap != null ? colormap : cmap);
		Color[] colors = MColor.getColorMap(cols, ncolors);
		return convertBlue2Img(df, colors, fileName, minVal, maxVal, cthru, cnt, brt, alpha, grayscale, fmt, cxMode, terrain);
	}

	/**
	 * Convert a Blue file to an Image file.
	 *
	 * @param df the [float] input data providing the raw Pixel data
	 * @param colors the Color array
	 * @param fileName the output image file name
	 * @param minVal the minimum 'Z'-value
	 * @param maxVal the maximum 'Z'-value
	 * @param fmt the image file format (-type)
	 * @param cxMode the mode instructing how to interpret the complex X-axis data
	 * 
	 * @return int status
	 */
	private int convertBlue2Img(DataFile df, Color[] colors, String fileName, double minVal, double maxVal, boolean cthru, int cnt, int brt, int alpha, boolean grayscale, String fmt, String cxMode, boolean terrain) {
		ImageFile file = new ImageFile(M, fileName);
		GraphicsUtil.createImageFile(df, colors, minVal, maxVal, cthru, fmt, file, cnt, brt, alpha, grayscale, cxMode, terrain);
		return 0;
	}

	private void convertPlatToBlue() {
		FileName inFileName = MA.getFileName("IN");
		FileName outFileName = MA.getFileName("OUT");

		Table plat2blueTable = Table.fromTableFile(this, "nxm.sys.dat.kwconv_plat2blue.tbl");
		Table overridingOptionsTbl = MA.getTable("OPTIONS");

		// check input/OPTIONS table for partial overriding options (instead of supplying whole plat2blue file)
		Table mergedTable;

		if(overridingOptionsTbl != null) {
			// OPTIONS entries override matching entries of the built-in table, so only the changed
			// keys need to be supplied.
			mergedTable = Table.merge(plat2blueTable, overridingOptionsTbl, true);
		} else {
			mergedTable = plat2blueTable;
		}

		FileUtil.convertKeywords(this, inFileName, outFileName, mergedTable);
	}

	private void convertKeywords() {
		FileName inFileName = MA.getFileName("IN");
		FileName outFileName = MA.getFileName("OUT");

		Table conversionTable = MA.getTable("OPTIONS");

		if(conversionTable != null) {
			FileUtil.convertKeywords(this, inFileName, outFileName, conversionTable);
		} else {
			throw new MidasException("No conversion table found");
		}
	}

	private void convertBlueToJson() {
		FileName inFileName = MA.getFileName("IN");
		FileName outFileName = MA.getFileName("OUT");
		boolean omitData = MA.isPresent("/OMITDATA");
		String tableString = MA.getCS("OPTIONS", "{}");
		Table conversionTable;

		// OPTIONS starting with '{' is parsed as an inline table. Anything else is taken as a file
		// name. The default "{}" gives an empty table and so the default conversion.
		if(tableString.startsWith("{")) {
			// conversion table defined as INLINE
			conversionTable = new Table(tableString, 64);
		} else {
			// conversion table defined as filename
			TextFile tf = new TextFile(tableString);
			conversionTable = new Table(tf, 64);
		}

		if(!conversionTable.isEmpty()) {
			// Use the conversion table instead of default conversion of blue->JSON
			FileUtil.convertBlue2JSON(M, inFileName, outFileName, conversionTable);
		} else {
			// Default conversion from Blue -> JSON
			DataFile df = new DataFile(M, inFileName);
			df.open();
			DataFileHeader dfHeader = new DataFileHeader(df);
			Table table4JSON = dfHeader.getHeaderAndKeywordsAsTableCS();

			if(!omitData) {
				if(df.isRecordBased()) {
					table4JSON.put("FileData", FileUtil.getRecordDataAsList(df));
				} else {
					int xf = df.getXFrame();
					// Framed files are read one frame per read. Otherwise up to 32 elements are
					// read at a time, or fewer if the file is smaller.
					int tl = (xf > 1 ? 1 : (int)Math.min(df.size, 32));
					Data data = df.getDataBuffer(tl);

					if(!data.isString()) {
						// Framed data keeps one list per frame. Unframed data is flattened into a
						// single list.
						if(xf > 1) {
							if(df.spa == 1) {
								List<List<Number>> oneSPA = new ArrayList<List<Number>>();
								int numRead;
								// Reads until read returns a negative count.
								while((numRead = df.read(data, data.size)) >= 0) {
									oneSPA.add(data.toList());
								}
								table4JSON.put("FileData", oneSPA);
							} else {
								List<List<List<Number>>> multSPA = new ArrayList<List<List<Number>>>();
								int numRead;
								while((numRead = df.read(data, data.size)) >= 0) {
									multSPA.add(data.toListSPA());
								}
								table4JSON.put("FileData", multSPA);
							}
						} else {
							if(df.spa == 1) {
								List<Number> oneSPA = new ArrayList<Number>();
								int numRead;
								while((numRead = df.read(data, data.size)) >= 0) {
									oneSPA.addAll(data.toList().subList(0, numRead));
								}
								table4JSON.put("FileData", oneSPA);
							} else {
								List<List<Number>> multSPA = new ArrayList<List<Number>>();
								int numRead;
								while((numRead = df.read(data, data.size)) >= 0) {
									multSPA.addAll(data.toListSPA().subList(0, numRead));
								}
								table4JSON.put("FileData", multSPA);
							}
						}
					} else {
						if(xf > 1) {
							List<List<String>> strList = new ArrayList<List<String>>();
							int numRead;
							while((numRead = df.read(data, data.size)) >= 0) {
								strList.add(data.toStringList());
							}
							table4JSON.put("FileData", strList);
						} else {
							List<String> strList = new ArrayList<String>();
							int numRead;
							while((numRead = df.read(data, data.size)) >= 0) {
								strList.addAll(data.toStringList().subList(0, numRead));
							}
							table4JSON.put("FileData", strList);
						}
					}
				}
			}

			df.close();
			String json = JsonUtilities.toJSON(table4JSON).toString();

			TextFile out = new TextFile(outFileName);
			out.open(2);
			out.write(json);
			out.close();
		}
	}

	/**
	 * Convert JSON to Map
	 *
	 * NOTE: this method could be used as an example for adding additional conversion functions/Maps. Remember to handle the case when no R-result
	 * is required.
	 * 
	 * @param conv the conversion-id
	 * 
	 * @return int status
	 */
	private int jsonToMap(String conv) {
		String resName = MA.getS("OUT");

		if(resName == null || resName.length() == 0) {
			M.error("CONVERT: No output name for JSON2MAP conversion of " + MA.getFileName("IN"));
			return 0;
		}

		try {
			LinkedHashMap jsonMap;
			// With "/S" the IN argument is the JSON text itself rather than a file name.
			if(conv.indexOf("/S") > 0) {
				jsonMap = JsonUtilities.fromJSON(LinkedHashMap.class, MA.getS("IN"));
			} else {
				TextFile tf = MA.getTextFile("IN");
				tf.open();
				String json = tf.readAll();

				jsonMap = JsonUtilities.fromJSON(LinkedHashMap.class, json);
				tf.close();
			}

			if(jsonMap != null) {
				MR.put(resName, jsonMap);
			} else {
				M.warning("CONVERT: Unable to convert JSON to " + "Map (missing close tag?).");
			}
		} catch(MidasException me) {
			// Midas errors propagate. Other failures are printed, and 0 is still returned with no
			// result stored.
			throw new MidasException(me);
		} catch(Exception e) {
			M.printStackTrace("CONVERT: Unable to convert JSON to " + "Map.", e);
		}

		return 0;
	}

	/**
	 * Convert JSON to Table
	 *
	 * NOTE: this method could be used as an example for adding additional conversion functions/Maps. Remember to handle the case when no R-result
	 * is required.
	 * 
	 * @param conv	the conversion-id
	 * @return int status
	 */
	private int jsonToTable(String conv) {
		String resName = MA.getS("OUT");

		if (resName == null || resName.length() == 0) {
			M.error("CONVERT: No output ame for JSON2MAP conversion of " + MA.getFileName("IN"));
			return 0;
		}

		try {
			Table jsonTable;
			if (conv.indexOf("/S") > 0) {
				jsonTable = JsonUtilities.fromJSON(Table.class, MA.getS("IN"));
			} else {
				TextFile tf = MA.getTextFile("IN");
				tf.open();
				String json = tf.readAll();

				jsonTable = JsonUtilities.fromJSON(Table.class, json);
				tf.close();
			}

			// Keys are upper-cased unless "/CS" is given.
			if (conv.indexOf("/CS") < 0 && jsonTable != null) {
				Table tabKeysUC = new Table(jsonTable.getModeInt(), jsonTable.getFlagsInt());
				jsonTable.keys2UC(tabKeysUC);
				jsonTable = tabKeysUC;
			}

			// "/DATA" converts the values with values2Data into a new table.
			if (conv.indexOf("/DATA") > 0 && jsonTable != null) {
				Table tabValData = new Table(jsonTable.getModeInt(), jsonTable.getFlagsInt());
				jsonTable.values2Data(tabValData);
				jsonTable = tabValData;
			}

			if (jsonTable != null) {
				MR.put(resName, jsonTable);
			} else {
				M.warning("CONVERT: Unable to convert JSON to " + "Map (missing close tag?).");
			}
		} catch (MidasException me) {
			throw new MidasException(me);
		} catch (Exception e) {
			M.printStackTrace("CONVERT: Unable to convert JSON to " + "Map.", e);
		}

		return 0;
	}

	private void convertToXml(String conv) {
		Table options = MA.getTable("OPTIONS");
		BaseFile inFile;
		CharSequence xml;

		if(conv.startsWith("BLUE2XML")) {
			inFile = MA.getDataFile("IN");
		} else if(conv.startsWith("FILE2XML")) {
			inFile = MA.getFile("IN");
		} else {
			throw new MidasException("Unsupported conversion: " + conv);
		}

		inFile.open(1);
		xml = XmlFile.fileToXml(inFile, options);
		inFile.close();

		if(conv.contains("/S")) {
			String outRes = MA.getU("OUT");
			MR.put(outRes, xml.toString());
		} else {
			TextFile outFile = MA.getTextFile("OUT");
			outFile.open(2);
			outFile.write(xml.toString());
			outFile.close();
		}
	}

	private void convertXmlToBlue(String conv) {
		Table options = MA.getTable("OPTIONS");
		DataFile outDataFile = MA.getDataFile("OUT");

		if(conv.contains("/S")) {
			String xmlstr = MA.getU("IN");
			XmlFile.xmlToFile(xmlstr, outDataFile, options);
		} else {
			TextFile inTextFile = MA.getTextFile("IN", 16);
			// The mime type is checked to catch a Blue file given as input by mistake.
			String mimeType = TextFile.getMimeType(null, inTextFile.filename);
			if(!mimeType.startsWith("text")) {
				M.error("Input file must be of type TEXT (wrong conversion direction?)");
			} else {
				XmlFile.xmlToFile(inTextFile, outDataFile, options);
			}
		}
	}

	/**
	 * Writes the Table rows to the DataFile df with the given formatList.
	 *
	 * @param inTable the source table
	 * @param formatList format list
	 * @param df the target DataFile object
	 */
	private void writeTableTo3000(Table inTable, String[] formatList, DataFile df) {
		double df_offset = 0;
		Data dfdata = new Data();
		dfdata.setSize(df.getRecLength());
		dfdata.setFormatType(df.dataType);
		dfdata.setRecLength(df.getRecLength());

		Table.Iterator ti = inTable.iterator();
		while (ti.getNext()) {
			int boff = 0;
			Table.Iterator dti = Convert.o2t(ti.value).iterator();

			for (int i = 0; i < dti.size; i++) {
				// Each value is turned into a string and parsed back into the record's type.
				String dataString = "" + dti.values[i];
				String format = formatList[i];
				int width = Data.getBPA(format);

				// The type letter must follow the structure letter. Example: "SD" has 'D' at 1,
				// and a letter at index 0 is not matched. Each field advances the byte offset by
				// its own width.
				if (format.indexOf('A') > 0) {
					dfdata.packS(boff, width, dataString);
				} else if (format.indexOf('D') > 0) {
					dfdata.packD(boff, Convert.s2d(dataString));
				} else if (format.indexOf('L') > 0) {
					dfdata.packL(boff, Convert.s2l(dataString));
				} else if (format.indexOf('F') > 0) {
					dfdata.packF(boff, Convert.o2f(Convert.s2o(dataString, 'F', M)));
				} else if (format.indexOf('I') > 0) {
					dfdata.packI(boff, Convert.o2i(Convert.s2o(dataString, 'I', M)));
				} else if (format.indexOf('B') > 0) {
					dfdata.packB(boff, Convert.o2b(Convert.s2o(dataString, 'B', M)));
				}

				boff += width;
			}

			// Row n is written at record index n of the output, counting from 0.
			df.write(dfdata, df_offset, 1);
			df_offset++;
		}
	}

	/**
	 * Get the names of the records in the given table of tables, truncated to four characters.
	 * 
	 * @return the record names
	 */
	private String[] getRecNamesFromTable(Table recTable) {
		final int MAX_RECORD_NAME_LENGTH = 4;
		String keyStr;
		String[] nameList = new String[recTable.size()];
		short fieldNum = 0;

		Table.Iterator ti = recTable.iterator();
		while (ti.getNext()) {
			keyStr = ti.key;
			int len = MAX_RECORD_NAME_LENGTH;
			if (keyStr.length() < MAX_RECORD_NAME_LENGTH) {
				len = keyStr.length();
			}
			// Names are cut to four characters. Example: "LATITUDE" becomes "LATI", so keys
			// sharing their first four characters end up with the same name.
			nameList[fieldNum] = keyStr.substring(0, len);
			fieldNum++;
		}
		return nameList;
	}

	/**
	 * Generate a list of format strings for each of the fields from the formatString.
	 * 
	 * @param formatString the format string
	 * @param recTable the source record table
	 * 
	 * @return the format list
	 * 
	 * @throws ClassCastException if a field value cannot be read as Data
	 */
	private String[] getFormatList(String formatString, Table recTable) throws ClassCastException {
		String keyStr;
		String formatKeyValString, recFormat;
		String[] formatList = new String[recTable.size()];
		boolean useDefaultFormats = (formatString == null);
		short fieldNum = 0;

		Table.Iterator ti = recTable.iterator();
		while (ti.getNext()) {
			keyStr = ti.key;
			Data data;

			try {
				data = recTable.getData(keyStr);
			} catch (Exception e) {
				throw new ClassCastException();
			}

			formatKeyValString = null;
			recFormat = null;

			if (!useDefaultFormats) {
				formatKeyValString = StringUtil.getWordByString(formatString, keyStr);
				// A found word that does not begin with this key is discarded, and the field then
				// falls back to a guessed format.
				if (formatKeyValString != null && !formatKeyValString.startsWith(keyStr)) {
					formatKeyValString = null;
				}
				if (formatKeyValString != null) {
					recFormat = getKeyValue(formatKeyValString);
				}
			}

			if (useDefaultFormats || recFormat == null) {
				// format was NOT provided nor found in table, so try to determine the type of data is contained in the value
				try {
					// With no format given, a value that parses as a double becomes "SD". Anything
					// else becomes "SA".
					Double.parseDouble("" + data);
					// no exception, thus string is some form of double
					formatList[fieldNum] = "SD";
				} catch (Exception e) {
					formatList[fieldNum] = "SA";
				}

			} else {
				formatList[fieldNum] = recFormat;
			}

			fieldNum++;
		}

		return formatList;
	}

	/**
	 * Get the value from the string formatted like "XXXX=YYYY".
	 * 
	 * @param s the string with a keyword=value entry
	 * 
	 * @return the value from the string
	 */
	private String getKeyValue(String s) {
		// With no '=' the index is -1, so the whole string is returned.
		int delimIndex = s.indexOf('=');
		return s.substring(delimIndex + 1);
	}

	/**
	 * Builds T3000 header info from the format list and record names.
	 *
	 * @param formatList format list
	 * @param recNameList record names, or null to use default names
	 * @param df the target DataFile object
	 */
	private void make3000Header(String[] formatList, String[] recNameList, DataFile df) {
		df.setType(3000);

		for (int i = 0; i < formatList.length; i++) {
			String recName;

			if (recNameList != null) {
				recName = recNameList[i];
			} else {
				// With no names given, unique names are generated from the "TR00" prefix, counting
				// from 1.
				recName = df.getUniqueRecName("TR00", i + 1, null);
			}

			df.addSubRec(recName, formatList[i]);
		}
	}

	private void convertCSV(String toWhat) {
		FileName csvFileName = MA.getFileName("IN");
		// The extension test is case-sensitive and needs a lowercase ".csv".
		if(!csvFileName.getBasename().endsWith(".csv")) {
			M.error("CONVERT CSV2" + toWhat + " IN file " + csvFileName.getFullName() + " NOT a CSV file.");
		}
		CsvFile csvFile = new CsvFile(M, csvFileName);
		csvFile.open(1);

		if(toWhat.equals("TABLE")) {
			String outputResultName = MA.getU("OUT");
			Table tab = csvFile.toTable();
			MR.put(outputResultName, tab);
		} else if(toWhat.equals("BLUE")) {
			convertCsvDbfToBlue("CSV", csvFileName, csvFile);
		} else {
			String outFile = MA.getCS("OUT");
			if(outFile != null) {
				// An output name without any '.' gets ".xml" appended.
				if(outFile.indexOf('.') == -1) {
					outFile += ".xml";
				}
			}
			TextFile tf = new TextFile(M, outFile);
			int indent = 2;

			if(tf != null) {
				tf.open(8194);
				tf.writeln("<XML>");
				tf.writeln(csvFile.toXmlBrief(indent));
				tf.writeln("</XML>");

				tf.close();
			} else {
				M.error("Need an output file name to convert CSV file " + csvFileName.getFullName());
			}
		}

		csvFile.close();
	}

	private void convertDBF(String toWhat) {
		FileName dbfFileName = MA.getFileName("IN");
		if(!dbfFileName.getBasename().endsWith(".dbf")) {
			M.error("CONVERT DBF2" + toWhat + " IN file " + dbfFileName.getFullName() + " NOT a DBF file.");
		}
		DbfFile dbfFile = new DbfFile(M, dbfFileName);
		dbfFile.open(1);
		if(toWhat.equals("BLUE")) {
			convertCsvDbfToBlue("DBF", dbfFileName, dbfFile);
		}
		dbfFile.close();
	}

	private void convertCsvDbfToBlue(String fromWhat, FileName fileName, ListFile listFile) {
		DataFile outFile = MA.getDataFile("OUT");
		Table groupingTbl = null;
		String groupingTblName = MA.getCS("FORM");

		try {
			groupingTbl = new Table();
			groupingTbl.setFlags("+AllowDotsInKeys");
			groupingTbl.fromTextFile(new TextFile(groupingTblName), (groupingTbl.getFlagsInt() | 0x200000));
		} catch(MidasException e) {
			M.error("CONVERT " + fromWhat + "2BLUE FORM grouping Table " + groupingTblName + " probably malformed.");
		}
		Table listColNames = listFile.getDataTable(0.0);

		// assert HEADER groupings and ensure they all exist
		Table outRecordDefs = new Table();
		for(String grouping : groupingTbl.getKeys()) {
			Table groupingSubTbl = groupingTbl.getTable(grouping);
			for(String listColGrpTbl : groupingSubTbl.getKeys()) {
				// Each key under a grouping must be a column of the list file or a number. A
				// number is written as a literal value.
				if(!listColNames.containsKey(listColGrpTbl) && !StringUtil.isNumber(listColGrpTbl)) {
					M.error("CONVERT " + fromWhat + "2BLUE FORM grouping Table " + groupingTblName + " key " + listColGrpTbl + " from grouping " + grouping + " not in " + fromWhat + " file " + fileName + ".");
				}
			}
			// A grouping key has four '/'-separated parts: NAME/FORMAT/TYPE/UNITS.
			String[] groupingInfo = grouping.split("/");

			if(groupingInfo.length != 4) {
				M.error("CONVERT " + fromWhat + "2BLUE FORM grouping Table "  + groupingTblName + " grouping " + grouping + " must contain exactly four attributes: NAME, FORMAT, TYPE, and UNITS.");
			}

			String groupingName = groupingInfo[0];
			String groupingFormat = groupingInfo[1];
			String groupingType = groupingInfo[2];
			String groupingUnits = groupingInfo[3];

			Table recordDef = new Table("{NAME=\"" + groupingName + "\",FORMAT=\"" + groupingFormat + "\",TYPE=\"" + groupingType + "\",UNITS=\"" + groupingUnits + "\"}");
			outRecordDefs.put(groupingName, recordDef);
		}

		// Set DataFile header defaults from OPTIONS (TYPE, RF, XU)
		Table options = MA.getTable("OPTIONS");

		// default to a type 5000 file
		int type = 5000;
		String referenceFrame = "None (U)";
		String xUnits = "None";
		String uCodeStr = "?";		// set ASCII unknown char default

		boolean writeProtect = false;
		if (options != null) {
			type = options.getL("TYPE", type);

			// Only types 5000 through 5999 are accepted.
			int typeClass = type / 1000;// only scalar types supported
			if (typeClass != 5) {
				M.error("CONVERT " + fromWhat + "2BLUE to type " + type + " file not supported, must be to type 5000 file.");
			}

			referenceFrame = options.getS("RF", referenceFrame);
			xUnits = options.getS("XU", xUnits);
			uCodeStr = options.getS("UCODE", uCodeStr);

			writeProtect = options.getZ("WPROTECT", false);
		}
		// The first character of UCODE replaces characters that cannot be normalized to ASCII.
		char uCodeChar = uCodeStr.charAt(0);

		// open the new type 500? DataFile for writing
		outFile.open(2);
		outFile.setType(type);
		outFile.setRecordDefs(outRecordDefs);
		outFile.setReferenceFrame(referenceFrame);
		outFile.setXUnits(xUnits);

		// Write the 'data'
		String[] formGrpTblGroupings = groupingTbl.getKeys();
		for(int listRowNum = 0; listRowNum < listFile.getNumberOfRows(); listRowNum++) {
			Table listRow = listFile.getDataTable(listRowNum);

			String outDataTblStr = "{";
			for(String grouping : formGrpTblGroupings) {
				// grouping = NAME/FORMAT/TYPE/UNITS
				String[] groupingInfo = grouping.split("/");
				String outDataTblKey = groupingInfo[0];
				// Drops the structure letter of FORMAT. Example: "SA" gives "A".
				String outDataType = ((groupingInfo.length > 1) ? groupingInfo[1].substring(1) : "");
				String valueStr = "";

				Table groupingSubTbl = groupingTbl.getTable(grouping);
				for(String listColGrpTbl : groupingSubTbl.getKeys()) {
					String value = listRow.getS(listColGrpTbl);
					if(value == null && StringUtil.isNumber(listColGrpTbl)) {
						// "no parsed key colname" so use FORM's 'key' as value, i.e., listColGrpTbl, to allow hardcoding a static value in the FORM Table
						value = listColGrpTbl;
					} else {
						// handle CSV quotes correctly surround certain values with ""'s when commas present in value
						if(value.contains(",")) {
							// A value containing commas is quoted so it stays one value when the
							// row string is parsed.
							value = "\"" + value + "\"";
						}
						value = StringUtil.normalizeToAsciiString(value, uCodeChar);
					}
					// if value == NULL it will fail in parsing to a table in the next step!
					valueStr += value + ",";
				}
				valueStr = valueStr.substring(0, valueStr.length() - 1);

				// handle CSV quotes, correcting surround value in "()" if Table or list field
				if(valueStr.contains(",") && !(outDataType.equals("A") || outDataType.equals("Z"))) {
					// table or array of values, set in "()" instead of ""'s
					outDataTblStr += outDataTblKey + "=(" + valueStr + "),";
				} else {
					// must be a scalar value so ok as is
					outDataTblStr += outDataTblKey + "=" + valueStr + ",";
				}
			}
			outDataTblStr = outDataTblStr.substring(0, outDataTblStr.length() - 1);
			outDataTblStr += "}";

			// write a row of data
			Table outDataTbl = new Table(outDataTblStr);
			outFile.writeDataTable(outDataTbl);
		}
		// Write protection is set only after all rows are written.
		outFile.setProtected(writeProtect);

		// Cleanup.
		outFile.close();
	}

	/**
	 * Xml to Table Conversion
	 *
	 * @param conv '/S'
	 * @return int status
	 */
	private int xmlToTable(String conv) {
		// The duplicate-key delimiter defaults to "_" here. TBL2XML uses "__".
		String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TAB2XML);
		String cname = "CDATA";
		int start = MA.getL("/BASE", 1);
		boolean comp = MA.getState("/COMP");
		boolean useRootForRes = MA.getState("/USEROOTFORRES");
		String resName = MA.getS("OUT");

		if((resName == null || resName.length() == 0) && !useRootForRes) {
			M.error("CONVERT: No output table name or useRootForRes switch for XML2TAB conversion of " + MA.getFileName("IN"));
			return 0;
		}

		try {
			Table tbl;
			MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions = MaskValue.forType(XmlFile.Xml2TblConversionOptions.class,
					new XmlFile.Xml2TblConversionOptions[0]);

			if(comp) {
				xml2TblconversionOptions.set(XmlFile.Xml2TblConversionOptions.Compression);
			}

			if(useRootForRes) {
				xml2TblconversionOptions.set(XmlFile.Xml2TblConversionOptions.IncludeRootName);
			}

			if(conv.indexOf("/S") > 0) {
				tbl = XmlFile.fastXmlToTable(MA.getS("IN"), delim, cname, start, xml2TblconversionOptions);
			} else {
				TextFile tf = MA.getTextFile("IN");
				TextFile xsdtf = null;
				if(MA.isPresent("/XSD")) {
					String name = MA.getS("/XSD");
					if (!name.isEmpty()) {
						xsdtf = MA.getTextFile("/XSD");
					} else {
						// "/XSD" with no value derives the schema name by replacing ".xml" with
						// ".xsd" in the input name.
						xsdtf = new TextFile(tf.getFileName().toString().replace(".xml", ".xsd"));
					}
				}
				// With "/DATA", schema-typed values are not converted to Java types.
				boolean javaType = !MA.isPresent("/DATA");

				if(xsdtf == null) {
					tbl = XmlFile.fastXmlFileToTable(tf, delim, cname, start, xml2TblconversionOptions);
				} else {
					XsdSchemaFile xsdf = new XsdSchemaFile(xsdtf);
					tbl = XmlFile.fastXmlFileToTable(tf, delim, cname, start, xml2TblconversionOptions, xsdf.getXsdMap(), javaType);
					xsdf.close();
				}
			}

			// The result name comes from the ROOTNAME entry, which is removed unless
			// "/KEEPROOTKEY" is given.
			if(useRootForRes) {
				resName = tbl.getS("ROOTNAME");
				if(!MA.getState("/KEEPROOTKEY")) {
					tbl.remove("ROOTNAME");
				}
			}

			if(tbl != null) {
				if(XmlFile.getDotKeyFixEnabled()) {
					tbl.hasDotsInKeys(resName);
				}
				MR.put(resName, tbl);
			} else {
				M.warning("CONVERT: Unable to convert XML to table (missing close tag?).");
			}
		} catch(MidasException me) {
			throw new MidasException(me);
		} catch(Exception e) {
			M.printStackTrace("CONVERT: Unable to convert XML to table.", e);
		}

		return 0;
	}

	/**
	 * Table to Xml Conversion
	 *
	 * @param conv '/S'
	 * @return int status
	 */
	private int tableToXML(String conv) {
		Table inputTable = MA.getTable("IN");
		String mainKey = MA.getS("/XMLKEY", "XML");
		String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TAB2XML);
		String cname = "CDATA";
		boolean comp = MA.getState("/COMP");
		// Newlines default on here, while TBL2XML defaults them off.
		boolean newLines = MA.getState("/NEWLINES", true);

		try {
			if(conv.indexOf("/S") > 0) {
				String xml = XmlFile.fastTableToXml(inputTable, mainKey, delim, cname, comp, newLines);
				if (xml != null) {
					String resName = MA.getU("OUT");
					MR.put(resName, xml);
				} else {
					M.warning("CONVERT: Unable to convert table to XML.");
				}
			} else {
				String outFile = MA.getCS("OUT");
				if(outFile != null) {
					if(outFile.indexOf('.') == -1) {
						outFile += ".xml";
					}
				}
				TextFile tf = new TextFile(M, outFile);
				XmlFile.fastTableToXmlFile(tf, inputTable, mainKey, delim, cname, comp, newLines);
			}
		} catch(Exception e) {
			M.printStackTrace("CONVERT: Unable to convert table to XML.", e);
		}

		return 0;
	}

	/**
	 * Xml to Map / KobaltTable Conversion
	 *
	 * @param conv the conversion-id
	 * @param xml2MapKBT flag to produce MapsKBT / Table versus a 'native' Java Map
	 * @return int status
	 */
	private int xmlToMap(String conv, boolean xml2MapKBT) {
		String conversionName = (xml2MapKBT) ? "MAPKBT" : "MAP";
		String cname = "CDATA";
		boolean useRootForRes = MA.getState("/USEROOTFORRES");
		String resName = MA.getS("OUT");

		if((resName == null || resName.length() == 0) && !useRootForRes) {
			M.error("CONVERT: No output table name or useRootForRes switch for XML2TAB conversion of " + MA.getFileName("IN"));
			return 0;
		}

		try {
			MapKBT mapkbt;
			if(conv.indexOf("/S") > 0) {
				mapkbt = XmlFile.fromXML(MA.getS("IN"));
			} else {
				TextFile tf = MA.getTextFile("IN");
				tf.open();
				String xml = tf.readAll();
				tf.close();
				TextFile xsdtf = null;
				if(MA.isPresent("/XSD")) {
					String name = MA.getS("/XSD");
					if (!name.isEmpty()) {
						xsdtf = MA.getTextFile("/XSD");
					} else {
						xsdtf = new TextFile(tf.getFileName().toString().replace(".xml", ".xsd"));
					}
				}
				boolean javaType = !MA.isPresent("/DATA");

				if(xsdtf == null) {
					mapkbt = XmlFile.fromXML(xml);
				} else {
					XsdSchemaFile xsdf  = new XsdSchemaFile(xsdtf);
					mapkbt = XmlFile.fromXML(xml, false, cname, xsdf, javaType);
					xsdf.close();
				}
			}

			if(mapkbt == null) {
				M.warning("CONVERT: Unable to convert XML to " + conversionName + " (missing close tag?).");
			} else {
				// MAPKBT keeps the parsed map. MAP converts nested maps to LinkedHashMap, which
				// keeps key order.
				Map<String, Object> resultMap = (xml2MapKBT) ? mapkbt : convertMapKBT2LHMap(mapkbt);

				if(useRootForRes) {
					// A map without a ROOTNAME entry throws NullPointerException here.
					resName = resultMap.get("ROOTNAME").toString();
					if(!MA.getState("/KEEPROOTKEY")) {
						resultMap.remove("ROOTNAME");
					}
				}

				MR.put(resName, resultMap);
			}
		} catch(MidasException me) {
			throw new MidasException(me);
		} catch(Exception e) {
			M.printStackTrace("CONVERT: Unable to convert XML to " + conversionName, e);
		}

		return 0;
	}

	/**
	 * Recurses only into values that are MapKBT. Other values, including lists, are copied as they
	 * are.
	 */
	private LinkedHashMap<String, Object> convertMapKBT2LHMap(MapKBT mapKBT) {
		LinkedHashMap<String, Object> lhMap = new LinkedHashMap<String, Object>();

		for(String key : mapKBT.getKeys()) {
			Object value = mapKBT.get(key);
			if(value instanceof MapKBT) {
				lhMap.put(key, convertMapKBT2LHMap(((MapKBT)value)));
			} else {
				lhMap.put(key, value);
			}
		}

		return lhMap;
	}

	private int convertXMLText2Blue() {
		TextFile xmltf = MA.getTextFile("IN");
		DataFile dfout = MA.getDataFile("OUT");

		String subTableKeys = MA.getS("/XMLKEY", "XML");
		String formatString = MA.getU("FORM");
		char delim = MA.getS("/DELIM", "|").charAt(0);
		boolean defaultRecNames = MA.getState("/DEFAULTNAMES", false);

		if (delim != ',') {
			formatString = formatString.replace(delim, ',');
		}

		if (subTableKeys != null) {
			// Upper-cased to match the keys of the parsed table.
			subTableKeys = subTableKeys.toUpperCase();
		}

		Table mainTable = convertXMLText2Table(xmltf);

		if (mainTable != null) {
			// "/XMLKEY" may hold a path split by the delimiter. Example: "XML|DATA" walks into
			// XML, then DATA.
			StringTokenizer subkeyST = new StringTokenizer(subTableKeys, delim + "");
			Table subTable = mainTable;
			String token = null;
			while (subkeyST.hasMoreTokens()) {
				token = subkeyST.nextToken();
				if (token != null && !token.isEmpty()) {
					subTable = subTable.getTable(token);
				}
			}
			if (subTable != null) {
				convertTable2BlueT3000(subTable, formatString, defaultRecNames, dfout);
			} else {
				M.error("FINAL TABLE: key = " + token + " is null");
			}
		} else {
			M.error("Unable to convert table to BLUE file");
		}

		return 0;
	}

	/**
	 * Converts a KobaltTable base format (proposed format for ALL text files (except for terminal connections)) to XML
	 *
	 * @param conv - the conversion id
	 * @return int status
	 */
	private int convertTable2XMLText(String conv) {
		boolean formString = conv.indexOf("/S") > 0;
		Table tin = MA.getTable("IN");
		String outResult = MA.getS("OUT");

		if (outResult == null || outResult.length() == 0) {
			// Need an output table
			M.error("CONVERT: No output result specified for conversion TBL2XML");
		}

		String mainKey = MA.getS("/XMLKEY", "XML");
		String delim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TBL2XML);
		boolean newLines = MA.getState("/NEWLINES", false);
		int status = convertTable2XMLText(tin, formString, mainKey, outResult, MR, delim, newLines, M);

		if(status < 0) {
			M.error("Must specify table name. Use /TABLE argument.");
		}

		return 0;
	}

	/**
	 * Converts a Table to XML format proposed format for ALL text files (except for terminal connections).
	 * 
	 * Using a default duplicate keyname delimiter string to build the XML.
	 *
	 * @param tin the table
	 * @param formString if this value is "true", then the result is returned as an R value otherwise if outResult value is "" then print to
	 * console otherwise write to the file named by outResult
	 * @param mainKey the main XML key
	 * @param outResult the output resource name
	 * @param MR the Results object
	 * @return int status (0 on success, -1 if the table is null)
	 */
	public static int convertTable2XMLText(Table tin, boolean formString, String mainKey, String outResult, Results MR) {
		return convertTable2XMLText(tin, formString, mainKey, outResult, MR, DEF_DUPKEY_DELIM_TBL2XML, false);
	}

	/**
	 * Converts a Table to XML format proposed format for ALL text files (except for terminal connections).
	 *
	 * @param tin the table
	 * @param formString if this value is "true", then the result is returned as an R value otherwise if outResult value is "" then print to
	 * console otherwise write to the file named by outResult
	 * @param mainKey the main XML key
	 * @param outResult the output resource name
	 * @param MR the Results object
	 * @param duplicateKeyDelim key delim
	 * @param newLines true flag to add newlines
	 * @return int status (0 on success, -1 if the table is null)
	 */
	public static int convertTable2XMLText(Table tin, boolean formString, String mainKey, String outResult, Results MR, String duplicateKeyDelim, boolean newLines) {
		return convertTable2XMLText(tin, formString, mainKey, outResult, MR, duplicateKeyDelim, newLines, Shell.getMidasContext());
	}

	/**
	 * A table with no sub-tables is written as one empty element. Example: {A=1} with key XML
	 * gives <XML A="1" />.
	 */
	private static int convertTable2XMLText(Table tin, boolean formString, String mainKey, String outResult, Results MR, String duplicateKeyDelim, boolean newLines, Midas M) {
		if (tin != null) {
			StringBuffer sbout = new StringBuffer();
			sbout.append("<").append(mainKey);

			// look for nested tables and recurse into them
			int retval = innerTablesToXML(tin, sbout, duplicateKeyDelim, newLines, true);// Process the main table looking for inner tables
			if (retval == 0) {// tested table returned doesn't contain inner tables, only Data
				String attrs = getXMLAttributes(tin);
				sbout.append(attrs).append("/>");
			} else {
				sbout.insert(mainKey.length() + 1, getXMLAttributes(tin).isEmpty() ? "" : " " + getXMLAttributes(tin));
				sbout.append("</").append(mainKey).append(">");
			}

			if (newLines) {
				sbout.append("\n");
			}

			if (formString) {
				// Return output string as R-result.
				if (outResult != null && outResult.length() > 0) {
					MR.put(outResult, "" + sbout);
				}
			} else {
				// Output to a text file.
				// Write out the string buffer
				if (outResult.length() > 0) {
					TextFile tf = new TextFile(M, outResult);
					tf.open(8194);
					tf.write(sbout.toString());
					tf.close();
				} else {
					Shell.getSharedMidasContext().println(sbout.toString());
				}
			}
		} else {// tin is null
			return -1; // return error to top
		}
		return 0;
	}

	/**
	 * Converts a KobaltTable base format (proposed format for ALL text files (except for terminal connections)) to HTML
	 *
	 * @return int status
	 */
	private int convertTable2HTMLText() {
		Table tin = MA.getTable("IN");
		TextFile tf = MA.getTextFile("OUT");
		String mainKey = MA.getS("/HTMLKEY", "HTML");
		String duplicateKeyDelim = MA.getS("/DELIM", DEF_DUPKEY_DELIM_TBL2XML);

		FileName fileName = tf.getFileName();
		// An output name with no extension gets "html".
		if(fileName.getExt() == null || fileName.getExt().length() == 0) {
			fileName.setExt("html");
		}

		if(tin != null) {
			if(tf.filename.length() > 0) {
				createHTMLOutput(tin, mainKey, tf, duplicateKeyDelim);
			} else {
				createHTMLOutput(tin, mainKey, null, duplicateKeyDelim);// probably means send to console
			}
		} else {
			M.error("Must specify table name.  Use /TABLE argument.");
		}

		return 0;
	}

	/*
	 * Options to convert an XML file to a Table
	 */
	private int convertXMLText2Table(String conv) {
		// get String of XML input
		String inString = MA.getS("IN").toUpperCase();
		String mainKey = MA.getS("/XMLKEY", "XML");
		String tout = MA.getU("OUT");

		Table output;
		if(tout != null && tout.length() != 0) {
			if(conv.indexOf("/S") >= 0) {
				output = new Table();
				try {
					fromXML(inString, output);
				} catch(NoSuchElementException e) {
					M.warning("Unable to convert XML, '" + inString + "'");
				}
			} else {
				TextFile tf = MA.getTextFile("IN");
				output = convertXMLText2Table(tf);
				if(output == null) {
					M.warning("CONVERT: An error occurred while reading '" + tf + "'.");
					output = new Table();
				}
			}
			if (output != null) {
				// Only the sub-table under the main key is stored. If it is missing, no result is
				// set.
				Table out = output.getTable(mainKey);
				if(out != null) {
					MR.put(tout, out);
				}
			}
		} else {
			M.error("CONVERT: No output specified for XML to Table conversion.");
		}
		return 0;
	}

	/*
	 * Converts a single XML String to a table (key/value)
	 */
	public static Table convertXMLText2Table(TextFile tf) {
		StringBuilder data = new StringBuilder();
		Table output = new Table();

		String line;
		try {
			tf.open(8193);
			// Lines are trimmed and joined with single spaces, so the XML may span any number of
			// lines.
			while((tf.isOpen) && (line = tf.read()) != null) {
				if(data.length() == 0) {
					data.append(line.trim());
				} else {
					data.append(" ").append(line.trim());
				}
			}
			tf.close();
		} catch(Exception e) {
			Shell.printStackTrace(e);
			// A read failure returns null rather than a partial table.
			return null;
		}

		String xmlString = data.toString();
		if(xmlString.indexOf("<XML") < 0) {
			Shell.warning("No XML tag, will attempt to convert anyway. xml=" + xmlString);
		}
		fromXML(xmlString,output);
		return output;
	}

	/**
	 * Creates an HTML representation of the Table using the duplicateKeyDelim string to hide duplicate keynames
	 *
	 * Duplicate keys are handled by hiding the suffix that indicates a duplicate key.
	 *
	 * @param table input table.
	 * @param key key value used in the html tags
	 * @param tf text file where output should go to, or null for the console
	 * @param duplicateKeyDelim The key delim.
	 */
	private void createHTMLOutput(Table table, String key, TextFile tf, String duplicateKeyDelim) { // takes in Table and produces an HTML representation

		if(tf != null) {
			tf.open(8194);
		}
		// start HTML output
		textWriteln(tf, "<" + key + ">");
		textWriteln(tf, "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"50%\" BGCOLOR=\"CCCCCC\" >");
		getHTMLInnerTables(table, tf, duplicateKeyDelim, true);
		textWriteln(tf, "</table>");
		textWriteln(tf, "</" + key + ">");

		if(tf != null) {
			tf.close();
		}

	}

	/**
	 * Returns the portion of _innerTable that should be used in the XML file, i.e. the key without the suffix following the last
	 * duplicateKeyDelim.
	 *
	 * This requires that the endpoint of the key be a unique value!
	 *
	 * @param _innerTable the key of the inner table
	 * @param duplicateKeyDelim the duplicate key delimiter
	 * @return the name to use in the XML file
	 */
	private static String fixXmlInnerTableName(String _innerTable, String duplicateKeyDelim) {
		// Removes the suffix after the last delimiter. Example: "ITEM__2" gives "ITEM", and
		// "A__B__3" gives "A__B". A delimiter at position 0 leaves the key unchanged.
		int backnum = _innerTable.lastIndexOf(duplicateKeyDelim);
		String innerTableXMLname;

		if(backnum > 0) {
			innerTableXMLname = _innerTable.substring(0, backnum);
		} else {
			innerTableXMLname = _innerTable;
		}
		return innerTableXMLname;
	}

	/**
	 * Reads the table looking for inner tables to add to the XML String Buffer
	 *
	 * @param table table
	 * @param sbout string buffer
	 * @param duplicateKeyDelim key delim
	 * @param newLines flag
	 * @param init init flag, false means no closing '/' needed later
	 * @return 0 if no inner tables, 1 if inner tables found (the caller then needs to add an end tag)
	 */
	private static int innerTablesToXML(Table table, StringBuffer sbout, String duplicateKeyDelim, boolean newLines, boolean init) {
		// Sub-tables are written in iteration order. Each one gets its tag and attributes, then
		// either its children and a closing tag or "/>".
		int retval = 1;
		StringBuilder sb = new StringBuilder();

		Table.Iterator ti = table.iterator();
		while (ti.getNext()) {
			String keyval = ti.key;
			Object obj = ti.value;

			if (obj instanceof Table) {
				sb.append(keyval).append(",");
			}
		}

		String nameStr = sb.toString();

		if (nameStr.length() > 0) {
			nameStr = nameStr.substring(0, nameStr.length() - 1);
			sbout.append(">");
			if (newLines) {
				sbout.append("\n");
			}

			StringTokenizer mainST = new StringTokenizer(nameStr, ",", false);

			while (mainST.hasMoreTokens()) {
				String innerTable = mainST.nextToken();
				String innerTableXML = fixXmlInnerTableName(innerTable, duplicateKeyDelim);

				sbout.append("<").append(innerTableXML);

				Table t = table.getTable(innerTable);
				String attrs = getXMLAttributes(t);
				if (attrs.length() > 0) {
					sbout.append(" ").append(attrs);
				}

				int ret = innerTablesToXML(t, sbout, duplicateKeyDelim, newLines, false);
				if (ret == 1) {
					// have another inner table that needs to be closed (inner tables under this level)
					sbout.append("</").append(innerTableXML).append(">");
					if (newLines) {
						sbout.append("\n");
					}
				}
			}
		} else {// else no inner tables here, sent fact back up stack
			// At the top level only a space is added, because the caller writes the attributes and
			// "/>" itself.
			if (init) {
				sbout.append(" ");// added to create a space before the closing "/>" characters
			} else {
				sbout.append("/>");
				if (newLines) {
					sbout.append("\n");
				}
			}
			retval = 0;
		}

		return retval;
	}

	/**
	 * Writes a line to an HTML file. If tf is null then the string is written to the console.
	 * @param tf	the text file
	 * @param s		the string
	 */
	private void textWriteln(TextFile tf, String s) {
		textWrite(tf, s + "\n");
	}

	/**
	 * Writes a String to an HTML file/console
	 *
	 * @param tf determines where the text stream is redirected. A null value means redirection to the console.
	 * @param str the String to write to output
	 */
	private void textWrite(TextFile tf, String str) {
		if(tf == null) {
			M.terminal.print(str);
		} else {
			tf.write(str);
		}
	}

	/**
	 * Writes the HTML for the sub-tables of the given table, recursing into each sub-table.
	 *
	 * @param table table
	 * @param tf the output text file, or null for the console
	 * @param duplicateKeyDelim The duplicate key delim
	 * @param init true for the top-level call
	 * @return 0 if no inner tables, 1 if inner tables found (the caller then needs to add an end tag)
	 */
	private int getHTMLInnerTables(Table table, TextFile tf, String duplicateKeyDelim, boolean init) {
		int retval = 1;
		StringBuilder sb = new StringBuilder();

		Table.Iterator ti = table.iterator();
		while (ti.getNext()) {
			String keyval = ti.key;
			Object obj = ti.value;

			if (obj instanceof Table) {
				sb.append(keyval).append(",");
			}
		}

		String nameStr = sb.toString();

		if (nameStr.length() > 0) {
			nameStr = nameStr.substring(0, nameStr.length() - 1);
			// The top-level call writes no ">", since the caller has already opened the table
			// markup.
			if (!init) {
				textWrite(tf, ">");
			}

			StringTokenizer mainST = new StringTokenizer(nameStr, ",", false);
			while(mainST.hasMoreTokens()) {
				String innerTable = mainST.nextToken();
				String innerTableHTML = fixXmlInnerTableName(innerTable, duplicateKeyDelim);

				textWrite(tf, "<tr><td border=\"1\"><i> " + innerTableHTML + "</i></td>");

				Table t = table.getTable(innerTable);
				String attrs = getHTMLAttributes(t); // get attributes for a table (similar to getXMLAttributes)
				if(attrs.length() > 0) {
					textWrite(tf, " " + attrs);
				}
				int ret = getHTMLInnerTables(t, tf, duplicateKeyDelim, false); // have another inner table that needs to be closed (inner tables under
				// this level)
				if(ret == 1) {
					textWrite(tf, "</" + innerTableHTML + ">");
				}
			}
		} else {// else no inner tables here, sent fact back up stack
			retval = 0;
		}

		return retval;
	}

	@LegacyMethod("use lib.XmlFile.fromXML(String, Table) - functionality moved to library Class in 3.9.2")
	public static void fromXML(String bufferString, Table output) throws NoSuchElementException {
		XmlFile.fromXML(bufferString, output);
	}

	@LegacyMethod("use XmlFile.fromXML(String, Table, String) - functionality moved to library Class in 3.9.2")
	public static void fromXML(String bufferString, Table output, String duplicateKeyDelim) throws NoSuchElementException {
		XmlFile.fromXML(bufferString, output, duplicateKeyDelim);
	}

	@LegacyMethod("use XmlFile.makeXMLTableFromLine(StringTokenizer) - functionality moved to library Class in 3.9.2")
	public static Table makeXMLTableFromLine(StringTokenizer st) {
		return XmlFile.makeXMLTableFromLine(st);
	}

	/**
	 * Builds an XML string with all of the attributes of the table as long as they are not tables themselves
	 *
	 * @param t the table
	 * @return the attributes as an XML string
	 */
	public static String getXMLAttributes(Table t) {
		StringBuilder sb = new StringBuilder();

		Table.Iterator ti = t.iterator();
		while (ti.getNext()) {
			String keyval = ti.key;
			Object obj = ti.value;

			if (!(obj instanceof Table)) {
				// Each attribute is followed by a space, which the "/>" or ">" after it relies on.
				sb.append(keyval).append("=").append('"').append(obj).append('"').append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * Builds an HTML string with all of the attributes of the table as long as they are not tables themselves. Also color-codes
	 * pass/fail tests.
	 *
	 * @param t the table
	 * @return the attributes as an HTML string
	 */
	public String getHTMLAttributes(Table t) {
		StringBuilder sb = new StringBuilder();

		Table.Iterator ti = t.iterator();
		while (ti.getNext()) {
			String keyval = ti.key;
			Object obj = ti.value;

			if (!(obj instanceof Table)) {
				String cellColor = "CCCCCC";
				// The checks run in order and a later match wins. "-1" and "FAILED SOME TESTS"
				// give red, while "1" and "PASSED ALL TESTS" give green.
				if(obj.toString().equals("-1")) {
					cellColor = "F00000";
				}
				if(obj.toString().startsWith("FAILED SOME TESTS")) {
					cellColor = "F00000";
				}
				if(obj.toString().equals("1")) {
					cellColor = "009900";
				}
				if(obj.toString().startsWith("PASSED ALL TESTS")) {
					cellColor = "009900";
				}

				String borderString = " BORDER = \"1\"";
				String bgColorString = " BGCOLOR = \"" + cellColor + "\"";
				sb.append("<tr><td ").append(borderString).append(bgColorString).append(">").append(keyval).append("</td><td").append(borderString)
				.append(bgColorString).append(" >").append(obj).append("</td></tr><tr><td>");
			}
		}

		return sb.toString();
	}

	/**
	 * Convert a template file into a Table.
	 *
	 * @param conv the conversion type
	 */
	private void convertTemplate2Table(String conv) {
		Table tbl;
		DataFile template = MA.getDataFile("IN");
		tbl = convertTemplate2Table(template);

		// Only the exact id "TEMPLATE2TBL/F" writes a text file. Any other suffix stores a result.
		if (conv.equals("TEMPLATE2TBL/F")) {
			tbl.toTextFile(MA.getTextFile("OUT"));
		} else {
			MR.put(MA.getU("OUT"), tbl);
		}
	}

	/**
	 * Convert a DataFile template into a Table.
	 *
	 * @param template the DataFile template file
	 * 
	 * @return a table with the format structure
	 */
	public static Table convertTemplate2Table(DataFile template) {
		template.open();
		Keywords keywds = template.keywords;
		Table tbl = new Table();
		Keywords.Iterator kwi = keywds.iterator();
		Keywords.Key val = null;

		//Ensure template is formatted like we expect
		while(kwi.hasNext()) {
			val = kwi.next();
			// Skips keywords up to SECTION=XDATALIST. The globals and fields follow it.
			if (val.name.equals("SECTION") && val.value.equals("XDATALIST")) {
				break;
			}
		}

		// val is null only when the template has no keywords at all.
		if (val != null) {
			//Write global keywords
			Table global = new Table();
			// Stays -1 until a FIELDS keyword is seen. Without one, no field tables are written.
			int fields = -1;
			tbl.setKey("_GLOBAL_", global);

			global.setKey("TYPE", "XDATALIST");

			//Continue to non-scope keywords
			while(kwi.hasNext()) {
				val = kwi.next();
				if (val.name.equals("FIELD")) {
					break;
				}
				global.setKey(val.name, val.value);
				if (val.name.equals("FIELDS")) {
					fields = Convert.o2l(val.value);
				}
			}

			//Write Table from field scopes
			for(int i = 1; i <= fields; i++) {
				// A field is stored as "_i_" unless it has a SUBR keyword, which supplies the
				// name.
				String label = "_" + i + "_";
				Table field = new Table();
				if(keywds.setScope("FIELD=" + i) == 1) {
					kwi = keywds.iterator();

					while(kwi.hasNext()) {
						val = kwi.next();
						if (val.name.equals("SUBR")) {
							label = Convert.o2s(val.value);
						} else if(val.name.equals("SECTION")) {
							//do nothing...
						} else {
							field.setKey(val.name, val.value);
						}
					}
				}
				tbl.setKey(label, field);
			}
		} else {
			tbl = null;
		}

		template.close();
		return tbl;
	}

	/**
	 * Create wrapper class for TRANSF BYTEBUFFER command from the specified Fortran source.
	 */
	private void bbdef2java() {
		String fname = MA.getFileName("IN").toString();
		try {
			FortranUtil.wrapperByteBuffer(new File(fname));
		} catch(Exception e) {
			throw new MidasException("BYTEBUFFER: Error running MAKE on '" + fname + "'.", e);
		}
	}

	/**
	 * Create Java wrapper for a Fortran struct.
	 */
	private void fstruct2java() {
		String inFile = MA.getFileName("IN").toString();
		String outFile = MA.getFileName("OUT").toString();
		String struct = MA.getS("FORM", null);
		String varName = MA.getS("/VARIABLE", null);
		String classSub = MA.getS("/CLASSSUB", null);
		String includes = MA.getS("/INCLUDE", null);
		boolean pkgPrivate = MA.getState("/PACKAGE");

		if(inFile == null || inFile.trim().length() == 0) {
			M.error("No input file specified.");
		}

		if(outFile == null || outFile.trim().length() == 0) {
			M.error("No output file specified.");
		} else if(!outFile.endsWith(".java")) {
			M.error("Name of output file must end in '.java'," + " given '" + outFile + "'.");
		}

		// The C file shares the output's base name. Example: "Foo.java" gives "Foo.c".
		String jniFile = outFile.substring(0, outFile.lastIndexOf('.')) + ".c";
		try {
			FortranUtil.wrapFortranStruct(new File(inFile), new File(outFile), new File(jniFile), struct, varName, classSub, includes, pkgPrivate);
		} catch(Exception e) {
			throw new MidasException("BYTEBUFFER: Error running TRANSF: " + e.getMessage(), e);
		}
	}

	private void genmsg(int fmt) {
		String opt = MA.getS("IN");
		String path = MA.getS("/PATH", MR.getS("OPT.PATH"));
		String xmdisk = MA.getS("/XMDISK");

		// An empty "/XMDISK" is passed on as null.
		if(xmdisk == null || xmdisk.length() == 0) {
			xmdisk = null;
		}
		XmUtil.genmsg(M, xmdisk, opt, path, fmt);
	}

	private void convertRefFrame(String outRefFrame, String outType) {
		DataFile in = MA.getDataFile("IN", "5000", "NH|VD", 1);
		in.open();
		DataFile out = MA.getDataFile("OUT", in, 2);
		out.open();

		Table inRecDefs = in.getRecordDefs();
		Table outRecDefs = out.getRecordDefs();
		Table qw = MA.getTable("QUADWORDS", new Table());
		Time epoch = MA.getTime("EPOCH", out.getTime());

		StateVector sv = new StateVector(this, in.getName());

		// With no target frame, the input frame is kept and only the coordinate type changes.
		if(outRefFrame == null) {
			outRefFrame = in.getReferenceFrame();
		}

		//Set baseline transformation fields
		if(inRecDefs.containsKey("POS")) {
			outRecDefs.put("POS.TYPE", outType);
		}
		if(inRecDefs.containsKey("VEL")) {
			outRecDefs.put("VEL.TYPE", outType);
		}
		if(inRecDefs.containsKey("ACC")) {
			outRecDefs.put("ACC.TYPE", outType);
		}
		out.setRecordDefs(outRecDefs);
		out.setReferenceFrame(outRefFrame);

		// Quadwords 1 to 6 are set only when given. Quadwords 9 to 11 are always set from EPOCH.
		if(qw.containsKey("ALT")) {
			out.setQuadword(1, qw.getD("ALT"));
		}
		if(qw.containsKey("LAT")) {
			out.setQuadword(2, qw.getD("LAT"));
		}
		if(qw.containsKey("LON")) {
			out.setQuadword(3, qw.getD("LON"));
		}
		if(qw.containsKey("AZIM")) {
			out.setQuadword(4, qw.getD("AZIM"));
		}
		if(qw.containsKey("ELEV")) {
			out.setQuadword(5, qw.getD("ELEV"));
		}
		if(qw.containsKey("ROLL")) {
			out.setQuadword(6, qw.getD("ROLL"));
		}
		out.setQuadword(9, epoch.getYear());
		out.setQuadword(10, epoch.getSoY());
		out.setQuadword(11, epoch.getGHA());

		Transform xform = new Transform(out);
		xform.toDataFile(out);

		//write data
		if(inRecDefs.containsKey("TIME")) {
			// With a TIME record, entries are produced at each input row's time. Otherwise the
			// state vector's own entries are used.
			List<Time> times = new ArrayList<Time>((int) in.getSize());

			for(int i = 0; i < in.getSize(); i++) {
				times.add(Time.toTime(in.getData(i, "TIME")));
			}

			for(Table row : sv.toFileEntries(times, out)) {
				out.writeDataTable(row);
			}
		} else {
			for(Table row : sv.toFileEntries(out)) {
				out.writeDataTable(row);
			}
		}

		in.close();
		out.close();
	}

	private void svinterp() {
		DataFile in = MA.getDataFile("IN", "5000", "NH|VD", 1);
		in.open();
		DataFile out = MA.getDataFile("OUT", in, 2);
		out.open();
		StateVector sv = new StateVector(this, in.getName());
		List<Time> times = new ArrayList<Time>();
		Table options = MA.getTable("OPTIONS");
		Table outRecDefs = out.getRecordDefs();

		DataFile inTimes = null;
		boolean generateTimes = false;

		//Parse options table
		KeyObject.setKeys(sv, options, this, 0);

		//Add TIME channel to records if missing
		if(!outRecDefs.containsKey("TIME")) {
			outRecDefs.put("TIME", FileUtil.recDef("TIME","SD",null,1,1));
			out.setRecordDefs(outRecDefs);
		}

		//Open a DataFile from FUNC
		if(MA.find("FUNC") && !MA.find("TIMES")) {
			inTimes = MA.getDataFile("FUNC", "3000|5000|6000", "", 1);
		}
		//Determine interpolation start / stop / delta
		else if(MA.find("TIMESPEC")) {
			generateTimes = true;
		}
		else {
			inTimes = MA.getDataFile("TIMES", "3000|5000|6000", "", 1);
		}

		//Use START, STOP, and DELTA values to generate time array
		if(generateTimes) {

			Table timeSpec = MA.getTable("TIMESPEC");
			Time startTime = Time.toTime(timeSpec.get("START"));
			Time stopTime = Time.toTime(timeSpec.get("STOP"));
			double timeDelta = timeSpec.getD("DELTA");
			// Each time is computed from START rather than by adding up steps, so rounding does
			// not accumulate. Example: DELTA 2.5 at row 3 adds 1.5 s, then 6 s, for 7.5 s.
			double deltaWSec = Math.floor(timeDelta);
			double deltaFSec = timeDelta % 1;
			int row_minus_1 = 0;
			Time currentTime = new Time(startTime);

			// The stop time itself is excluded.
			while(currentTime.getSec() < stopTime.getSec()) {
				times.add(currentTime);

				currentTime = new Time(startTime);
				currentTime.addSec(++row_minus_1 * deltaFSec);
				currentTime.addSec(row_minus_1 * deltaWSec);
			}
		}
		//Parse TIME channel from input DataFile
		else {
			inTimes.open();
			if(inTimes.findRec("TIME") >= 0) {
				Table row = new Table();
				while(inTimes.readDataTable(row) > 0) {
					times.add(new Time(row.getD("TIME")));
				}
			}
			else if (inTimes.findRec("TCWS") >= 0 && inTimes.findRec("TCFS") >= 0) {
				Table row = new Table();
				while(inTimes.readDataTable(row) > 0) {
					Time t = new Time(row.getD("TCWS"), row.getD("TCFS"));
					if(row.containsKey("TCO")) {
						// TCO is an offset in samples, scaled by the file delta and subtracted.
						t.addSec(-1.0 * row.getD("TCO") * inTimes.getDelta());
					}
					times.add(t);
				}
			}
			else {
				throw new MidasException("No TIME column found in " + inTimes.getName());
			}
		}

		//write interpolated position / velocity / acceleration data
		for(Table row : sv.toFileEntries(times, null)) {
			out.writeDataTable(row);
		}

		//Set header delta attribute
		if(times.size() > 1) {
			double dtTotal = 0;
			double dtConst = times.get(1).diff(times.get(0));
			double dt;

			for(int i = 1; i < times.size(); i++) {
				dtTotal += times.get(i).diff(times.get(i - 1));
			}
			// Uses the mean spacing. If it is within 1e-12 of the first gap, the first gap is used
			// exactly. Example: times 0, 10, 20 give 10.
			dt = dtTotal / (times.size() - 1);
			if(Math.abs(dt - dtConst) < 1e-12) {
				dt = dtConst;
			}
			out.setDelta(dt);
		} else {
			out.setDelta(1);
		}

		out.setUnits(1);
		out.setStart(0);
		// Needs at least one time. An empty list throws here.
		out.setTime(times.get(0));

		if(!generateTimes) {
			inTimes.close();
		}

		in.close();
		out.close();
	}

	private void sv2blue5001() {
		FileName in = MA.getFileName("IN");
		DataFile out = MA.getDataFile("OUT");
		StateVector sv = new StateVector(this, in);
		Table options = MA.getTable("OPTIONS");
		Table quals = out.getQualifiers();
		Double xd = quals.getD("XDELTA", 0.0);
		Double size = quals.getD("SIZE", 0.0);
		String timeName = quals.getS("TIME_NAME", "NONE");

		//Set StateVector options from OPTIONS table
		KeyObject.setKeys(sv, options, this, 0);

		// A zero XDELTA or SIZE is treated as not given.
		if(xd == 0) {
			xd = null;
		}
		if(size == 0) {
			size = null;
		}
		
		//Add qualifiers if missing
		quals.addIfNotPresent("TYPE",   Integer.valueOf(5001));
		quals.addIfNotPresent("TIME",   sv.getStartTime());
		quals.addIfNotPresent("XSTART", Integer.valueOf(0));
		quals.addIfNotPresent("XDELTA", Integer.valueOf(60));
		quals.addIfNotPresent("XUNITS", Integer.valueOf(1));

		//Open Datafile for writing
		out.open(2);

		//Write Transform to header
		sv.getTransform().toDataFile(out);

		//Generate sorted list of time tags and timespan arrays
		Time startTime = out.getTimeAtCurrent();
		// An end time needs both XDELTA and SIZE. Example: SIZE 1440 and XDELTA 60 end 86400 s
		// after the start.
		Time endTime = (xd != null && size != null ? new Time(startTime).addSec(size * xd) : null);
		List<Table> entries = sv.toFileEntries(startTime, endTime, xd, null);

		//Add record field defs if record is empty
		Table outRecDefs = out.getRecordDefs();
		Table svRecDefs = sv.toFileRecDefs();

		// Record definitions come from the state vector only when the output has none. TIME is
		// dropped unless TIME_NAME is "TIME".
		if(outRecDefs.getSize() == 0) {
			if(!timeName.equals("TIME")) {
				svRecDefs.remove("TIME");
			}
			out.setRecordDefs(svRecDefs);
		}
	
		//Set DataFile time step to be equal to the delta between first and second data entries
		if(xd == null && entries.size() >= 2) {
			Time t0 = (Time)entries.get(0).getO("TIME");
			Time t1 = (Time)entries.get(1).getO("TIME");
			out.setXDelta(t1.diff(t0));
		}

		//Write position, velocity, acceleration, and attitude data
		for(Table row : entries) {
			out.writeDataTable(row);
		}

		out.close();
	}

	private void lla2ecr() {
		lla2xxx(Transform.toTransform("ECR"));
	}

	private void lla2eci() {
		lla2xxx(Transform.toTransform("ECI"));
	}

	private void lla2xxx(Transform t) {
		Table lla = MA.getTable("IN", new Table());
		Table options = MA.getTable("OPTIONS", new Table());
		DataFile out = MA.getDataFile("OUT");

		Time epoch = MA.getTime("EPOCH", out.getTime());
		double start = options.getD("START", epoch.getSec());
		// Splits START into a whole-day part and seconds of day. Example: 90061 gives startSec
		// 3661 and startDay 86400.
		double startSec = start % 86400;
		double startDay = start - startSec;
		double delta = options.getD("DELTA",60.0);
		StateVector sv = new StateVector();
		// ELEM defaults to one day of samples at DELTA plus one. Example: delta 60
		// gives 1441.
		int size = options.getL("ELEM", (int)(86400/delta + 1));

		// The state vector is computed in ECR. The header transform t carries the requested frame
		// and the EPOCH.
		sv.setTransform(Transform.toTransform("ECR"));

		out.open(2);
		out.setType(5001);
		out.setRecordDefs(sv.toFileRecDefs());
		out.setTimeCode(startDay);
		out.setStart(startSec);
		out.setDelta(delta);
		out.setSize(size);

		sv.setGeo(lla.getD("ALT"), lla.getD("LAT"), lla.getD("LON"));

		//Write Transform to header
		t.setEpoch(epoch);
		t.toDataFile(out);

		for(Table row : sv.toFileEntries(out)) {
			out.writeDataTable(row);
		}

		out.close();
	}
}
