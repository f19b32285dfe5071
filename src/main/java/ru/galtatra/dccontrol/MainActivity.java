/*
 * Runs a panel of tests against a payment terminal service and installs updates for it. Pressing
 * Start runs the ticked steps one after another on a background thread. Each step builds an
 * SAParam request, turns it into XML, posts it through Sender to the address in settings and
 * parses the answer into the shared field param. CheckResult or CheckResultSBP then colours the
 * step's label, stores any receipt text for its receipt button and copies the reported terminal id
 * into settings. The SBP steps pass references to each other through randomRRN and
 * randomReturnRRN, so their order matters. The update button fetches a version file over FTP,
 * compares versions, asks through blocking dialogs, downloads the package and commits it to
 * PackageInstaller.
 */
package ru.galtatra.dccontrol;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import ru.galtatra.dcupdater.config.VersionConfigModel;
import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Version;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;

public class MainActivity extends Activity implements View.OnClickListener {
    Button buttonHost, buttonPay, buttonRequestQR, buttonPaymentStatusSBP, buttonReturnSBP, buttonReturnStatusSBP, buttonShowQR, buttonPaymentSBP;
    Button buttonVoid, buttonSettlement, buttonFullReport, buttonShortReport, buttonCopyReceipt, buttonTerminal, buttonLoadKeys;
    Button buttonStart, buttonSettings, buttonExit, buttonOK, buttonDefault, buttonUpdate;
    CheckBox checkPaymentSBP, checkRequestQR, checkPaymentStatusSBP, checkReturnSBP, checkReturnStatusSBP, checkShowQR;
    CheckBox checkBoxTerminal, checkBoxHost, checkBoxPay, checkBoxVoid, checkBoxSettlement;
    RadioGroup radioGroup;
    RadioButton radioFullReport, radioShortReport, radioCopyReceipt,radioButtonLoadKeys;
    EditText editTextTerminalID, editTextAmount, editTextCurCode;
    EditText editTextTimeout1, editTextTimeout2, editTextDelay, editTextKeysType, editTextIPAddress;

    /**
     * Seven random digits made by OperationSaleSBP or OperationRequestQRSBP; OperationStatusSBP
     * later sends the same value in field 13, so a status check refers to the payment created
     * earlier in this session.
     */
    String randomRRN = "";
    /**
     * Carries a reference between SBP steps: the payment, QR and status steps overwrite it from
     * the response when the response has one. OperationReturnSBP sends the current value and then
     * replaces it with 32 new random digits, which OperationReturnStatusSBP sends next.
     */
    String randomReturnRRN = "";
    private Log logger;
    /**
     * Latest response. Each operation resets it to an empty SAParam before sending and assigns the
     * parsed response afterwards, so after a failed HTTP call it stays empty and the result
     * handlers paint the label red.
     */
    private SAParam param;
    /**
     * Maps a receipt button's view id to the receipt text of the last response for its operation;
     * written and removed on the UI thread by the result handlers and read by showReceipt.
     */
    private Map<Integer, String> dictionary = new HashMap<>();
    /**
     * Values from the settings panel that go into requests: address, terminal id, amount,
     * currency, two timeouts and the pause in milliseconds, and key type. TerminalId is also
     * overwritten from responses.
     */
    private TestSettings settings = new TestSettings();
    /**
     * Set by downloadDialog: -1 before the dialog opens, which stays if it is dismissed without a
     * button, 0 for the positive button and 1 for the negative one.
     */
    int dialogResult;
    /**
     * Action of the intent behind the PendingIntent that receives the install session status in
     * install.
     */
    private static final String PACKAGE_INSTALLED_ACTION = "com.example.myapplication.SESSION_API_PACKAGE_INSTALLED";
    /**
     * Name of the version file, used both as the remote name on the FTP server and as the local
     * copy in the current folder.
     */
    public static final String FILE_VERSION = "android_dc_control.txt";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidContextProvider.getInstance().setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        View rootView = findViewById(android.R.id.content);

