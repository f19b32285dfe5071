/*
 * Runs each operation end to end against a local DCServiceStub. Each test points the settings at
 * the stub, checks the operation's boxes, presses Start, waits for the worker threads to end, then
 * requires a green label and reads the receipt dialog. Receipts are checked through the "[id] =
 * 'value'" lines they print, so a field number here is an SAParam id. The last two tests cover a
 * port with nothing listening and a raw error reply sent straight through Sender.
 */
package ru.galtatra.dccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import ru.galtatra.dcservice.DCServiceStub;
import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private final Screen screen = new Screen();
    /**
     * Only the tests that start a stub set this, and stopService checks for null.
     */
    private HttpServer service;

    @After
    public void stopService() {
        if (service != null) {
            service.stop(0);
        }
    }

    private void startService() throws Exception {
        // Port 0 lets the system choose a free port; getPort() below reads the one actually bound.
        service = DCServiceStub.start(0);
        // Screen.settings also sets amount 4242, key type 7 and a zero pause, which the receipt
        // checks below rely on.
        screen.settings("127.0.0.1:" + service.getAddress().getPort());
    }

    /** Checks the boxes, presses Start and waits for it to be enabled again. */
    private void run(int... boxes) throws Exception {
        for (int box : boxes) {
            screen.click(box);
        }
        screen.clickAndWait(R.id.buttonStart);
        // Start is enabled again only once the run has finished.
        assertTrue(screen.activity.findViewById(R.id.buttonStart).isEnabled());
    }

    /** The label is green and the receipt button opens a receipt. */
    private String approved(int label, int receiptButton) throws Exception {
        assertEquals(Color.GREEN, screen.color(label));
        return screen.receipt(receiptButton);
    }

    private String operation(int box, int receiptButton) throws Exception {
        startService();
        run(box);
        return approved(box, receiptButton);
    }

    private static String field(String receipt, int id) {
        // Matches the first "[id] = 'value'" line, so receipt text containing "[25] = '26'" gives
        // "26" for id 25 and null for an id that is absent.
        Matcher matcher = Pattern.compile("\\[" + id + "\\] = '([^']*)'").matcher(receipt);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    public void terminalTest() throws Exception {
        String receipt = operation(R.id.checkBoxTerminal, R.id.buttonTerminal);
        assertEquals("26", field(receipt, 25));
        assertEquals("1", field(receipt, 53));
    }

    @Test
    public void hostTest() throws Exception {
        String receipt = operation(R.id.checkBoxHost, R.id.buttonHost);
        assertEquals("26", field(receipt, 25));
        // Unlike the terminal test, the host receipt has no field 53.
        assertEquals(null, field(receipt, 53));
    }

    @Test
    public void saleWithVoid() throws Exception {
        startService();
        run(R.id.checkBoxPay);
        String sale = approved(R.id.checkBoxPay, R.id.buttonPay);
        assertEquals("1", field(sale, 25));
        // The 4242 typed in settings arrives as field 0 (SAF_AMOUNT), and the default currency 643
        // as field 4 (SAF_CURRENCY).
        assertEquals("4242", field(sale, 0));
        assertEquals("643", field(sale, 4));
        // A single Start also ran the void, because checking Pay checked Void too.
        String voided = approved(R.id.checkBoxVoid, R.id.buttonVoid);
        assertEquals("4", field(voided, 25));
        assertEquals("4242", field(voided, 0));
    }

    @Test
    public void settlement() throws Exception {
        assertEquals("59", field(operation(R.id.checkBoxSettlement, R.id.buttonSettlement), 25));
    }

    @Test
    public void fullReport() throws Exception {
        String receipt = operation(R.id.radioFullReport, R.id.buttonFullReport);
        assertEquals("63", field(receipt, 25));
        assertEquals("21", field(receipt, 65));
    }

    @Test
    public void shortReport() throws Exception {
        String receipt = operation(R.id.radioShortReport, R.id.buttonShortReport);
        assertEquals("63", field(receipt, 25));
        assertEquals("20", field(receipt, 65));
    }

    @Test
    public void copyOfReceipt() throws Exception {
        String receipt = operation(R.id.radioCopyReceipt, R.id.buttonCopyReceipt);
        assertEquals("22", field(receipt, 65));
        assertEquals("1", field(receipt, 64));
    }

    @Test
    public void keyLoading() throws Exception {
        String receipt = operation(R.id.radioButtonLoadKeys, R.id.buttonLoadKeys);
        assertEquals("76", field(receipt, 25));
        assertEquals("7", field(receipt, 64));
    }

    @Test
    public void paymentSBP() throws Exception {
        String receipt = operation(R.id.paymentSBP, R.id.buttonPaymentSBP);
        assertEquals("115", field(receipt, 53));
        assertEquals("4242", field(receipt, 0));
        // Field 14 is SAF_RRN; this checks only its length, seven characters.
        assertEquals(7, field(receipt, 14).length());
    }

    @Test
    public void requestQR() throws Exception {
        String receipt = operation(R.id.requestQR, R.id.buttonRequestQR);
        assertEquals("116", field(receipt, 53));
        assertEquals("4242", field(receipt, 0));
    }

    @Test
    public void paymentStatusSendsThePaymentsReference() throws Exception {
        startService();
        run(R.id.paymentSBP, R.id.paymentStatusSBP);
        String payment = approved(R.id.paymentSBP, R.id.buttonPaymentSBP);
        String status = approved(R.id.paymentStatusSBP, R.id.buttonPaymentStatusSBP);
        assertEquals("117", field(status, 53));
        // The status request carries the payment's field 14 in its own field 13.
        assertEquals(field(payment, 14), field(status, 13));
    }

    @Test
    public void returnSBP() throws Exception {
        String receipt = operation(R.id.returnSBP, R.id.buttonReturnSBP);
        assertEquals("29", field(receipt, 25));
        assertEquals("118", field(receipt, 53));
        // A return's reference in field 14 is 32 characters long.
        assertEquals(32, field(receipt, 14).length());
    }

    @Test
    public void returnStatusSendsTheReturnsReference() throws Exception {
        startService();
        run(R.id.returnSBP, R.id.returnStatusSBP);
        String ret = approved(R.id.returnSBP, R.id.buttonReturnSBP);
        String status = approved(R.id.returnStatusSBP, R.id.buttonReturnStatusSBP);
        assertEquals("119", field(status, 53));
        // Here the return's field 14 comes back in the same field of the status receipt.
        assertEquals(field(ret, 14), field(status, 14));
    }

    @Test
    public void showQR() throws Exception {
        String receipt = operation(R.id.showQR, R.id.buttonShowQR);
        assertEquals("41", field(receipt, 25));
        // Only the prefix of field 86 is fixed.
        assertTrue(field(receipt, 86).startsWith("F63AD138"));
    }

    @Test
    public void noServiceGivesRedLabelAndNoReceipt() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is closed again so that nothing is listening
        // when the run connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        screen.settings("127.0.0.1:" + port);
        run(R.id.checkBoxTerminal);
        assertEquals(Color.RED, screen.color(R.id.checkBoxTerminal));
        // A failed run leaves the receipt button disabled.
        assertFalse(screen.activity.findViewById(R.id.buttonTerminal).isEnabled());
    }

    @Test
    public void errorReplyReadsBackAsItsErrorCode() throws Exception {
        service = DCServiceStub.start(0);
        SAParam noOperation = new SAParam();
        // Only the amount is set, so the request has no operation field.
        noOperation.putString(SAParam.ID.SAF_AMOUNT, "100");
        Request request = new Request();
        request.setSaParam(noOperation);
        // Sets the shared static address that every Sender caller uses.
        Sender.setAddress("127.0.0.1:" + service.getAddress().getPort());
        HTTPResponse answer = Sender.sendFile(request.getXML().toByteArray());
        Response response = new Response();
        // The reply is expected to be an error that XMLToSA maps back to the same result that
        // FIELD_ERROR gives, with no fields parsed.
        assertEquals(Response.getResult(DecodeStates.FIELD_ERROR), response.XMLToSA(answer.getInputStream(), false));
        assertTrue(response.getSaParam().isEmpty());
    }
}
