/*
 * Converts between an SAParam field set and a flat XML document whose root element name is fixed
 * at construction. Writing goes through getXML, which clears the shared output buffer and has
 * SAToXML emit one field element per non-empty SAParam id, choosing plain or hex text, then append
 * port, baud rate, timeout and address elements from the instance settings. Reading goes through
 * XMLToSA, which parses a stream into the same SAParam, passes field elements to parseSAField and
 * other single-child elements to parseSettingsField, and returns a status code. Both directions
 * share the instance's SAParam and connection settings, so values read from one document are
 * written back by the next getXML call, except sessionID, which is only read. Two static helpers
 * do generic JAXB reading from a stream and writing to a file.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
 * Класс для формирования Xml и парсирования Xml
 *
 */
public class XMLCommon {
    protected static Log logger = Log.getInstance();

    /**
     * The PARAM_ names are element names matched by parseSettingsField; all but sessionID are also
     * written by setAdditionalParameters.
     */
    public static final String PARAM_COMB = "baudrate";
    public static final String PARAM_COM = "ncom";
    public static final String PARAM_TIMEOUT = "timeout";
    public static final String PARAM_SESSION_ID = "sessionID";

    /**
     * Names of the field element, its id and hex attributes, and the error elements that XMLToSA
     * recognises.
     */
    public static final String ATTRIBUTE_ID = "id";
    public static final String PARAM_IP = "ipaddr";
    public static final String ATTRIBUTE_HEX = "hex";
    public static final String FIELD_NAME = "field";
    public static final String ERROR_CODE = "errorcode";
    public static final String ERROR_DESCRIPTION = "errordescription";

    /**
     * Holds the values written by SAToXML and filled by XMLToSA; setSaParam ignores null.
     */
    protected SAParam saParam = null;
    /**
     * Connection settings are kept as strings; the public setters ignore null, but
     * parseSettingsField can set port and sessionID to null when the element text is blank.
     */
    private String port = null;
    private String baudrate = null;
    private String ipAddr = null;
    private String timeout = null;
    private boolean hexFields = true; // В любом случае см. логику - переключение между hex и normal
    /**
     * Ids in this list are always written as hex whatever their content; null or an empty list
     * forces no ids.
     */
    private List<Integer> hexFieldsList = null;
    private String sessionID = null;
    /**
     * Used only when writing the document; the parse fallback in XMLToSA reads with
     * Utils.defaultCharset instead.
     */
    private Charset charset = Utils.defaultCharset();

    /**
     * Used as the root element name on write and required of the root element on read.
     */
    private String rootName;
    /**
     * Reused buffer: getXML returns this same object on every call.
     */
    protected ByteArrayOutputStream output;

    /**
     * Конструктор класса {@code XMLCommon}
     */
    public XMLCommon(String rootName) {
        // A null name falls back to "root" for both writing and reading.
        this.rootName = rootName == null ? "root" : rootName;
        output = new ByteArrayOutputStream();
        saParam = new SAParam();
    }

    /**
     * Парсинг XML тэга в Packet (платежное ядро)
     *
     * @param saParam - SAParam
     * @param field   - xml тэг
     */
    protected static void parseSAField(SAParam saParam, Node field)
            throws NumberFormatException, DOMException {

        SAParam.ID fieldId = null;
        String value = null;
        byte[] valueByte = null;
        boolean ASCIIHex = false;
        // Only the presence of a hex attribute matters, so hex="false" still selects hex decoding.
        for (int j = 0; j < field.getAttributes().getLength(); j++) {
            Node attr = field.getAttributes().item(j);
            if (attr.getNodeName().equals(ATTRIBUTE_ID)) {
                // The id text is an index into the declared order of SAParam.ID constants; a
                // non-number throws NumberFormatException and an out-of-range index throws
                // ArrayIndexOutOfBoundsException.
                fieldId = SAParam.ID.values()[Integer.parseInt(attr.getTextContent())];
            }
            if (attr.getNodeName().equals(ATTRIBUTE_HEX)) {
                ASCIIHex = true;
            }
        }

        // Each non-empty text child overwrites the one before, so with several text pieces the
        // last wins; hex text is trimmed before decoding, while plain text keeps its surrounding
        // whitespace.
        for (int j = 0; j < field.getChildNodes().getLength(); j++) {
            Node node = field.getChildNodes().item(j);
            if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().isEmpty()) {
                if (ASCIIHex) {
                    valueByte = Utils.HexToBin(node.getTextContent().trim());

                } else {
                    value = node.getTextContent();
                }
            }
        }

