package lib.common;

import de.lorvatra.io.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Source of catalogue records in MARC21-XML (MARCXML, also wrapped in an SRU response, where a
 * Dublin Core record is accepted too). The text is fed line by line; each completed record element
 * is parsed with the JDK's XML parser and mapped by SRUUtil.
 */
public class XMLMARC21CatalogDataSource {

	/** Start tag of a record element, with or without namespace prefix (not "recordData"). */
	private static final Pattern RECORD_START = Pattern.compile("<(([A-Za-z_][\\w.-]*:)?record)[\\s>]");

	/** A MARC21 record: its data fields in document order. */
	public static class Record {

		/** The content of control field 001, the record id of the source. */
		public String controlNumber = "";
		public final List<DataField> dataFields = new ArrayList<DataField>();

		/** A data field with its tag, e.g. "245", and its subfields in document order. */
		public static class DataField {

			public String tag;
			public final List<SubField> subFields = new ArrayList<SubField>();

			public DataField(String tag) {
				this.tag = tag;
			}

			/** A subfield: its code, e.g. "a", and its text. */
			public static class SubField {

				public String code;
				public String content;

				public SubField(String code, String content) {
					this.code = code;
					this.content = content;
				}
			}
		}
	}

	private final StringBuilder buffer = new StringBuilder();

	private DocumentBuilder documentBuilder;

	/**
	 * Adds a line of the XML text. Returns the catalogue data of the first record element that
	 * this line completes, otherwise null. A further record completed by the same line is returned
	 * by the next call.
	 */
	public CatalogData getDataUseLine(String line) {
		buffer.append(line).append('\n');
		Matcher matcher = RECORD_START.matcher(buffer);
		if (!matcher.find()) {
			// keep only a tag that may be continued by the next line
			int lastTag = buffer.lastIndexOf("<");
			buffer.delete(0, lastTag >= 0 ? lastTag : buffer.length());
			return null;
		}
		String name = matcher.group(1);
		buffer.delete(0, matcher.start());
		int end = findEnd(name);
		if (end < 0) {
			return null;
		}
		String recordXml = buffer.substring(0, end);
		buffer.delete(0, end);
		Record record = parseRecord(recordXml);
		if (record == null) {
			return null;
		}
		CatalogData catalogData = SRUUtil.parseMARC21(record);
		catalogData.id = record.controlNumber;
		// the copy of a delivered title: holdings field 876 ($p barcode, $a accession number)
		for (Record.DataField dataField : record.dataFields) {
			for (Record.DataField.SubField subField : dataField.subFields) {
				if ("876".equals(dataField.tag) && "p".equals(subField.code)) {
					catalogData.medienEtik = subField.content.trim();
				} else if ("876".equals(dataField.tag) && "a".equals(subField.code)) {
					catalogData.zugangsNr = subField.content.trim();
				}
			}
		}
		return catalogData;
	}

	/**
	 * End (exclusive) of the element that starts the buffer, counting nested elements of the same
	 * name (an SRU record holding a MARC record, both unprefixed); -1 while it is incomplete.
	 */
	private int findEnd(String name) {
		Matcher tags = Pattern.compile("<(/?)" + Pattern.quote(name) + "[\\s>]").matcher(buffer);
		int depth = 0;
		while (tags.find()) {
			if (tags.group(1).isEmpty()) {
				depth++;
			} else if (--depth == 0) {
				return buffer.indexOf(">", tags.start()) + 1;
			}
		}
		return -1;
	}

	/**
	 * Parses one record element. Inside an SRU record it looks for the MARC record, else for a
	 * Dublin Core record, whose elements become data fields named like the element ("title",
	 * "creator", ...) with one subfield each. Null if the text is no valid record.
	 */
	private Record parseRecord(String recordXml) {
		try {
			if (documentBuilder == null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				documentBuilder = factory.newDocumentBuilder();
			}
			Element root = documentBuilder.parse(new InputSource(new StringReader(recordXml))).getDocumentElement();
			Element marcRecord = findMarcRecord(root);
			Record record = new Record();
			if (marcRecord != null) {
				for (Element element : getChildElements(marcRecord)) {
					String name = localName(element);
					if ("controlfield".equals(name) && "001".equals(element.getAttribute("tag"))) {
						record.controlNumber = element.getTextContent().trim();
					} else if ("datafield".equals(name)) {
						Record.DataField dataField = new Record.DataField(element.getAttribute("tag"));
						for (Element subfield : getChildElements(element)) {
							if ("subfield".equals(localName(subfield))) {
								dataField.subFields.add(new Record.DataField.SubField(subfield.getAttribute("code"),
										subfield.getTextContent()));
							}
						}
						record.dataFields.add(dataField);
					}
				}
				return record;
			}
			Element dc = findElement(root, "dc");
			if (dc == null) {
				Logger.getInstance().info(getClass(), "record without MARC21 or Dublin Core data skipped");
				return null;
			}
			for (Element element : getChildElements(dc)) {
				// an identifier typed as ISBN (xsi:type="tel:ISBN") is the field "isbn"
				boolean isbn = "identifier".equals(localName(element)) && element.getAttribute("xsi:type").contains("ISBN");
				Record.DataField dataField = new Record.DataField(isbn ? "isbn" : localName(element));
				dataField.subFields.add(new Record.DataField.SubField("a", element.getTextContent().trim()));
				record.dataFields.add(dataField);
			}
			return record;
		} catch (Exception e) {
			Logger.getInstance().error(getClass(), e);
			return null;
		}
	}

	/** The element named "record" that holds data fields, the given one or a descendant. */
	private Element findMarcRecord(Element element) {
		if ("record".equals(localName(element))) {
			for (Element child : getChildElements(element)) {
				String name = localName(child);
				if ("datafield".equals(name) || "controlfield".equals(name) || "leader".equals(name)) {
					return element;
				}
			}
		}
		for (Element child : getChildElements(element)) {
			Element found = findMarcRecord(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Element findElement(Element element, String name) {
		if (name.equals(localName(element))) {
			return element;
		}
		for (Element child : getChildElements(element)) {
			Element found = findElement(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<Element> getChildElements(Element element) {
		List<Element> result = new ArrayList<Element>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) children.item(i));
			}
		}
		return result;
	}

	/** Element name without namespace prefix. */
	private static String localName(Element element) {
		String name = element.getTagName();
		return name.substring(name.indexOf(':') + 1);
	}
}
