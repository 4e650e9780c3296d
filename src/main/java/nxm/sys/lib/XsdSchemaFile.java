package nxm.sys.lib;

import java.util.HashMap;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;

/**
 * Class to parse the XML Schema Definition (XSD) file and return a map for
 * parsing XML.
 * 
 * NOTE: Minimal error checking is provided for this class as it is expected to
 * only be used to both parse and read correctly formatted XSD files.
 * 
 * @NXM
 */
@InternalUseOnly("Prototype")
public class XsdSchemaFile extends BaseFile {

	private static final String XS_ELEMENT_NAME = "XS:ELEMENT NAME=";
	/**
	 * The parser skips this many characters plus one, so the opening quote of the name is dropped
	 * as well.
	 */
	private static final int XS_ELEM_NAME_LEN = XS_ELEMENT_NAME.length();

	/** Input XSD data **/
	String xsd = "";
	/** Outputted MAP **/
	Map<String, Object> xsdMap = new HashMap<>();

	/**
	 * Constructor for the XML Schema Definition File(XSD).
	 * 
	 * @param tf
	 *            TextFile containing the XML Schema Defined data.
	 */
	public XsdSchemaFile(TextFile tf) {
		// Read XSD
		tf.open(8193);
		// The whole file is read and closed before parsing, and parsing runs inside the
		// constructor.
		xsd = tf.readAll();
		tf.close();

		parseXsd();
	}

	/**
	 * Return the Map generated from the input XML Schema Definition (XSD)
	 * file.
	 * 
	 * @return xsdMap Map to be used for parsing generic XML data.
	 */
	public Map<String, Object> getXsdMap() {
		return xsdMap;
	}

	/**
	 * Called to parse the XSD file into a MAP keyed by element name. The MAP
	 * value component will be a MAP for complex types and for simple types
	 * will be the ASCII value for the simple data type name. The XSD vertex
	 * names will be upper cased.
	 */
	public void parseXsd() {
		// Upper case entire XSD and replace whitespace with single blank
		xsd = xsd.toUpperCase();
		// Collapsing whitespace to single blanks lets the fixed marker "XS:ELEMENT NAME=" match
		// however the tag was spaced or wrapped. Upper-casing means the prefix matches only if it
		// is "xs", in either case.
		xsd = xsd.replaceAll("\\s+", " ");

		// Parse
		try {
			// Every parse step consumes the shared xsd field from the front, so a nested call
			// continues where its caller stopped.
			processNext(xsdMap);
		} catch (Exception e) {
			// A missing quote or '>' surfaces as an index exception and is reported as a malformed
			// file.
			throw new MidasException("Malformed input XSD file.", e);
		}
	}

	/**
	 * Data type
	 * @param xmlType
	 *            XML Data Type String
	 * @return ASCII value associated with data type.
	 */
	@SuppressWarnings("fallthrough")
	private static byte getDataType(String xmlType) {

		switch (xmlType) {
		case "DECIMAL":	// Intentional
		case "DOUBLE":
			return (byte) 'D';
		case "FLOAT":
			return (byte) 'F';
		case "INT":	// Intentional
		case "INTEGER":
			return (byte) 'L';
		case "LONG":
			return (byte) 'X';
		case "SHORT":
			return (byte) 'I';
		case "BYTE":
			return (byte) 'B';
		case "BOOLEAN":
			return (byte) 'Z';
		}
		// Any type not listed above, such as STRING, maps to 'A'.
		return (byte) 'A';
	}

	/**
	 * Get a simple XML Schema Data Type for elements.
	 * @param xsd
	 *            Current XSD string
	 * @param idxType
	 *            Starting index for "TYPE" attribute
	 * @param idxGT
	 *            Index of the closing '>' of the element
	 * @return ASCII representation of data type.
	 */
	private static byte getSimpleElementDataType(String xsd, int idxType, int idxGT) {

		// Example: from TYPE="XS:DOUBLE"/> the text after the colon, up to the next quote, is
		// DOUBLE, which gives 'D'.
		String typePortion = xsd.substring(idxType + 1, idxGT);
		int startType = typePortion.indexOf(':') + 1;
		int endType = typePortion.indexOf('\"', startType);
		String xmlType = typePortion.substring(startType, endType);

		return getDataType(xmlType);
	}

	/**
	 * Process complex types and return a map for any elements contained by the
	 * complex type.
	 * @return Map string for element names.
	 */
	private Map<String, Object> getComplexType() {
		Map<String, Object> complex = new HashMap<>();
		processNext(complex);
		return complex;
	}

	/**
	 * Process XSD file and store data type as a map, seeding with the root
	 * element or directly as a simple data type specification.
	 * @param mapSection
	 *            Current sub section map
	 */
	private void processNext(Map<String, Object> mapSection) {

		int idxXsElemName;

		// Find each element declaration and parse it.
		while ((idxXsElemName = xsd.indexOf(XS_ELEMENT_NAME)) >= 0) {
			// A nested call ends where its complex type closes.
			int idxClose = xsd.indexOf("/XS:COMPLEXTYPE");
			if (mapSection != xsdMap && idxClose >= 0 && idxClose < idxXsElemName) break;

			// Parse the remaining portion of the XSD
			xsd = xsd.substring(idxXsElemName + XS_ELEM_NAME_LEN + 1);

			// Parse past end of name
			int idxElemNameEnd = xsd.indexOf('\"');
			String outerKey = xsd.substring(0, idxElemNameEnd);
			xsd = xsd.substring(idxElemNameEnd + 1);

			// Type follows the name in the XSD tag. Also have to check if it's complex
			int idxGT = xsd.indexOf('>');
			int idxType = xsd.indexOf("TYPE=");

			// An element is skipped and left out of the map if no TYPE= follows it, or if its
			// TYPE= lies past its '>' with no COMPLEXTYPE before that TYPE= or the next element.
			if (idxType >= 0) {
				if (idxType < idxGT) {
					// Parse the type
					byte mType = getSimpleElementDataType(xsd, idxType, idxGT);
					// A repeated element name overwrites the earlier entry in the same map.
					mapSection.put(outerKey, mType);
					xsd = xsd.substring(idxGT + 1);
					continue;
				} else {
					int idxNextElem = xsd.indexOf(XS_ELEMENT_NAME);
					int idxComplexType = xsd.substring(0, (idxNextElem >= 0 && idxNextElem < idxType) ? idxNextElem : idxType).indexOf("COMPLEXTYPE");
					if (idxComplexType >= 0) {
						// Parse a complex type
						Map<String, Object> value = getComplexType();
						mapSection.put(outerKey, value);

						int idxCloseComplexType = xsd.indexOf("/XS:COMPLEXTYPE");
						int idxEndCmplxElem = xsd.indexOf('>', idxCloseComplexType);
						xsd = xsd.substring(idxEndCmplxElem + 1);
					}
				}
			}
		}

	}
}