        // Without an id attribute the element is dropped silently; with an id but no usable text
        // nothing is stored and an error is logged.
        if (fieldId != null) {
            if (ASCIIHex && valueByte != null) {
                saParam.putBytes(fieldId, valueByte);
            } else if (value != null) {
                saParam.putString(fieldId, value);
            } else {
                logger.e("Error. Parse SA field " + fieldId.getValue());
            }
        }
    }

    /**
     * Удаляет из строки все совпадения с регулярным выражением.
     *
     * @param s - строка, в которой нужно удалить лишние символы
     * @return исправленная строка
     */
    public static String normalize(String s) {
        String regex = "";
        return s.replaceAll(regex, "");
    }

    /**
     * Возвращает COM-порт
     *
     * @return строка с названием ком-порта
     */
    public String getPort() {
        return port;
    }

    /**
     * Задаёт COM-порт
     *
     * @param port - строка с названием ком-порта
     */
    public void setPort(String port) {
        // Null is ignored, so these setters cannot clear a value once set; the same holds for the
        // other setters below except setHexFields and setHexFieldsList.
        if (port != null)
            this.port = port;
    }

    /**
     * Возвращает скорость порта
     *
     * @return строка со скоростью
     */
    public String getBaudrate() {
        return baudrate;
    }

    /**
     * Задаёт скорость порта
     *
     * @param baudrate - строка со скоростью
     */
    public void setBaudrate(String baudrate) {
        if (baudrate != null)
            this.baudrate = baudrate;
    }

    /**
     * Возвращает таймаут
     *
     * @return строка с таймаутом
     */
    public String getTimeout() {
        return timeout;
    }

    /**
     * Задаёт таймаут
     *
     * @param timeout - строка с таймаутом
     */
    public void setTimeout(String timeout) {
        if (timeout != null)
            this.timeout = timeout;
    }

    /**
     * Возвращает IP адрес
     *
     * @return строка с ip адресом
     */
    public String getIpAddr() {
        return ipAddr;
    }

    /**
     * Устанавливает IP адрес
     *
     * @param ipAddr - строка с ip адресом
     */
    public void setIpAddr(String ipAddr) {
        if (ipAddr != null)
            this.ipAddr = ipAddr;
    }

    /**
     * Возвращает саПараметр
     *
     * @return класс {@code SAParam}
     */
    public SAParam getSaParam() {
        return saParam;
    }

    /**
     * Задаёт класс {@code SAParam}
     *
     * @param saParam - класс {@code SAParam}
     */
    public void setSaParam(SAParam saParam) {
        if (saParam != null)
            this.saParam = saParam;
    }

    /**
     * Задаёт кодировку
     *
     * @param charset - {@code Charset} Задаёт кодировку
     */
    public void setCharset(Charset charset) {
        if (charset != null)
            this.charset = charset;
    }

    /**
     * Возвращает true если поле в HEX
     *
     * @return true если поле в HEX
     */
    public boolean isHexFields() {
        return hexFields;
    }

    /**
     * Конфигурирует использование hex полей
     *
     * @param hex
     */
    public void setHexFields(boolean hex) {
        this.hexFields = hex;
    }

    /**
     * Конфигурация какие поля в HEX
     *
     * @param list - список HEX полей
     */
    public void setHexFieldsList(List<Integer> list) {
        // The list is stored by reference, so later changes to it affect the next getXML call.
        this.hexFieldsList = list;
    }

    /**
     * Формирует XML, как {@code ByteArrayOutputStream}
     *
     * @return ByteArrayOutputStream -  XML
     */
    public ByteArrayOutputStream getXML() {
        // The buffer is reset rather than replaced, so a stream returned by an earlier call has
        // its content replaced too; with a null or empty saParam nothing is written and the
        // returned buffer is empty.
        if (output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }
        SAToXML();
        return output;
    }

    /**
     * Создаёт XML из SAParam
     */
    protected void SAToXML() {
        if (saParam != null && !saParam.isEmpty()) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();

                Node root = document.createElement(rootName);

                // Fields are emitted in the declaration order of SAParam.ID, skipping empty ones,
                // and carry id.getValue() as their id attribute.
                for (SAParam.ID id : SAParam.ID.values()) {
                    if (!saParam.isEmpty(id)) {
                        Element node = document.createElement(FIELD_NAME);
                        node.setAttribute(ATTRIBUTE_ID, Integer.toString(id.getValue()));
                        // A forced-hex id skips the text checks below and is always encoded as hex
                        // with hex="true".
                        if (hexFieldsList != null && !hexFieldsList.isEmpty()
                                && hexFieldsList.contains(id.getValue())) {
                            node.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
                            node.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
                        } else {
                            // Plain text is used only when the string passes checkXMLText and its
                            // bytes decode to as many characters as there are bytes under the
                            // default charset; for example, two bytes that decode to one character
                            // give lengths 2 and 1, so the field falls through to the branches
                            // below.
                            if (Utils.checkXMLText(saParam.getString(id))
                                    && saParam.getBytes(id).length == new String(saParam.getBytes(id), Utils.defaultCharset()).length()) {
                                node.setTextContent(saParam.getString(id));
                            } else if (hexFields) {
                                node.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
                                node.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
                            } else {
                                node.setTextContent(normalize(saParam.getString(id)));
                            }
                        }
                        root.appendChild(node);
                    }
                }

                // Connection settings follow all field elements, and the root is attached to the
                // document only once it is complete.
                setAdditionalParameters(document, root);
                document.appendChild(root);

                // запись документа в выходной поток
                Xml.writeDocument(document, output, charset);

            } catch (ParserConfigurationException pce) {
                // Only builder configuration errors are caught; the caller then gets an empty
                // buffer.
                logger.e("Error create xml document: " + pce.getMessage());
            }
        }
    }

    /**
     * Парсит Xml в SAParam
     *
     * @param parserException - true - вывести исключение при не парсинге XML
     *                        (исключение генерируется не сразу) false - не выводить исключение
     */
    public int XMLToSA(InputStream input, boolean parserException) throws Exception {
        // 13 is returned when no field element was read, the root name doesn't match, or input or
        // saParam is null; each field element read sets 0.
        int result = 13;

        if (input != null && saParam != null) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // запрет внешних сущностей и DTD
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document;
                try {
                    document = documentBuilder.parse(input);
                } catch (SAXException | IOException ex) {
                    // The caller must pass a stream whose reset rewinds to the start, such as a
                    // ByteArrayInputStream; otherwise reset throws IOException, which escapes this
                    // method.
                    input.reset();
                    document = documentBuilder.newDocument();
                    // The fallback re-reads the bytes as characters in the default charset and
                    // copies them into a fresh Document by an identity transform, so input the
                    // first parse rejected can still be read; a TransformerException here
                    // propagates to the caller.
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                    transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                    Transformer tr = transformerFactory.newTransformer();
                    tr.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name()); //Задать кодировку на выходе
                    DOMResult domResult = new DOMResult(document);
                    InputStreamReader reader = new InputStreamReader(input, Utils.defaultCharset());
                    StreamSource source = new StreamSource(reader);
                    tr.transform(source, domResult); //Мы получили Documemt с текущей кодировкой
                }
                Node root = document.getDocumentElement();

                // A root element with another name skips the whole document, leaving result at its
                // initial value.
                if (root.getNodeName().equals(rootName)) {
                    NodeList fields = root.getChildNodes();
                    // Children are handled in document order and each one may overwrite result, so
                    // an errorcode after the fields replaces their 0, while a field after
                    // errorcode sets it back to 0.
                    for (int i = 0; i < fields.getLength(); i++) {
                        Node field = fields.item(i);
                        if (field.getNodeName().equals(FIELD_NAME) && field.getNodeType() != Node.TEXT_NODE) {
                            parseSAField(saParam, field);
                            result = 0;
                        } else if (field.getNodeName().equals(ERROR_CODE)
                                && field.getNodeType() != Node.TEXT_NODE) {
                            for (int j = 0; j < field.getChildNodes().getLength(); j++) {
                                Node node = field.getChildNodes().item(j);
                                if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
                                    // The last non-blank text child wins, and a negative parse
                                    // result is replaced with 13.
                                    result = Utils.tryParseInt(node.getTextContent().trim());
                                    if (result < 0) {
                                        result = 13;
                                    }
                                }
                            }
                        } else if (field.getNodeName().equals(ERROR_DESCRIPTION)
                                && field.getNodeType() != Node.TEXT_NODE) {
                            for (int j = 0; j < field.getChildNodes().getLength(); j++) {
                                Node node = field.getChildNodes().item(j);
                                if (node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
                                    logger.i(ERROR_DESCRIPTION + ": " + node.getTextContent().trim());
                                }
                            }
                        } else if (!field.getNodeName().equals(FIELD_NAME)
                                && field.getNodeType() != Node.TEXT_NODE && field.getChildNodes().getLength() == 1) {

                            // Any other element with exactly one child is treated as a connection
                            // setting; an element with no children reaches the last branch and is
                            // logged as empty. Exceptions from a bad address escape this method,
                            // since only ParserConfigurationException is caught.
                            parseSettingsField(field);

                        } else {
                            // Whitespace text between elements also reaches this branch and is
                            // ignored by the node-type test.
                            if (field.getTextContent() != null && field.getNodeType() != Node.TEXT_NODE) {
                                StringBuilder message;
                                if (field.getChildNodes().getLength() != 0) {
                                    message = new StringBuilder("Unknown field " + field.getNodeName() + " ");
                                } else {
                                    message = new StringBuilder("Empty field " + field.getNodeName() + " ");
                                }

                                if (!field.getTextContent().trim().isEmpty()) {
                                    message.append(field.getTextContent().trim() + " ");
                                }

                                if (field.getAttributes().getLength() > 0) {
                                    message.append(field.getAttributes().item(0) + " ");
                                }

                                logger.i("Parser error: " + message.toString());
                            }

                        }
                    }
                }
            } catch (ParserConfigurationException pce) {
                logger.e("XML Parser error: ", pce);
                // Only configuration errors honour parserException; failures of the fallback
                // transform and bad-address errors propagate regardless of the flag.
                if (parserException)
                    throw new Exception(pce.getMessage(), pce);
            }
        }

        // The check covers saParam as a whole, so values present before this call count as data.
        if (saParam.isEmpty()) {
            logger.e("XML error: SA data is empty ");
        } else {
            logger.d(saParam.toString());
        }

        return result;
    }

    /**
     * Добавление пооизвольных полей (COM, скорость порта, TIMEOUT, IPADDR)
     *
     * @param document - {@code document}
     * @param root     - {@code Node}
     */
    private void setAdditionalParameters(Document document, Node root) {
        // Each setting becomes an element only when it is non-null.
        if (getPort() != null) {
            Element node = document.createElement(PARAM_COM);
            node.setTextContent(getPort());
            root.appendChild(node);
        }

        int temp;
        if (getBaudrate() != null) {
            Element node = document.createElement(PARAM_COMB);
            // A value that parses to a non-negative number is rewritten from the parsed value; one
            // that does not still produces the element, but with no text.
            if ((temp = Utils.tryParseInt(getBaudrate())) >= 0) {
                node.setTextContent(Integer.toString(temp));
            }
            root.appendChild(node);
        }

        if (getTimeout() != null) {
            Element node = document.createElement(PARAM_TIMEOUT);
            if ((temp = Utils.tryParseInt(getTimeout())) >= 0) {
                node.setTextContent(Integer.toString(temp));
            }
            root.appendChild(node);
        }

        if (getIpAddr() != null) {
            Element node = document.createElement(PARAM_IP);
            // An address rejected by Utils.isInetAddress leaves an empty ipaddr element; on read
            // such an element has no children, so XMLToSA logs it as empty instead of calling
            // parseSettingsField.
            if (Utils.isInetAddress(getIpAddr(), ":")) {
                node.setTextContent(getIpAddr());
            }
            root.appendChild(node);
        }
    }

    /**
     * Парсинг параметров (COM, скорость порта, TIMEOUT, IPADDR, sessionID), переданных с
     * транспортом
     *
     * @param field
     */
    protected void parseSettingsField(Node field) {

        if (field != null) {
            Node node = field.getChildNodes().item(0); // Параметр должен быть задан в текстовом поле единственным
            // тэгом TEXT_NODE
            String value = null;
            // value stays null when the only child is whitespace or not a text node.
            if (node != null && node.getNodeType() == Node.TEXT_NODE && !node.getTextContent().trim().isEmpty()) {
                value = node.getTextContent().trim();
            }
            if (field.getNodeName().equals(PARAM_COM)) {
                // Unlike setPort, a null value here clears the stored port; sessionID below
                // behaves the same.
                this.port = value;
            } else if (field.getNodeName().equals(PARAM_COMB)) {
                // Baud rate must parse above zero and timeout to zero or more; otherwise the
                // previous value is kept.
                if (Utils.tryParseInt(value) > 0) {
                    this.baudrate = value;
                }
            } else if (field.getNodeName().equals(PARAM_TIMEOUT)) {
                if (Utils.tryParseInt(value) >= 0) {
                    this.timeout = value;
                }
            } else if (field.getNodeName().equals(PARAM_IP)) {
                if (value == null) { // an empty tag, as written for an address that isn't IPv4
                    return;
                }
                String[] addr = value.split(":"); // Hostname + port
                if (addr.length != 2) {
                    throw new IllegalArgumentException("Incorrect address format");
                }
                // проверка корректности хоста и порта
                new InetSocketAddress(addr[0], Integer.valueOf(addr[1])); //NOSONAR
                // Reached only after Integer.valueOf and InetSocketAddress accepted the parts: a
                // non-numeric port throws NumberFormatException and a port outside 0 to 65535
                // throws IllegalArgumentException, leaving ipAddr unchanged.
                this.ipAddr = value;
            } else if (field.getNodeName().equals(PARAM_SESSION_ID)) {
                this.sessionID = value;
            } else {
                // An unknown setting is logged with its first attribute and value and otherwise
                // ignored.
                StringBuilder message;
                message = new StringBuilder("Unknown field " + field.getNodeName() + " ");

                if (field.getAttributes().getLength() > 0) {
                    message.append(field.getAttributes().item(0) + " ");
                }
                if (value != null) {
                    message.append(value);
                }

                logger.e(message.toString());
            }
        }
    }

    /**
     * Возвращает идентификатор сессии
     *
     * @return строка с идентификатором
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Устанавливает идентификатор сессии
     *
     * @param sessionID - строка с идентификатором
     */
    public void setSessionID(String sessionID) {
        if (sessionID != null)
            this.sessionID = sessionID;
    }


    /**
     * Builds a JAXBContext for clazz on every call and unmarshals the whole stream;
     * try-with-resources closes the caller's stream even on failure, and a result of another type
     * throws ClassCastException.
     */
    public static <T> T deserializeXml(InputStream inputStream, Class<T> clazz) throws JAXBException, IOException {
        try (inputStream) {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            InputSource inputSource = new InputSource(inputStream);
            Object result = jaxbUnmarshaller.unmarshal(inputSource);

            if (clazz.isInstance(result)) {
                return clazz.cast(result);
            } else {
                throw new ClassCastException("Unable to cast result to " + clazz.getName());
            }
        }
    }


    /**
     * Creates or truncates the file at pathToResponse and writes the object as indented XML
     * encoded as windows-1251; JAXB and file errors are rethrown as JAXBException, and success is
     * logged with the path.
     */
    public static <T> void serializeToXml(T xmlStructure, String pathToResponse, Class<T> clazz) throws JAXBException {
        try (FileOutputStream fos = new FileOutputStream(pathToResponse)) { //NOSONAR
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
            marshaller.marshal(xmlStructure, fos);
            logger.i("XML файл успешно создан по пути: " + pathToResponse);
        } catch (JAXBException | IOException e) {
            throw new JAXBException(e);
        }

    }

    public enum Format {
        TEXT, XML
    }

}
