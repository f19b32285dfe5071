/*
 * Builds and reads "response" XML documents around the inherited SAParam store and output buffer.
 * The DecodeStates constructor writes an errorcode element and an optional errordescription
 * element. getState and getResult translate between numeric result codes and DecodeStates. getData
 * and getText render the store as XML or as "[id] = 'value'" lines into the buffer, which
 * saveToFile can write to a file. XMLToSA parses a response back into the store.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.ResponseModel;

public class Response extends XMLCommon {
    private final static String ROOT_NODE_NAME = "response";

    public Response() {
        super(ROOT_NODE_NAME);
    }
    public Response(DecodeStates state, StringBuilder sub, Charset charset) {
        super(ROOT_NODE_NAME);
        stateToData(state, sub, charset);
    }

    public ByteArrayOutputStream getResponse() {
        // Returns the live buffer; a later getData or getText resets it, changing what earlier
        // callers see.
        return output;
    }

    public ByteArrayOutputStream getData(Format format) {
        if (this.output != null) {
            // Reusing and resetting the buffer discards the previous rendering.
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }
        // Every format other than XML falls through to text.
        switch (format) {
            case XML:
                SAToXML();
                break;
            default:
                saToText();
                break;
        }
        return output;
    }

    private void stateToData(DecodeStates state, StringBuilder sub, Charset charset) {
        DocumentBuilderFactory docBuilderFactory;
        DocumentBuilder docBuilder;
        try {
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.newDocument();
            Node root = document.createElement(Response.ROOT_NODE_NAME);
            Element elem = document.createElement("errorcode");
            // The code comes from getResult, so FIELD_ERROR is written as "4".
            elem.setTextContent(Integer.toString(getResult(state)));
            root.appendChild(elem);
            // The description element is left out when sub is null or empty.
            if (sub != null && sub.length() > 0) {
                elem = document.createElement("errordescription");
                elem.setTextContent(sub.toString());
                root.appendChild(elem);
            }
            document.appendChild(root);
            Xml.writeDocument(document, output, charset);
        } catch (ParserConfigurationException e1) {
            logger.e(Response.class.getName(), e1);
        }
    }

    /**
     * Unlisted codes such as 2 or 5 become ERROR. This is not an exact inverse of getResult:
     * getResult(TIMEOUT) is 13, but getState(13) is DEVICE_ERROR.
     */
    public static DecodeStates getState(int res) {
        DecodeStates state;
        switch (res) {
            case 0:
                state = DecodeStates.OK;
                break;
            case 1:
                state = DecodeStates.EXCHANGE_TIMEOUT;
                break;
            case 3:
                state = DecodeStates.ERROR;
                break;
            case 4:
                state = DecodeStates.FIELD_ERROR;
                break;

            case 13:
                state = DecodeStates.DEVICE_ERROR;
                break;

            case 15:
                state = DecodeStates.CANCEL;
                break;
            case 16:
                state = DecodeStates.DEVICE_BUSY;
                break;

            case 17:
                state = DecodeStates.EXCHANGE_END_WITH_TERMINAL;
                break;

            default:
                state = DecodeStates.ERROR;
                break;
        }
        return state;
    }

    /**
     * Link-level failures (ACK, NAK, CRC, length, packet, timeout and device errors) all collapse
     * to 13, and ERR_EOT shares 17 with EXCHANGE_END_WITH_TERMINAL.
     */
    public static int getResult(DecodeStates state) {
        int res;
        switch (state) {
            case OK:
                res = 0;
                break;
            case EXCHANGE_TIMEOUT:
                res = 1;
                break;
            case CANCEL:
                res = 15;
                break;
            case ACK_ERROR:
            case TIMEOUT:
            case CRC_ERROR:
            case NAK_ERROR:
            case DATA_LEN_ERROR:
            case PACKET_ERROR:
            case DEVICE_ERROR:
                res = 13;
                break;
            case FIELD_ERROR:
                res = 4;
                break;
            case DEVICE_BUSY:
                res = 16;
                break;
            case ERR_EOT:
            case EXCHANGE_END_WITH_TERMINAL:
                res = 17;
                break;
            case ERROR:
            default:
                res = 3;
                break;
        }
        return res;
    }

    public ByteArrayOutputStream getText(SAParam sa_param) {
        if (this.output != null) {
            this.output.reset();
        } else {
            this.output = new ByteArrayOutputStream();
        }
        // A null argument keeps the current store instead of clearing it.
        if (sa_param != null) {
            this.saParam = sa_param;
        }
        saToText();
        return output;
    }

    public boolean saveToFile(String name, Charset charset) {
        boolean res = false;
        // An empty buffer returns false without creating the file.
        if (output.size() > 0) {
            try (OutputStream fos = new FileOutputStream(name)) {
                // With no usable target charset, the bytes are copied as they are.
                if (charset == null || !charset.canEncode()) {
                    output.writeTo(fos);
                } else {
                    // saToText encodes with Utils.defaultCharset, so decoding with it and
                    // re-encoding converts the text; characters the target charset cannot encode
                    // become its replacement bytes.
                    byte[] byteArray = output.toString(Utils.defaultCharset().name()).getBytes(charset);
                    fos.write(byteArray);
                }
                res = true;
            } catch (IOException e) {
                logger.e("Error write to file: " + e.getMessage());
            }
        }
        return res;
    }


    private void saToText() {
        // With an empty store nothing is written, leaving the buffer empty after the caller's
        // reset.
        if (saParam != null && !saParam.isEmpty() && this.output != null) {
            output.reset();
            // Lines follow enum order, not insertion order; an ID whose getValue is v and whose
            // string is s yields "[v] = 's'" plus the platform line separator.
            for (SAParam.ID key: SAParam.ID.values()) {
                if (!saParam.isEmpty(key)) {
                    String line = "[" + key.getValue() + "] = '" + saParam.getString(key) + "'" + System.lineSeparator();
                    try {
                        output.write(line.getBytes(Utils.defaultCharset()));
                    } catch (IOException e) {
                        logger.e("Error write to stream", e);
                    }
                }
            }
        }
    }

    @Override
    public int XMLToSA(InputStream input, boolean parserException) throws Exception {
        int res = 13;

        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            res = super.XMLToSA(input, parserException);
        }
        else {
            try (InputStream inputStream = input) {

                ResponseModel response = deserializeXml(inputStream, ResponseModel.class);
                parseSAField(saParam, response);
                // An errorcode overrides the field check: a response with fields and errorcode "4"
                // returns 4. A non-numeric code throws NumberFormatException, which reaches the
                // caller whatever parserException is.
                if (response.getErrorCode() != null) {
                    res = Integer.parseInt(response.getErrorCode());
                } else if (response.getFields() != null && !response.getFields().isEmpty()) {
                    res = 0;
                }
            } catch (JAXBException | IOException e) {
                logger.e("Ошибка десериализации ответа", e);
                if (parserException) {
                    throw e;
                }
            }
        }
        return res;
    }

    /**
     * Works like Request.parseSAField, except that the fields come from a ResponseModel.
     */
    protected static void parseSAField(SAParam saParam, ResponseModel responseModel) {
        byte[] valueByte;
        String value;
        List<Field> fields = responseModel.getFields();
        if (fields == null) {
            return;
        }

        for (Field field : fields) {
            valueByte = null;
            value = null;
            boolean ASCIIHex = field.isHex();
            SAParam.ID[] ids = SAParam.ID.values();
            int id = field.getId();
            // Example: with ten ID constants, id 9 selects the last one, and 10 or -1 yields null,
            // so the field is skipped.
            SAParam.ID ID = (id >= 0 && id < ids.length) ? ids[id] : null;

            if (field.getValue() != null && !field.getValue().isEmpty()) {
                if (ASCIIHex) {
                    valueByte = Utils.HexToBin(field.getValue().trim());
                } else {
                    value = field.getValue();
                }
            }

            if (ID == null) {
                continue;
            } else {
                if (ASCIIHex && valueByte != null) {
                    saParam.putBytes(ID, valueByte);
                } else if (value != null) {
                    saParam.putString(ID, value);
                }
                else {
                    System.err.println("Error. Parse SA field " + ID.getValue());
                }
            }
        }
    }
}
