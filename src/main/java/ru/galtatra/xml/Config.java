/*
 * Loads settings from an XML document whose root must be named ROOT into an insertion-ordered
 * string map, and writes that map back out as flat XML. dataToMap walks the root's children.
 * Elements under LOG and OUTPUT get keys prefixed with those names. Children of DEVICES are
 * descended one more level, where CONNECTION and SA groups get their own prefixes and other
 * elements get the DEVICES prefix. parseNode turns each element with non-blank text into a map
 * entry, and parse failures are only logged.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

public class Config {
	private static final String ROOT_NODE_NAME = "ROOT";
	private static final String LOG_NODE_NAME = "LOG";
	private static final String CONNECTION_NODE_NAME = "CONNECTION";
	private static final String SA_NODE_NAME = "SA";
	private static final String OUTPUT_NODE_NAME = "OUTPUT";
	private static final String DEVICES_NODE_NAME = "DEVICES";
	private static Log logger = Log.getInstance();
	/**
	 * Keys are element names, optionally prefixed with a group name and an underscore, such as
	 * "LOG_LEVEL"; values are trimmed text.
	 */
	private Map<String, String> map = null;

	public Config() {
		// LinkedHashMap keeps insertion order, so writeStream emits elements in the order they
		// were read; 32 is only the initial capacity.
		map = new LinkedHashMap<String, String>(32);
	}
		
	public Config(InputStream input) {
		map = new LinkedHashMap<String, String>(32);
		// A null stream is ignored, leaving the map empty.
		this.dataToMap(input);
	}

    /**
     * Adds to the current map without clearing it, so a key read again is overwritten and keys
     * absent from the new document stay.
     */
    public void readStream(InputStream input) {
        this.dataToMap(input);
    }

    public void writeStream(OutputStream output) {
        this.mapToData(output);
    }

    public String getParam(String paramName) {
		// Returns "" for a null or empty name or an empty map, but null from map.get for an
		// unknown key in a non-empty map, so callers can get either.
		if (paramName == null || paramName.isEmpty() || map.isEmpty()) {
			return new String();
		}
		else {
			return map.get(paramName);
		}
	}
	
	public Map<String, String> getParams() {
		// Returns the live map, so a caller's changes show up in later getParam and writeStream
		// calls.
		return map;
	}
	
	public void setParams(Map<String, String> newParams) {
		this.map = newParams;
	}

	private void dataToMap(InputStream input) {		
		if (input != null) {
			DocumentBuilderFactory docBuilderFactory;
			DocumentBuilder docBuilder;
			try {
				docBuilderFactory = DocumentBuilderFactory.newInstance();
				// Features are set before newDocumentBuilder so the builder created below uses
				// them.
				disableExternalEntities(docBuilderFactory);
				docBuilder = docBuilderFactory.newDocumentBuilder();
				// The whole document is parsed before any entry is added, so a parse error leaves
				// the map unchanged.
				Document document = docBuilder.parse(input);
				Node node = document.getDocumentElement();
				// The root name is matched case-sensitively, while group names below ignore case;
				// any other root adds nothing and logs nothing.
				if (node.getNodeName().equals(Config.ROOT_NODE_NAME)) {
					NodeList nodeList = node.getChildNodes();
					for (int i = 0; i < nodeList.getLength(); i++) {
						node = nodeList.item(i);
						
						// Whitespace between elements arrives as text nodes and falls to the last
						// branch, where parseNode ignores them.
						String str = node.getNodeName();
						if ((str != null) && (str.compareToIgnoreCase(LOG_NODE_NAME) == 0)) {
							NodeList logConfig = node.getChildNodes();
							for (int j = 0; j < logConfig.getLength(); j++) {
								parseNode(logConfig.item(j), LOG_NODE_NAME);
							}
						}
						else if ((str != null) && (str.compareToIgnoreCase(DEVICES_NODE_NAME) == 0)) {
						    NodeList listDevices = node.getChildNodes();
						    for (int k = 0; k < listDevices.getLength(); k++) {
                                Node connectionConfig = listDevices.item(k);
                                // Each child of DEVICES is one level of nesting, and its name
                                // never enters the key:
                                // <DEVICES><D><CONNECTION><PORT>COM1</PORT></CONNECTION></D></DEVICES>
                                // yields "CONNECTION_PORT" = "COM1", so equal names under two
                                // devices share one key and the later wins.
                                NodeList element = connectionConfig.getChildNodes();

                                for (int m = 0; m < element.getLength(); m++) {
                                    connectionConfig = element.item(m);
                                    str = connectionConfig.getNodeName();
                                    if ((str != null)
                                            && (str.compareToIgnoreCase(CONNECTION_NODE_NAME) == 0)) {
                                        NodeList connectionList = connectionConfig.getChildNodes();
                                        for (int n = 0; n < connectionList.getLength(); n++) {
                                            parseNode(connectionList.item(n), CONNECTION_NODE_NAME);
                                        }
                                    }
                                    else if ((str != null)
                                            && (str.compareToIgnoreCase(SA_NODE_NAME) == 0)) {
                                        NodeList saList = connectionConfig.getChildNodes();
                                        for (int n = 0; n < saList.getLength(); n++) {
                                            parseNode(saList.item(n), SA_NODE_NAME);
                                        }
                                    } else
                                        parseNode(connectionConfig, DEVICES_NODE_NAME);
                                }
                            }
						}
						else if ((str != null) && (str.compareToIgnoreCase(OUTPUT_NODE_NAME) == 0)) {
							NodeList logConfig = node.getChildNodes();
							for (int j = 0; j < logConfig.getLength(); j++) {
								parseNode(logConfig.item(j), OUTPUT_NODE_NAME);
							}
						}
						else {
							// Top-level elements outside the known groups keep their own name:
							// <TIMEOUT>30</TIMEOUT> gives "TIMEOUT" = "30", the form writeStream
							// produces, so written files read back with the same keys.
							parseNode(node, null);
						}
					}
				}
			} catch (ParserConfigurationException e1) {
				// Errors are logged and not rethrown, so callers cannot tell a failed read from an
				// empty document.
				logger.e(this.getClass().getName(), e1);
			} catch (SAXException e1) {
				logger.e(this.getClass().getName(), e1);
			} catch (IOException e1) {
				logger.e(this.getClass().getName(), e1);
			}
		}
	}

	// Turns off loading of external entities and DTDs; features the parser does not know are skipped
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}

	/**
	 * For a non-text node, each direct child is checked: non-blank text gives (node name, trimmed
	 * text), and a child element with non-blank content gives (child name, its whole trimmed text
	 * content, nested text included). Each pair is stored as soon as it is found.
	 */
	private void parseNode(Node node, String baseName) {
		String key = null;
		String value = null;
		if (node.getNodeType() != Node.TEXT_NODE) {
			for (int k = 0; k < node.getChildNodes().getLength(); k++) {
				Node child = node.getChildNodes().item(k);
				if ((child.getNodeType() == Node.TEXT_NODE)
						&& (!child.getTextContent().trim().isEmpty())) {
					key = node.getNodeName();
					value = child.getTextContent().trim();
				}
				else if ((child.getNodeType() == Node.ELEMENT_NODE)
						&& (!child.getTextContent().trim().isEmpty())) {
					key = child.getNodeName();
					value = child.getTextContent().trim();
				}

				if ((key != null) && value != null) {
					// Example: node LEVEL with text " 3 " and baseName "LOG" stores "LOG_LEVEL" =
					// "3"; with a null baseName the key is just "LEVEL".
					map.put(((baseName == null) ? key : baseName + "_" + key), value);
					key = null;
					value = null;
				}
			}
		}
	}

	/**
	 * Builds ROOT with one element per non-empty value, named by the upper-cased key; a key that
	 * is not a valid XML name makes createElement throw an unchecked DOMException.
	 */
	private void mapToData(OutputStream output) {
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();
			Node root = document.createElement(Config.ROOT_NODE_NAME);
			// With an empty map an empty ROOT element is still built and written.
			if (output != null && !map.isEmpty()) {
				for (String key : map.keySet()) {
					String value = map.get(key);
					if (value != null && !value.isEmpty()) {
						Element elem = document.createElement(key.toUpperCase());
						elem.setTextContent(value);
						root.appendChild(elem);
					}
				}
			}
			document.appendChild(root);
			Xml.writeDocument(document, output, false, true);
		} catch (ParserConfigurationException e1) {
			logger.e(this.getClass().getName(), e1);
		}
	}
}