        // Pads the content view by the top and bottom system-bar insets so the layout is not drawn
        // under the status and navigation bars; returning the insets passes them on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int systemBarsTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int systemBarsBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(0, systemBarsTop, 0, systemBarsBottom);
            return insets;
        });
        setContentView(R.layout.activity_main);

        logger = Log.getInstance();
        // Starts as an empty SAParam so result handlers never see it unset before the first
        // operation.
        param = new SAParam();

        buttonTerminal = findViewById(R.id.buttonTerminal);
        buttonHost = findViewById(R.id.buttonHost);
        buttonPay = findViewById(R.id.buttonPay);
        buttonVoid = findViewById(R.id.buttonVoid);
        buttonSettlement = findViewById(R.id.buttonSettlement);
        buttonFullReport = findViewById(R.id.buttonFullReport);
        buttonShortReport = findViewById(R.id.buttonShortReport);
        buttonCopyReceipt = findViewById(R.id.buttonCopyReceipt);
        buttonLoadKeys = findViewById(R.id.buttonLoadKeys);
        buttonStart = findViewById(R.id.buttonStart);
        buttonSettings = findViewById(R.id.buttonSettings);
        buttonExit = findViewById(R.id.buttonExit);
        buttonOK = findViewById(R.id.buttonOK);
        buttonDefault = findViewById(R.id.buttonDefault);
        buttonUpdate = findViewById(R.id.buttonUpdate);

        // Every control below sends its clicks to onClick of this activity, which switches on the
        // view id; a new control needs both a listener here and a case there.
        buttonTerminal.setOnClickListener(this);
        buttonHost.setOnClickListener(this);
        buttonPay.setOnClickListener(this);
        buttonVoid.setOnClickListener(this);
        buttonSettlement.setOnClickListener(this);
        buttonFullReport.setOnClickListener(this);
        buttonShortReport.setOnClickListener(this);
        buttonCopyReceipt.setOnClickListener(this);
        buttonLoadKeys.setOnClickListener(this);
        buttonStart.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
        buttonExit.setOnClickListener(this);
        buttonOK.setOnClickListener(this);
        buttonDefault.setOnClickListener(this);
        buttonUpdate.setOnClickListener(this);


        editTextTerminalID = findViewById(R.id.editTextTerminalID);
        editTextAmount = findViewById(R.id.editTextAmount);
        editTextCurCode = findViewById(R.id.editTextCurCode);
        editTextTimeout1 = findViewById(R.id.editTextTimeout1);
        editTextTimeout2 = findViewById(R.id.editTextTimeout2);
        editTextDelay = findViewById(R.id.editTextDelay);
        editTextKeysType = findViewById(R.id.editTextKeysType);
        editTextIPAddress = findViewById(R.id.editTextIPAddress);

        // The test checkboxes, report radios, load-keys radio and SBP checkboxes form four groups;
        // onClick unchecks the other groups whenever one of them is clicked, so a run covers one
        // group.
        checkBoxTerminal = findViewById(R.id.checkBoxTerminal);
        checkBoxHost = findViewById(R.id.checkBoxHost);
        checkBoxPay = findViewById(R.id.checkBoxPay);
        checkBoxVoid = findViewById(R.id.checkBoxVoid);
        checkBoxSettlement = findViewById(R.id.checkBoxSettlement);

        checkBoxTerminal.setOnClickListener(this);
        checkBoxHost.setOnClickListener(this);
        checkBoxPay.setOnClickListener(this);
        checkBoxVoid.setOnClickListener(this);
        checkBoxSettlement.setOnClickListener(this);

        radioGroup = findViewById(R.id.radioGroup);
        radioFullReport = findViewById(R.id.radioFullReport);
        radioShortReport = findViewById(R.id.radioShortReport);
        radioCopyReceipt = findViewById(R.id.radioCopyReceipt);
        radioButtonLoadKeys = findViewById(R.id.radioButtonLoadKeys);

        radioFullReport.setOnClickListener(this);
        radioShortReport.setOnClickListener(this);
        radioCopyReceipt.setOnClickListener(this);
        radioButtonLoadKeys.setOnClickListener(this);

        checkPaymentSBP = findViewById(R.id.paymentSBP);
        checkRequestQR = findViewById(R.id.requestQR);
        checkPaymentStatusSBP = findViewById(R.id.paymentStatusSBP);
        checkReturnSBP = findViewById(R.id.returnSBP);
        checkReturnStatusSBP = findViewById(R.id.returnStatusSBP);
        checkShowQR = findViewById(R.id.showQR);

        checkPaymentSBP.setOnClickListener(this);
        checkRequestQR.setOnClickListener(this);
        checkPaymentStatusSBP.setOnClickListener(this);
        checkReturnSBP.setOnClickListener(this);
        checkReturnStatusSBP.setOnClickListener(this);
        checkShowQR.setOnClickListener(this);

        buttonPaymentSBP = findViewById(R.id.buttonPaymentSBP);
        buttonRequestQR = findViewById(R.id.buttonRequestQR);
        buttonPaymentStatusSBP = findViewById(R.id.buttonPaymentStatusSBP);
        buttonReturnSBP = findViewById(R.id.buttonReturnSBP);
        buttonReturnStatusSBP = findViewById(R.id.buttonReturnStatusSBP);
        buttonShowQR = findViewById(R.id.buttonShowQR);

        buttonPaymentSBP.setOnClickListener(this);
        buttonRequestQR.setOnClickListener(this);
        buttonPaymentStatusSBP.setOnClickListener(this);
        buttonReturnSBP.setOnClickListener(this);
        buttonReturnStatusSBP.setOnClickListener(this);
        buttonShowQR.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // One dispatcher for all controls: action buttons, receipt buttons, and the selection
        // controls that keep the groups exclusive.
        switch (v.getId()) {
            case R.id.buttonExit:
                close();
                break;
            case R.id.buttonStart:
                // Steps block on network calls and on future.get, so they run off the UI thread;
                // every view change from there goes through runOnUiThread.
                new Thread() {
                    public void run() {
                        startOperations();
                    }
                }.start();
                break;
            // Each receipt button opens the text stored in dictionary under its own id.
            case R.id.buttonCopyReceipt:
            case R.id.buttonFullReport:
            case R.id.buttonHost:
            case R.id.buttonPay:
            case R.id.buttonPaymentSBP:
            case R.id.buttonRequestQR:
            case R.id.buttonSettlement:
            case R.id.buttonShortReport:
            case R.id.buttonTerminal:
            case R.id.buttonVoid:
            case R.id.buttonLoadKeys:
            case R.id.buttonPaymentStatusSBP:
            case R.id.buttonReturnSBP:
            case R.id.buttonReturnStatusSBP:
            case R.id.buttonShowQR:
                showReceipt(v.getId());
                break;
            case R.id.buttonDefault:
                setDefaultSettings();
                break;
            case R.id.buttonSettings:
                showSettings();
                break;
            case R.id.buttonOK:
                // Hides the settings panel first and then parses the fields, so a parse error
                // still leaves the panel closed and shows a toast.
                closeSettings();
                saveSettings();
                break;

            case R.id.checkBoxTerminal:
            case R.id.checkBoxHost:
            case R.id.checkBoxPay:
            case R.id.checkBoxVoid:
            case R.id.checkBoxSettlement:
                // Pay and void are tied: ticking or clearing either one sets the other to the same
                // state, because the void step only runs right after a successful pay.
                if (v.getId() == R.id.checkBoxPay) {
                    checkBoxVoid.setChecked(checkBoxPay.isChecked());
                }
                else if (v.getId() == R.id.checkBoxVoid) {
                    checkBoxPay.setChecked(checkBoxVoid.isChecked());
                }
                // A test-group click clears the report radios, the SBP checkboxes and the
                // load-keys radio.
                setCheckedRadio(false);
                setCheckedSBP(false);
                radioButtonLoadKeys.setChecked(false);
                break;
            case R.id.paymentSBP:
            case R.id.requestQR:
            case R.id.paymentStatusSBP:
            case R.id.returnSBP:
            case R.id.returnStatusSBP:
            case R.id.showQR:
                // An SBP click clears the report radios, the test checkboxes and the load-keys
                // radio.
                setCheckedRadio(false);
                setCheckedBox(false);
                radioButtonLoadKeys.setChecked(false);
                break;
            case R.id.radioButtonLoadKeys:
                // Load keys stands alone: it clears the test, report and SBP selections.
                setCheckedBox(false);
                setCheckedRadio(false);
                setCheckedSBP(false);
                break;
            case R.id.radioFullReport:
            case R.id.radioShortReport:
            case R.id.radioCopyReceipt:
                // A report radio clears the test checkboxes, the SBP checkboxes and the load-keys
                // radio.
                setCheckedBox(false);
                setCheckedSBP(false);
                radioButtonLoadKeys.setChecked(false);
                break;
            case R.id.buttonUpdate:
                // The update check uses FTP and dialogs that block until answered, so it runs on
                // its own thread; downloadDialog needs to be called off the UI thread.
                new Thread(this::downloadVersionFile).start();
                    break;
        }
    }

    private void setCheckedBox(boolean val) {
        checkBoxTerminal.setChecked(val);
        checkBoxHost.setChecked(val);
        checkBoxPay.setChecked(val);
        checkBoxVoid.setChecked(val);
        checkBoxSettlement.setChecked(val);
    }

    private void setCheckedRadio(boolean val) {
        // clearCheck drops the group's selection; the three setChecked calls then set the same
        // radios directly. Callers only pass false.
        if (!val) radioGroup.clearCheck();
        radioFullReport.setChecked(val);
        radioShortReport.setChecked(val);
        radioCopyReceipt.setChecked(val);

    }

    private void setCheckedSBP(boolean val) {
        checkPaymentSBP.setChecked(val);
        checkRequestQR.setChecked(val);
        checkPaymentStatusSBP.setChecked(val);
        checkReturnSBP.setChecked(val);
        checkReturnStatusSBP.setChecked(val);
        checkShowQR.setChecked(val);
    }

    /**
     * Shows the receipt text stored for the clicked button in a plain dialog; with no stored text
     * the dialog body is empty.
     */
    private void showReceipt(int id) {
        TextView Receipt;
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        Receipt = new TextView(this);
        Receipt.setText(dictionary.get(id));
        ad.setTitle("Чек");
        ad.setView(Receipt);
        ad.show();
    }


    private void close() {
        stopOperation();
        finish();
    }

    /**
     * Runs the selected steps in a fixed order: terminal, host, pay with optional void,
     * settlement, the three reports, load keys, then the six SBP steps. Controls are locked at the
     * start and unlocked at the end.
     */
    private void startOperations() {
        int result;
        resetReceipts();
        resetLabelColor();
        enableButtons(false);
        // Daemon threads, so the pool never keeps the process alive if a run is left unfinished.
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        };
        // Four threads, but each task is awaited with get before the next one is submitted, so
        // steps run one at a time in the order of the blocks below.
        ExecutorService executorService = Executors.newFixedThreadPool(4, threadFactory);

        // Becomes true after the terminal, host or pay step runs; waitInterval sleeps
        // settings.Interval only when it is true. Settlement, reports, load keys and SBP steps
        // never set it, so no pause separates them from each other.
        boolean isOperation = false;

        if (checkBoxTerminal.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationTest();
                    }
                });
                // get blocks until the step returns; an interrupt or an exception thrown inside
                // the step skips the result handling for that step only, and the run goes on with
                // the next block.
                result = future.get();
                CheckResult(checkBoxTerminal, buttonTerminal, result);
                isOperation = true;
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        if (checkBoxHost.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationTestHost();
                    }
                });
                result = future.get();
                CheckResult(checkBoxHost, buttonHost, result);
                isOperation = true;
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        if (checkBoxPay.isChecked()) {
            try {
                waitInterval(isOperation);
                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationSale();
                    }
                });
                result = future.get();
                CheckResult(checkBoxPay, buttonPay, result);
                isOperation = true;
                // The toast appears for any result of zero or more, including the 13 returned when
                // the HTTP call fails.
                if (result >= 0) ShowMessage("Удалите карту");

                // Void runs only when the sale returned exactly 1 and void is ticked, and always
                // after a pause of settings.Interval, since true is passed directly.
                if (result == 1 && checkBoxVoid.isChecked()) {
                    waitInterval(true);
                    Future<Integer> futureVoid = executorService.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() {
                            return OperationVoid();
                        }
                    });
                    result = futureVoid.get();
                    CheckResult(checkBoxVoid, buttonVoid, result);
                    if (result >= 0) ShowMessage("Удалите карту");
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        if (checkBoxSettlement.isChecked()) {
            try {
                // Settlement pauses only if an earlier test step ran, and does not set isOperation
                // itself.
                waitInterval(isOperation
                );

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationSettlement();
                    }
                });
                result = future.get();
                CheckResult(checkBoxSettlement, buttonSettlement, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        if (radioFullReport.isChecked()) {
            try {
                waitInterval(isOperation);
                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationFullReport();
                    }
                });
                result = future.get();
                // Radio buttons and checkboxes are passed where a Button is expected; both classes
                // extend Button, so colouring works the same way.
                CheckResult(radioFullReport, buttonFullReport, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

            if (radioShortReport.isChecked()) {
                try {
                    waitInterval(isOperation);
                    Future<Integer> future = executorService.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() {
                            return OperationShortReport();
                        }
                    });
                    result = future.get();
                    CheckResult(radioShortReport, buttonShortReport, result);
                } catch (InterruptedException | ExecutionException e) {
                }
            }

        if (radioCopyReceipt.isChecked()) {
            try {
                waitInterval(isOperation);
                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationLastReceipt();
                    }
                });
                result = future.get();
                CheckResult(radioCopyReceipt, buttonCopyReceipt, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        if (radioButtonLoadKeys.isChecked()){
            try{
                waitInterval(isOperation);
                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationLoadKeys();
                    }
                });
                result = future.get();
                CheckResult(radioButtonLoadKeys, buttonLoadKeys, result);
            }
            catch (InterruptedException | ExecutionException e){
            }
        }
        // SBP steps use CheckResultSBP, where the label colour also follows the response code.
        if (checkPaymentSBP.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationSaleSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkPaymentSBP, buttonPaymentSBP, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // The QR request replaces randomRRN, so a later status step in the same run refers to this
        // request rather than to the SBP payment above.
        if (checkRequestQR.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationRequestQRSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkRequestQR, buttonRequestQR, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // Runs after payment and QR request so that randomRRN already holds a reference from this
        // session; it may also update randomReturnRRN for the return step.
        if (checkPaymentStatusSBP.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationStatusSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkPaymentStatusSBP, buttonPaymentStatusSBP, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // Sends whatever randomReturnRRN holds, so it depends on the payment, QR or status steps
        // having run before in this session.
        if (checkReturnSBP.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationReturnSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkReturnSBP, buttonReturnSBP, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // Uses the 32-digit reference that the return step has just stored in randomReturnRRN.
        if (checkReturnStatusSBP.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationReturnStatusSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkReturnStatusSBP, buttonReturnStatusSBP, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // Printing the QR sends fixed fields only and does not use the references of the other SBP
        // steps.
        if (checkShowQR.isChecked()) {
            try {
                waitInterval(isOperation);

                Future<Integer> future = executorService.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return OperationPrintQRSBP();
                    }
                });
                result = future.get();
                CheckResultSBP(checkShowQR, buttonShowQR, result);
            } catch (InterruptedException | ExecutionException e) {
            }
        }

        // shutdown lets the idle pool threads end; enableButtons then unlocks the controls on the
        // UI thread.
        executorService.shutdown();
        enableButtons(true);
    }

    private void ShowMessage(String mess) {
        // Toasts have to be shown on the UI thread; posting through runOnUiThread lets worker
        // threads call this method.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, mess, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void resetLabelColor() {
        // The ids belong to checkboxes and radio buttons; findViewById returns them typed as
        // Button, which works because both classes extend Button.
        int[] array = {R.id.checkBoxTerminal, R.id.checkBoxHost, R.id.checkBoxPay, R.id.checkBoxVoid,
                R.id.checkBoxSettlement,R.id.radioFullReport, R.id.radioShortReport,
                R.id.radioCopyReceipt,R.id.radioButtonLoadKeys, R.id.paymentSBP, R.id.requestQR,
                R.id.paymentStatusSBP, R.id.returnSBP, R.id.returnStatusSBP, R.id.showQR};
        runOnUiThread(() -> {
                // Black marks a step not yet run in this session; the result handlers later set
                // green or red.
                for (int value : array) {
                    Button btSet;
                    btSet = findViewById(value);
                    btSet.setTextColor(Color.BLACK);
                }
            }
        );
    }

    /**
     * Colours the label from result: 1 is green, anything else red. An empty response then forces
     * red. The receipt text from the response is stored for the receipt button, or removed when
     * absent.
     */
    private void CheckResult(
            final Button view,
            final Button receipt,
            final int result
    ) {
        final SAParam param = this.param; // the answer of this operation, not of the next one
        runOnUiThread(() -> {
            if (receipt == null) return;

            //Setting Status
            if (result != 1) {
                view.setTextColor(Color.RED);
            } else {
                view.setTextColor(Color.GREEN);
            }

            if (param != null) {
                // Copies the terminal id reported by the response into settings, so requests built
                // after this update runs include it.
                if (!param.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                    settings.TerminalId = param.getString(SAParam.ID.SAF_TERMINAL_ID);
                }
            }
            // An empty response forces red even when result was 1.
            if (param.isEmpty()) view.setTextColor(Color.RED);
            else {
                // A missing or blank receipt removes text left from an earlier run, so showReceipt
                // cannot show a stale receipt for this button.
                if (param.isEmpty(SAParam.ID.SAF_RECEIPT) ||
                        Utils.isNullOrEmpty(param.getString(SAParam.ID.SAF_RECEIPT))) {
                    // The receipt button stays disabled from resetReceipts in this case.
                    dictionary.remove(receipt.getId());
                } else {
                    dictionary.put(receipt.getId(), param.getString(SAParam.ID.SAF_RECEIPT));
                    // The receipt button becomes clickable only once text for it is stored.
                    receipt.setEnabled(true);
                }
            }

        });
    }

    /**
     * Same as CheckResult, except that when the response carries a response code the colour is
     * decided by that code instead of by result.
     */
    private void CheckResultSBP(
            final Button view,
            final Button receipt,
            final int result
    ) {
        final SAParam param = this.param; // the answer of this operation, not of the next one
        runOnUiThread(() -> {

            if (receipt == null) return;

            //Setting status
            if (result != 1) {
                view.setTextColor(Color.RED);
            } else {
                view.setTextColor(Color.GREEN);
            }

            if (param != null) {
                if (!param.isEmpty(SAParam.ID.SAF_TERMINAL_ID)) {
                    settings.TerminalId = param.getString(SAParam.ID.SAF_TERMINAL_ID);
                }
            }
            if (param.isEmpty()) {
                view.setTextColor(Color.RED);
            } else {
                if (!param.isEmpty(SAParam.ID.SAF_RESPONSE_CODE)
                        && !Utils.isNullOrEmpty(param.getString(SAParam.ID.SAF_RESPONSE_CODE))) {
                    // Red is set first; only R00 and R01 switch it to green, so any other code,
                    // R12 included, ends red whatever result was.
                    view.setTextColor(Color.RED);
                    switch (param.getString(SAParam.ID.SAF_RESPONSE_CODE)) {
                        case "R00":
                            view.setTextColor(Color.GREEN);
                            break;
                        case "R01":
                            view.setTextColor(Color.GREEN);
                            break;
                        case "R12":
                            if (!Utils.isNullOrEmpty(param.getString(SAParam.ID.valueOf(39)))) {
                                if (!Objects.equals(param.getString(SAParam.ID.valueOf(39)), "0")) {
                                    if (Objects.equals(param.getString(SAParam.ID.valueOf(39)), "16")) {

                                    }
                                }
                            }
                    }
                }

                // Receipt handling is the same as in CheckResult: blank text removes the entry,
                // present text stores it and enables the button.
                if (param.isEmpty(SAParam.ID.SAF_RECEIPT) ||
                        Utils.isNullOrEmpty(param.getString(SAParam.ID.SAF_RECEIPT))) {
                    dictionary.remove(receipt.getId());
                } else {
                    dictionary.put(receipt.getId(), param.getString(SAParam.ID.SAF_RECEIPT));
                    receipt.setEnabled(true);
                }
            }
        });
    }

    /**
     * Pauses the calling worker thread for settings.Interval milliseconds; an interrupt ends the
     * pause early and is ignored.
     */
    private void waitInterval(boolean isOperation) {
        if (isOperation) {
            try {
                Thread.sleep(settings.Interval);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void stopOperation() {
    }

    /**
     * Sends operation 26 with a receipt flag and field 53 set to 1, without terminal id or
     * timeout. Returns 13 when there is no HTTP answer or its code is not 200, and 1 when the
     * response holds any field.
     */
    private int OperationTest() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();

        saParam.putString(SAParam.ID.SAF_OPERATION, "26");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");
        saParam.putString(SAParam.ID.valueOf(53), "1");

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new  Response();
                response.setSaParam(responseSaParam);
                // The value returned by parsing is kept only when the response turns out empty.
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML." + e.getMessage());
            }
            param = responseSaParam;

            // Success here is judged by the response holding any field, not by the parse result;
            // for example, a parse result of 0 with fields present still returns 1.
            if (!responseSaParam.isEmpty()) result = 1;

        } catch (Exception ex) {
            // A failure while building or sending shows its message as a toast and returns 13
            // unless parsing had already set result.
            ShowMessage(ex.getMessage());
        }
        return result;
    }

    /**
     * Same operation code as the terminal test, but it adds the terminal id when known and goes
     * through getResult with the first timeout.
     */
    int OperationTestHost() {
        SAParam sa = new SAParam();
        param = new SAParam();
        Request request = new Request();

        sa.putString(SAParam.ID.SAF_OPERATION, "26");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    /**
     * Shared send path for most test steps: attaches the parameters and a timeout, posts the XML
     * to settings.Address and parses the answer into param. Returns 13 on missing or non-200 HTTP
     * answers, otherwise the parse result, replaced by the transaction status when parsing
     * returned 0.
     */
    private int getResult(SAParam saParam, Request request, int timeout) {
        int result = 13;
        // Milliseconds become whole seconds by integer division: 65000 gives 65, 1500 gives 1, and
        // anything under 1000 gives 0, which leaves the request without a timeout.
        int seconds = timeout / 1000;
        try {
            request.setSaParam(saParam);
            if (seconds > 0) {
                request.setTimeout(String.valueOf(seconds));
            }
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            // 13 stands for no usable HTTP answer; the result handlers paint it red because it is
            // not 1.
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(), false);
            } catch (Exception e) {
                // If parsing throws, result stays 13, and param is still replaced by
                // responseSaParam with whatever it holds.
                logger.e("Error get data from XML.", e);
            }
            param = responseSaParam;
            // When parsing returns 0 and the response carries a transaction status, that status
            // becomes the result: a status of 1 gives a green label, any other status red, and a
            // missing status leaves 0, which is red.
            if (result == 0 && !param.isEmpty(SAParam.ID.SAF_TRX_STATUS)) {
                result = param.getInteger(SAParam.ID.SAF_TRX_STATUS);
            }
        } catch (Exception ex) {
            ShowMessage(ex.getMessage());
        }
        return result;
    }

    /**
     * Amount and currency go out as decimal strings of the Integer settings, for example 100 and
     * 643 become "100" and "643".
     */
    int OperationSale() {
        SAParam sa = new SAParam();
        param = new SAParam();

        Request request = new Request();
        sa.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        sa.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        sa.putString(SAParam.ID.SAF_OPERATION, "1");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    /**
     * Sends the same amount and currency as the sale with operation 4; no value from the sale's
     * response is added to this request.
     */
    private int OperationVoid() {
        SAParam sa = new SAParam();
        param = new SAParam();
        Request request = new Request();
        sa.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        sa.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        sa.putString(SAParam.ID.SAF_OPERATION, "4");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    /**
     * Settlement sends only the operation code, receipt flag and terminal id.
     */
    private int OperationSettlement() {
        SAParam sa = new SAParam();
        param = new SAParam();
        Request request = new Request();
        sa.putString(SAParam.ID.SAF_OPERATION, "59");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    /**
     * Puts the configured key type into field 64 and waits with the second timeout instead of the
     * first.
     */
    private int OperationLoadKeys() {
        SAParam sa = new SAParam();
        param = new SAParam();
        Request request = new Request();
        sa.putString(SAParam.ID.SAF_OPERATION, "76");
        sa.putString(SAParam.ID.valueOf(64), settings.KeyType.toString());
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut2);
    }

    /**
     * The three report methods share operation 63 and differ in field 65: 21 here, 20 in
     * OperationShortReport, and 22 in OperationLastReceipt, which also sends field 64 as 1.
     */
    private int OperationFullReport() {
        SAParam sa = new SAParam();
        param = new SAParam();

        Request request = new Request();
        sa.putString(SAParam.ID.SAF_OPERATION, "63");
        sa.putString(SAParam.ID.valueOf(65), "21");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    private int OperationShortReport() {
        SAParam sa = new SAParam();
        param = new SAParam();

        Request request = new Request();
        sa.putString(SAParam.ID.SAF_OPERATION, "63");
        sa.putString(SAParam.ID.valueOf(65), "20");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }

    private int OperationLastReceipt() {
        SAParam sa = new SAParam();
        param = new SAParam();
        Request request = new Request();
        sa.putString(SAParam.ID.SAF_OPERATION, "63");
        sa.putString(SAParam.ID.valueOf(64), "1");
        sa.putString(SAParam.ID.valueOf(65), "22");
        sa.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            sa.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        return getResult(sa, request, settings.TimeOut1);
    }


    /**
     * SBP payment with its own send path: no timeout is attached and the transaction status is not
     * consulted, so the result is the parse result or 13 when HTTP fails.
     */
    private int OperationSaleSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        Random rnd = new Random();
        StringBuilder res = new StringBuilder();

        // Seven digits, each from 0 to 9, kept as a string, so a leading zero such as in "0418273"
        // is preserved.
        for (int i = 0; i < 7; i++) {
            res.append(rnd.nextInt(10));
        }

        randomRRN = res.toString();

        saParam.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        saParam.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        saParam.putString(SAParam.ID.SAF_RRN, randomRRN);
        saParam.putString(SAParam.ID.SAF_OPERATION, "1");
        saParam.putString(SAParam.ID.valueOf(53), "115");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            saParam.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }

            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }


            // A reference in the response replaces randomReturnRRN; without one, the previous
            // value stays.
            if (!responseSaParam.isEmpty(SAParam.ID.SAF_RRN)) {
                randomReturnRRN = responseSaParam.getString(SAParam.ID.SAF_RRN);
            }
            param = responseSaParam;

        } catch (Exception ex) {
            // Errors here are only logged, with no toast, unlike in getResult.
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Same request as the SBP payment with a fresh randomRRN, but field 53 is 116 instead of 115.
     */
    private int OperationRequestQRSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        Random rnd = new Random();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            res.append(rnd.nextInt(10));
        }
        randomRRN = res.toString();
        saParam.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        saParam.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        saParam.putString(SAParam.ID.SAF_RRN, randomRRN);
        saParam.putString(SAParam.ID.SAF_OPERATION, "1");
        saParam.putString(SAParam.ID.valueOf(53), "116");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");
        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            saParam.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }
            if (!responseSaParam.isEmpty(SAParam.ID.SAF_RRN)) {
                randomReturnRRN = responseSaParam.getString(SAParam.ID.SAF_RRN);
            }
            param = responseSaParam;

        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }


    /**
     * Asks about the earlier payment or QR request by sending randomRRN in field 13; it does not
     * create a new reference.
     */
    private int OperationStatusSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        saParam.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        saParam.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        saParam.putString(SAParam.ID.valueOf(13), randomRRN);
        saParam.putString(SAParam.ID.SAF_OPERATION, "1");
        saParam.putString(SAParam.ID.valueOf(53), "117");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            saParam.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }

        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }
            // Field 13 of the response, when present, becomes the reference the return step will
            // send.
            if (!responseSaParam.isEmpty(SAParam.ID.valueOf(13))) {
                randomReturnRRN = responseSaParam.getString(SAParam.ID.valueOf(13));
            }
            param = responseSaParam;

        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * The return sends the reference from the earlier steps in field 13 and a newly made reference
     * in SAF_RRN.
     */
    private int OperationReturnSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        saParam.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        saParam.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        // Field 13 takes the old value before it is overwritten just below.
        saParam.putString(SAParam.ID.valueOf(13), randomReturnRRN);

        Random rnd = new Random();
        StringBuilder res = new StringBuilder();
        // 32 random digits form the new reference, which the return-status step sends later.
        for (int i = 0; i < 32; i++) {
            res.append(rnd.nextInt(10));
        }
        randomReturnRRN = res.toString();
        saParam.putString(SAParam.ID.SAF_RRN, randomReturnRRN);
        saParam.putString(SAParam.ID.SAF_OPERATION, "29");
        saParam.putString(SAParam.ID.valueOf(53), "118");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            saParam.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }
            param = responseSaParam;

        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Sends randomReturnRRN as SAF_RRN, which is the 32-digit value from OperationReturnSBP when
     * that step ran before in this run.
     */
    private int OperationReturnStatusSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        saParam.putString(SAParam.ID.SAF_AMOUNT, settings.Amount.toString());
        saParam.putString(SAParam.ID.SAF_CURRENCY, settings.Currency.toString());
        saParam.putString(SAParam.ID.SAF_RRN, randomReturnRRN);
        saParam.putString(SAParam.ID.SAF_OPERATION, "29");
        saParam.putString(SAParam.ID.valueOf(53), "119");
        saParam.putString(SAParam.ID.SAF_RECEIPT, "Test");

        if (!Utils.isNullOrEmpty(settings.TerminalId)) {
            saParam.putString(SAParam.ID.SAF_TERMINAL_ID, settings.TerminalId);
        }
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(),false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }
            param = responseSaParam;

        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Sends a fixed request with no amount, currency, terminal id or receipt flag; the long
     * hexadecimal value in field 86 is passed unchanged.
     */
    private int OperationPrintQRSBP() {
        int result = 13;
        SAParam saParam = new SAParam();
        param = new SAParam();
        Request request = new Request();
        saParam.putString(SAParam.ID.SAF_OPERATION, "41");
        saParam.putString(SAParam.ID.valueOf(57), "10");
        saParam.putString(SAParam.ID.valueOf(64), "5");
        saParam.putString(SAParam.ID.valueOf(86), "F63AD138D095D181D0BBD0B820D0B2D18B20D18DD182D0BE20D0B2D0B8D0B4D0B8D182D0B5202D20D0B2D181D0B520D185D0BED180D0BED188D0BE2E");
        try {
            request.setSaParam(saParam);
            ByteArrayOutputStream outputStream = request.getXML();
            Sender.setName("DCControl");
            Sender.setAddress(settings.Address);
            HTTPResponse httpResponse = Sender.sendFile(outputStream.toByteArray());
            if (httpResponse == null || httpResponse.getCode() != 200) {
                return result;
            }
            SAParam responseSaParam = new SAParam();
            try {
                Response response = new Response();
                response.setSaParam(responseSaParam);
                result = response.XMLToSA(httpResponse.getInputStream(), false);
            } catch (Exception e) {
                logger.e("Error get data from XML.", e);
                System.out.println("Error get data from XML");
            }
            // A value of "0" in field 67 sets the result to 0, which CheckResultSBP paints red
            // unless the response code is R00 or R01.
            if ("0".equals(responseSaParam.getString(SAParam.ID.valueOf(67)))) {
                result = 0;
            }
            param = responseSaParam;

        } catch (Exception ex) {
            logger.e(ex.getMessage());
        }
        return result;
    }

    /**
     * Locks or unlocks the start, settings and exit buttons and every selection control; receipt
     * buttons are handled by resetReceipts and the result handlers.
     */
    private void enableButtons(final boolean enabled) {
        runOnUiThread(() -> {
            buttonStart.setEnabled(enabled);
            buttonSettings.setEnabled(enabled);
            buttonExit.setEnabled(enabled);

            // test group
            checkBoxTerminal.setEnabled(enabled);
            checkBoxHost.setEnabled(enabled);
            checkBoxPay.setEnabled(enabled);
            checkBoxVoid.setEnabled(enabled);
            checkBoxSettlement.setEnabled(enabled);

            // report group
            radioFullReport.setEnabled(enabled);
            radioShortReport.setEnabled(enabled);
            radioCopyReceipt.setEnabled(enabled);
            radioGroup.setEnabled(enabled);

            // service group
            radioButtonLoadKeys.setEnabled(enabled);

            checkPaymentSBP.setEnabled(enabled);
            checkRequestQR.setEnabled(enabled);
            checkPaymentStatusSBP.setEnabled(enabled);
            checkReturnSBP.setEnabled(enabled);
            checkReturnStatusSBP.setEnabled(enabled);
            checkShowQR.setEnabled(enabled);
        });
    }

    private void resetReceipts() {

        // Disables the receipt buttons at the start of a run; the result handlers enable each one
        // again when its step returns receipt text.
        runOnUiThread(() -> {
            buttonTerminal.setEnabled(false);
            buttonHost.setEnabled(false);
            buttonPay.setEnabled(false);
            buttonVoid.setEnabled(false);
            buttonSettlement.setEnabled(false);
            buttonFullReport.setEnabled(false);
            buttonShortReport.setEnabled(false);
            buttonCopyReceipt.setEnabled(false);

            buttonPaymentSBP.setEnabled(false);
            buttonRequestQR.setEnabled(false);
            buttonPaymentStatusSBP.setEnabled(false);
            buttonReturnSBP.setEnabled(false);
            buttonReturnStatusSBP.setEnabled(false);
            buttonShowQR.setEnabled(false);
        });
    }

    /**
     * Resets settings to defaults and copies each value into its field, with the Integer settings
     * shown through toString.
     */
    private void setDefaultSettings() {
        settings.setDefault();
        editTextTerminalID.setText(settings.TerminalId);
        editTextAmount.setText(settings.Amount.toString());
        editTextCurCode.setText(settings.Currency.toString());
        editTextTimeout1.setText(settings.TimeOut1.toString());
        editTextTimeout2.setText(settings.TimeOut2.toString());
        editTextDelay.setText(settings.Interval.toString());
        editTextKeysType.setText(settings.KeyType.toString());
        editTextIPAddress.setText(settings.Address);
    }

    /**
     * Fields are assigned in order, so a parse failure keeps the values already assigned and
     * leaves the rest unchanged; with amount "abc", only TerminalId is updated and Address keeps
     * its old value.
     */
    private void saveSettings() {
        try {
            settings.TerminalId = editTextTerminalID.getText().toString();
            settings.Amount = Integer.valueOf(editTextAmount.getText().toString());
            settings.Currency = Integer.valueOf(editTextCurCode.getText().toString());
            settings.TimeOut1 = Integer.valueOf(editTextTimeout1.getText().toString());
            settings.TimeOut2 = Integer.valueOf(editTextTimeout2.getText().toString());
            settings.Interval = Integer.valueOf(editTextDelay.getText().toString());
            settings.KeyType = Integer.valueOf(editTextKeysType.getText().toString());
            settings.Address = editTextIPAddress.getText().toString();

        } catch (NumberFormatException e) {
            logger.e("error save settings. " + e.getMessage());
            ShowMessage("Ошибка сохранения настроек. " + e.getMessage());
        }
    }



    /**
     * Hides the settings panel and shows the test panel again.
     */
    private void closeSettings() {
        goneSettingsGroup();
        showMainGroup();
    }

    /**
     * Hides the test panel and shows the settings panel; the fields are not refilled from settings
     * here.
     */
    private void showSettings() {
        goneMainGroup();
        showSettingsGroup();
    }

    private void showSettingsGroup() {

        TextView TextSettingsHeader;
        LinearLayout LayoutSettings, LayoutSettingsButton;
        TextSettingsHeader = findViewById(R.id.textSettingsHeader);
        LayoutSettings = findViewById(R.id.layoutSettings);
        LayoutSettingsButton = findViewById(R.id.layoutSettingsButton);

        TextSettingsHeader.setVisibility(View.VISIBLE);
        LayoutSettings.setVisibility(View.VISIBLE);
        LayoutSettingsButton.setVisibility(View.VISIBLE);
    }

    private void goneSettingsGroup() {

        TextView TextSettingsHeader;
        LinearLayout LayoutSettings, LayoutSettingsButton;
        TextSettingsHeader = findViewById(R.id.textSettingsHeader);
        LayoutSettings = findViewById(R.id.layoutSettings);
        LayoutSettingsButton = findViewById(R.id.layoutSettingsButton);
        TextSettingsHeader.setVisibility(View.GONE);
        LayoutSettings.setVisibility(View.GONE);
        LayoutSettingsButton.setVisibility(View.GONE);
    }

    private void goneMainGroup() {
        LinearLayout LayoutTest, LayoutReport, LayoutService, LayoutButtons, LayoutTestNew;
        TextView TextTest, TextReport, TextService, TextTestNew;
        LayoutTest = findViewById(R.id.layoutTest);
        LayoutReport = findViewById(R.id.layoutReport);
        LayoutService = findViewById(R.id.layoutService);
        LayoutButtons = findViewById(R.id.layoutButtons);
        LayoutTestNew = findViewById(R.id.layoutTestNew);

        TextTest = findViewById(R.id.textTest);
        TextReport = findViewById(R.id.textReport);
        TextService = findViewById(R.id.textService);
        TextTestNew = findViewById(R.id.textTestNew);

        LayoutTest.setVisibility(View.GONE);
        LayoutReport.setVisibility(View.GONE);
        LayoutService.setVisibility(View.GONE);
        LayoutButtons.setVisibility(View.GONE);
        LayoutTestNew.setVisibility(View.GONE);

        TextTest.setVisibility(View.GONE);
        TextReport.setVisibility(View.GONE);
        TextService.setVisibility(View.GONE);
        TextTestNew.setVisibility(View.GONE);
    }

    private void showMainGroup() {
        LinearLayout LayoutTest, LayoutReport, LayoutService, LayoutButtons, LayoutTestNew;
        TextView TextTest, TextReport, TextService, TextTestNew;
        LayoutTest = findViewById(R.id.layoutTest);
        LayoutReport = findViewById(R.id.layoutReport);
        LayoutService = findViewById(R.id.layoutService);
        LayoutButtons = findViewById(R.id.layoutButtons);
        LayoutTestNew = findViewById(R.id.layoutTestNew);

        TextTest = findViewById(R.id.textTest);
        TextReport = findViewById(R.id.textReport);
        TextService = findViewById(R.id.textService);
        TextTestNew = findViewById(R.id.textTestNew);

        LayoutTest.setVisibility(View.VISIBLE);
        LayoutReport.setVisibility(View.VISIBLE);
        LayoutService.setVisibility(View.VISIBLE);
        LayoutButtons.setVisibility(View.VISIBLE);
        LayoutTestNew.setVisibility(View.VISIBLE);

        TextTest.setVisibility(View.VISIBLE);
        TextReport.setVisibility(View.VISIBLE);
        TextService.setVisibility(View.VISIBLE);
        TextTestNew.setVisibility(View.VISIBLE);
    }

    /**
     * Single-button message: the caption defaults to the platform's OK text.
     */
    private int downloadDialog(String message){
        return downloadDialog(message,null);
    }

    /**
     * Two-button question; the result is 0 for the first caption, 1 for the second and -1 if
     * dismissed otherwise.
     */
    private int downloadDialog(String message, String textOK, String textCancel) {
        return downloadDialog(message, new String[]{textOK, textCancel});
    }

    /**
     * Shows a dialog on the UI thread and blocks the calling thread until it is dismissed, then
     * returns the choice. Called on the UI thread, the await would block the very show it posts,
     * so only background threads may call it.
     */
    private int downloadDialog(String message, String[] captions) {
        dialogResult = -1;
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.string_downloadDialogTitle)); // заголовок
        ad.setMessage(message); // сообщение
        ad.setCancelable(true);

        // Only single-button messages are logged; questions are not.
        if (captions == null || captions.length == 1) {
            logger.i(message);
        }

        // A missing or blank first caption falls back to the platform OK text.
        ad.setPositiveButton(captions == null || Utils.isNullOrEmpty(captions[0]) ?
                getString(android.R.string.ok) : captions[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialogResult = 0;
            }
        });

        // The negative button exists only when a second caption is given; a blank one falls back
        // to the platform Cancel text.
        if (captions != null && captions.length > 1) {
            ad.setNegativeButton(Utils.isNullOrEmpty(captions[1]) ?
                    getString(android.R.string.cancel) : captions[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialogResult = 1;
                }
            });
        }

        // Button handlers run before the dialog is dismissed, so dialogResult is already set when
        // the latch opens.
        CountDownLatch dismissed = new CountDownLatch(1);
        ad.setOnDismissListener(dialog -> dismissed.countDown());
        runOnUiThread(ad::show);
        try {
            dismissed.await();
        } catch (InterruptedException ignored) {
        }

        return dialogResult;
    }


    /**
     * Connects to the update server over FTP, copies the version file into the current folder,
     * parses it and decides between downloading, offering to install an already downloaded file,
     * or reporting that no update is needed. The FTP connection stays open through updateDialog
     * and is closed in the finally block.
     */
    private void downloadVersionFile(){
        // The server name can come from a system property, with a fixed fallback.
        String server = System.getProperty("dccontrol.update.server", "updates.example");
        String user = "<FTP_USER>";
        String pass = "<FTP_PASSWORD>";
        FTPClient ftp = new FTPClient();
        try {
            // Every FTP command and reply is printed to standard output.
            ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
            ftp.connect(server);
            int reply = ftp.getReplyCode();
            // A non-positive reply to the connection ends the attempt through the catch block
            // below.
            if (!FTPReply.isPositiveCompletion(reply)) {
                throw new IOException("Exception in connecting to FTP Server");
            }
            ftp.login(user, pass);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Passive mode has the client open the data connections.
            ftp.enterLocalPassiveMode();

            // Download the version file from the server
            File versionFile = new File(Utils.getCurrentFolder(), FILE_VERSION);
            boolean retrieved;
            // The local stream is closed before the result is checked, so the file is complete
            // when it is parsed.
            try (FileOutputStream fos = new FileOutputStream(versionFile)) {
                retrieved = ftp.retrieveFile(FILE_VERSION, fos);
            }
            // A failed transfer or a missing local file ends the attempt with an error dialog.
            if (!retrieved || !versionFile.exists()) {
                throw new IOException("Exception in connecting to FTP Server");
            }

            VersionConfigModel vm;
            try (FileInputStream fis = new FileInputStream(versionFile)) {
                vm = VersionConfigModel.parse(fis);
            }
            if (vm != null && !Utils.isNullOrEmpty(vm.Path)
                    && Version.compareVersions(vm.Version, "0.0.0.0") > 0
                    && Version.compareVersions(BuildConfig.VERSION_NAME, vm.Version) < 0) {
                File updateFile = new File(Utils.getCurrentFolder()
                        + File.separator + vm.Version
                        + File.separator + new File(vm.Path).getName());
                // A file already present for that version is not fetched again; the user is only
                // asked whether to install it.
                if (!updateFile.exists()) {
                    updateDialog(ftp,vm.Path, updateFile, vm.Version);
                } else {
                    installMessage(updateFile);
                }
            } else {
                if (vm != null) {
                    downloadDialog("Обновление не требуется, версия на сервере " + vm.Version);
                } else {
                    downloadDialog("Ошибка файла версии");
                }
            }

        } catch (Exception e) {
            // An exception without a message is reported as a failed connection to the server;
            // otherwise its message is shown.
            if (e.getMessage() == null) {
                downloadDialog("Ошибка, не удалось подключиться к ftp://" + server + "/");
            }
            else {
                downloadDialog("Error. " + e.getMessage());
            }
        } finally {
            try {
                // Runs after every outcome, including after the dialogs and any install started
                // above.
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks whether to download the newer version; only the first answer (0) downloads it, while
     * the second answer or a dismissal does nothing.
     */
    private void updateDialog(FTPClient ftp, String path, File updateFile, String version)  throws Exception {
        String message = "Найдена версия новее. Скачать новую версию " + version + "?";
        switch (downloadDialog(message, new String[]{"Да", "Нет"})) {
            case 0:
                // Creates the per-version folder before the file is written into it.
                updateFile.getParentFile().mkdirs();
                boolean retrieved;
                try (FileOutputStream fos = new FileOutputStream(updateFile)) {
                    retrieved = ftp.retrieveFile(path, fos);
                }
                // A failed transfer deletes the partial file so that a later check does not take
                // it for a finished download.
                if (!retrieved) {
                    updateFile.delete();
                    throw new IOException("Exception in connecting to FTP Server");
                }
                installMessage(updateFile);
                break;
        }
    }

    /**
     * Asks whether to install the file and installs only on the first answer; a null file only
     * shows a message.
     */
    private void installMessage(File installFile)  throws Exception {
        if (installFile != null) {
            switch (downloadDialog("Файл " + installFile + " загружен, установить?", "Да", "Нет")) {
                case 0:
                    install(installFile);
                    break;
            }
        } else {
            downloadDialog("Не найдено файла для установки");
        }
    }

    /**
     * Opens a full-install session, streams the file into it and commits it with a PendingIntent
     * back to this activity as status receiver. Files outside the name rule are abandoned without
     * installing. IOException and RuntimeException abandon the session and are rethrown wrapped,
     * which downloadVersionFile shows in a dialog.
     */
    private void install(File installFile) throws Exception {
        PackageInstaller.Session session = null;
        try {
            // install
            PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(sessionParams);

            session = packageInstaller.openSession(sessionId);
            // Only files whose name starts with DCAndroidService and ends with .apk are written
            // into the session.
            if (
                    installFile.getName().startsWith("DCAndroidService")
                            && installFile.getName().endsWith(".apk")
            ) {
                logger.i("find file " + installFile.getName());
                logger.i("path to file  " + installFile.getPath());
                addApkToInstallSession(installFile.getPath(), session);
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(PACKAGE_INSTALLED_ACTION);
                // The status of the commit is delivered to this activity through the intent
                // carrying PACKAGE_INSTALLED_ACTION.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                IntentSender statusReceiver = pendingIntent.getIntentSender();
                logger.i("install");
                session.commit(statusReceiver);
            } else {
                // For any other file the session is abandoned without an error or a message.
                session.abandon();
            }
        } catch (IOException e) {
            logger.i("Couldn't install package " + e.getMessage());
            if (session != null) {
                session.abandon();
            }

            throw new Exception("Couldn't install package",e);
        } catch (RuntimeException e) {
            logger.i("Error installation " + e.getMessage());
            if (session != null) {
                session.abandon();
            }
            throw new Exception("Error installation " + e.getMessage(),e);
        }
    }

    /**
     * Copies the file into the session entry named package in 16 KiB chunks and logs the total
     * byte count; both streams are closed by try-with-resources.
     */
    private void addApkToInstallSession(String path, PackageInstaller.Session session) throws IOException {
        // A length of -1 tells PackageInstaller that the size is unknown in advance.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1);
             InputStream is = new FileInputStream(path);
        ) {
            byte[] buffer = new byte[16384];
            int n;
            int count = 0;
            // read returns -1 at the end of the file, which ends the loop; each chunk adds its
            // length to count, so a 40000-byte file is written as 16384, 16384 and 7232 bytes.
            while ((n = is.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
                count += n;
            }
            logger.i("session write " + count);
        }
    }


}
