/*
 * Stand-in for the DC service, which drives the payment terminal (a device) and is not rebuilt
 * here. It takes the request XML that DC Control posts, reads it with Request and answers with
 * Response: the request's fields back, the transaction approved, and a receipt made from the
 * request. Start: see README.md.
 */
package ru.galtatra.dcservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.galtatra.dccontrol.TestSettings;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;
import ru.galtatra.xml.XMLCommon;

public class DCServiceStub {

    /** Serves on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DCServiceStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(in.readAllBytes());
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static byte[] answer(byte[] requestXml) {
        SAParam sa;
        try {
            sa = new Request().getSAParam(new ByteArrayInputStream(requestXml));
        } catch (Exception e) {
            return error(DecodeStates.PACKET_ERROR, "request does not parse: " + e);
        }
        if (sa.isEmpty(ID.SAF_OPERATION)) {
            return error(DecodeStates.FIELD_ERROR, "no operation code (field 25)");
        }
        if (sa.isEmpty(ID.SAF_RRN)) {
            sa.putString(ID.SAF_RRN, String.format("%012d", System.nanoTime() % 1_000_000_000_000L));
        }
        String receipt = receipt(sa);
        sa.putString(ID.SAF_TRX_STATUS, "1");
        sa.putString(ID.SAF_RESPONSE_CODE, "R00");
        sa.putString(ID.SAF_RECEIPT, receipt);
        Response response = new Response();
        response.setSaParam(sa);
        return response.getData(XMLCommon.Format.XML).toByteArray();
    }

    /** The request's fields, one "[id] = 'value'" line each, under the word "approved". */
    private static String receipt(SAParam sa) {
        return "ОДОБРЕНО" + System.lineSeparator() + new Response().getText(sa).toString(Utils.defaultCharset());
    }

    private static byte[] error(DecodeStates state, String description) {
        return new Response(state, new StringBuilder(description), Utils.defaultCharset()).getResponse().toByteArray();
    }

    public static void main(String[] args) throws IOException {
        String address = new TestSettings().Address;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        start(port);
        System.out.println("DC service stand-in on 127.0.0.1:" + port);
    }
}
