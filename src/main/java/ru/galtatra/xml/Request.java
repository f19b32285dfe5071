/*
 * Parses a "request" XML document into the inherited SAParam store and connection settings. On
 * Android the superclass implementation is used. Elsewhere the stream is deserialized into
 * RequestModel, each field whose id indexes SAParam.ID is copied into the store, and timeout, baud
 * rate, port, IP address and session id are passed to inherited setters. The returned code is 0
 * when the request has fields and 13 otherwise.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.RequestModel;

public class Request extends XMLCommon {
    private static final String ROOT_NODE_NAME = "request";
    
    public Request() {
        super(ROOT_NODE_NAME);

    }

    public SAParam getSAParam(InputStream input) throws Exception {
        // Clearing first keeps fields from an earlier request out of this result.
        saParam.clear();
        // Passes true, so deserialization errors reach the caller.
        XMLToSA(input, true);
        return saParam;
    }

    @Override
    public int XMLToSA(InputStream input, boolean parserException) throws Exception {
        // 13 is the default result; Response.getState maps 13 to DEVICE_ERROR.
        int res = 13;

        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            res = super.XMLToSA(input, parserException);
        }
        else {
            // try-with-resources closes the caller's stream on success as well as on failure.
            try (InputStream inputStream = input) {

                RequestModel requestModel = deserializeXml(inputStream, RequestModel.class);
                parseSAField(saParam, requestModel);
                // A valid request with no fields still returns 13, although the settings below are
                // applied.
                if (requestModel.getFields() != null && !requestModel.getFields().isEmpty()) {
                    res = 0;
                }

                // These run only after deserialization succeeds, so a failed parse leaves the
                // previous settings.
                setTimeout(requestModel.getTimeout());
                setBaudrate(requestModel.getBaudrate());
                setPort(requestModel.getNcom());
                setIpAddr(requestModel.getIpaddr());
                setSessionID(requestModel.getSessionID());
            } catch (JAXBException | IOException e) {
                logger.e("Ошибка десериализации ответа", e);
                // With parserException false, the error is only logged and 13 is returned.
                if (parserException) {
                    throw e;
                }
            }
        }
        return res;
    }

    /**
     * Maps each field's numeric id to SAParam.ID by ordinal, so id 2 selects ids[2]; negative ids
     * or ids not below the constant count are skipped silently. Hex fields are trimmed and
     * converted with Utils.HexToBin; other values are stored untrimmed.
     */
    protected static void parseSAField(SAParam saParam, RequestModel requestModel) {
        byte[] valueByte;
        String value;
        List<Field> fields = requestModel.getFields();
        if (fields == null) {
            return;
        }

        for (Field field : fields) {
            valueByte = null;
            value = null;
            boolean ASCIIHex = field.isHex();
            SAParam.ID[] ids = SAParam.ID.values();
            int id = field.getId();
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
                // If a hex value produced no bytes, value is also null and the error branch
                // prints.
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
