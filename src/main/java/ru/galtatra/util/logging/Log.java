/*
 * Wraps a java.util.logging Logger in a process-wide singleton. It writes each record through one
 * shared LogFormatter to the console and, when file output is on, to one file per calendar day in
 * the folder from Utils.getLogFolder. The first getInstance call fixes the logger name, file
 * output and scheduling, and later calls return the same object. Logger, handlers, folder, prefix
 * and lifetime are static, so every method works on that one set. At start, on each daily
 * scheduler run and on setLogPath, a fresh file handler is attached and files older than the
 * lifetime are deleted; v, d, i, w and e then emit records filtered by the level set through
 * setLogLevel.
 */
package ru.galtatra.util.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ru.galtatra.util.Utils;

public class Log {
    public static final String GLOBAL_NAME = "DualConnectorService";

    private static final String LOG_EXT = ".log";
    private static final String LOG_PREFIX = "Connector";
    public static final String LOG_ZIP = "dc.log.zip"; //Arch FileName
    /**
     * One formatter instance serves both the console and file handlers, so the flags set in the
     * constructor and restart apply to both outputs.
     */
    private static final LogFormatter formatter = new LogFormatter();

    private static Logger logger;
    private static Log log;

    private static FileHandler fileHandler = null;
    private static ConsoleHandler consoleHandler = null;

    /**
     * Single thread that runs the daily rollover; restart replaces it once close has shut it down.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> schedulerHandle = null;

    private static String logPrefix;
    private static String logPath;
    /**
     * Age limit in days for log files, read by deleteOldLogFiles; 30 unless setLogClearTime
     * changes it.
     */
    private static Integer logLifetime = 30;
    private static boolean errorFullFormat = false;

    /**
     * Any name other than GLOBAL_NAME becomes the file prefix and turns off thread names in
     * formatted lines. If building a handler throws, both handlers are detached and closed and the
     * instance is still made, leaving a logger with no handlers of its own.
     */
    private Log(boolean toFile, String globalName, boolean scheduler, boolean fullFormat) {
        if (GLOBAL_NAME.equals(globalName)) {
            logPrefix = LOG_PREFIX;
        } else {
            logPrefix = globalName;
            formatter.setThreadInfoFormat(false);
        }
        logger = Logger.getLogger(globalName);
        try {
            logPath = Utils.getLogFolder();
            File logFolder = new File(logPath);
            if (!logFolder.exists()) {
                // If the folder cannot be made, logPath becomes empty and addLogFolder opens the
                // file by bare name, relative to the working directory.
                if (!logFolder.mkdirs())
                    logPath = "";
            }

            logger.setUseParentHandlers(false); //Do not forward records to parent handlers
            formatter.setFullFormat(fullFormat);
            formatter.setFileFormat(toFile);
            consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(formatter);
            logger.addHandler(consoleHandler);

            if (toFile) {
                //add log file handler
                addLogFolder();
                deleteOldLogFiles();
                // Rollover is set up only when scheduler is true, which the getInstance overloads
                // without a name pass.
                if (scheduler)
                    createScheduler();
            }
        } catch (SecurityException | IOException e) {
            if (consoleHandler != null) {
                logger.removeHandler(consoleHandler);
                consoleHandler.close();
            }
            if (fileHandler != null) {
                logger.removeHandler(fileHandler);
                fileHandler.close();
            }
            e.printStackTrace();
        }
    }

    /**
     * Matches by prefix and by .log anywhere in the name, so a FileHandler lock file ending in
     * .log.lck also matches.
     */
    private static boolean isLogFile(File file) {
        return file.getName().startsWith(logPrefix) && file.getName().contains(LOG_EXT);
    }
    /**
     * Returns bare file names, not paths, of the log files directly in logPath, and an empty list
     * when the folder cannot be listed.
     */
    public static List<String> getLogFileNames() {
        final File folder = new File(logPath);
        List<String> logFileNames = new ArrayList<>();
        File[] filesInFolder = folder.listFiles();
        if (filesInFolder == null)
            return logFileNames;
        for (final File fileEntry : filesInFolder) {
            if (fileEntry.isFile()) {
                if (isLogFile(fileEntry)) {
                    logFileNames.add(fileEntry.getName());
                }
            }
        }
        return logFileNames;
    }

    /**
     * The overloads differ only in what they pass on the first call: those without a name use
     * GLOBAL_NAME with the daily scheduler, those with a name skip it. Once log exists, the
     * arguments are ignored.
     */
    public synchronized static Log getInstance() {
        if (log == null)
            log = new Log(true, GLOBAL_NAME, true, errorFullFormat);
        return log;
    }
    public synchronized static Log getInstance( boolean toFile) {
        if (log == null)
            log = new Log(toFile, GLOBAL_NAME, true, errorFullFormat);
        return log;
    }
    public synchronized static Log getInstance(String globalName) {
        if (log == null)
            log = new Log(true, globalName, false, errorFullFormat);
        return log;
    }
    public synchronized static Log getInstance( boolean toFile, String globalName) {
        if (log == null)
            log = new Log(toFile, globalName, false, errorFullFormat);
        return log;
    }
    /**
     * Requires an earlier getInstance call, since log is dereferenced; always restarts with the
     * default name, file output and scheduler, whatever the first call used.
     */
    public synchronized static void restart() {
        log.restart(true, GLOBAL_NAME, true, errorFullFormat);
    }
    /**
     * Repeats the constructor's setup on the live instance, first making a new executor if close
     * shut the old one down.
     */
    private void restart(boolean toFile, String globalName, boolean schedulerNeed, boolean fullFormat) {
        if (GLOBAL_NAME.equals(globalName)) {
            logPrefix = LOG_PREFIX;
        } else {
            logPrefix = globalName;
            formatter.setThreadInfoFormat(false);
        }
        logger = Logger.getLogger(globalName);
        if (scheduler.isShutdown())
            scheduler = Executors.newScheduledThreadPool(1);
        try {
            logPath = Utils.getLogFolder();
            File logFolder = new File(logPath);
            if (!logFolder.exists()) {
                if (!logFolder.mkdirs())
                    logPath = "";
            }

            logger.setUseParentHandlers(false); //Do not forward records to parent handlers
            formatter.setFullFormat(fullFormat);
            formatter.setFileFormat(toFile);
            consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(formatter);
            logger.addHandler(consoleHandler);

            if (toFile) {
                //add log file handler
                addLogFolder();
                deleteOldLogFiles();
                if (schedulerNeed)
                    createScheduler();
            }
        } catch (SecurityException | IOException e) {
            if (consoleHandler != null) {
                logger.removeHandler(consoleHandler);
                consoleHandler.close();
            }
            if (fileHandler != null) {
                logger.removeHandler(fileHandler);
                fileHandler.close();
            }
            e.printStackTrace();
        }
    }

    /**
     * Affects only later calls of deleteOldLogFiles; the value is static, so it holds for the one
     * shared instance.
     */
    public void setLogClearTime(Integer logClearTime) {
        logLifetime = logClearTime;
    }
    /**
     * True for a log file last modified before date; on a SecurityException the trace is printed
     * and the file is kept.
     */
    private boolean checkFileToDelete(File file, Date date) {
        boolean result = false;
        if (isLogFile(file)) {
            try {
                if (file.lastModified() < date.getTime()) {
                    result = true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The cutoff is now minus logLifetime days: with 30, a file last modified 30 days and one
     * minute ago is deleted and one modified 29 days ago is kept. Only plain files directly in
     * logPath are checked, and a failed delete is ignored.
     */
    private void deleteOldLogFiles() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -logLifetime);
        final Date date = calendar.getTime();
        File folder = new File(logPath);
        File[] filesInFolder = folder.listFiles();
        if (filesInFolder != null) {
            for (final File fileEntry : filesInFolder) {
                if (fileEntry.isFile()) {
                    if(checkFileToDelete(fileEntry, date))
                        fileEntry.delete();
                }
            }
        }
    }

    /**
     * Rolls over once a day at 00:00:30. Example: at 14:05:10 the calendar becomes today 00:00:30,
     * then tomorrow 00:00:30, so the first run is about 9 h 55 min 20 s away and later runs follow
     * every 24 h. Milliseconds are not cleared, so the run lands within that second.
     */
    private void createScheduler() {
        final Runnable logScheduler = new Runnable() {
            @Override
            public void run() {
                // Logged before the handler swap, so when verbose logging is on this line goes to
                // the previous day's file.
                v("Changing log filename");
                changeLogFolder();
                deleteOldLogFiles();
            }
        };
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0); // midnight
        calendar.clear(Calendar.MINUTE); // clear minute
        calendar.clear(Calendar.SECOND); // clear second
        calendar.set(Calendar.SECOND, 30);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long initialDelay = calendar.getTimeInMillis() - now;
        schedulerHandle = scheduler.scheduleAtFixedRate(logScheduler, initialDelay, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
    }

    /**
     * Mapped to java.util.logging levels by isLoggable and setLogLevel: OFF to OFF, ADVANCED to
     * INFO, DEBUG to FINE, VERBOSE to ALL, and SYSTEM to SEVERE through the default branch.
     */
    public enum LogLevel {
        OFF, SYSTEM, ADVANCED, DEBUG, VERBOSE
    }

    /**
     * Detaches and closes both handlers; the executor is shut down only when a rollover was
     * scheduled, and restart can bring logging back afterwards.
     */
    synchronized public void close() {
        if (consoleHandler != null) {
            logger.removeHandler(consoleHandler);
            consoleHandler.close();
        }

        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
        }

        if (schedulerHandle != null){
            schedulerHandle.cancel(true);
            scheduler.shutdown();
        }
    }

    /**
     * Uses the same level mapping as setLogLevel; null gives false.
     */
    public boolean isLoggable(LogLevel logLevel) {

        boolean isLoggable = false;
        if (logLevel != null) {
            Level level;
            switch (logLevel) {
                case OFF:
                    level = Level.OFF;
                    break;
                case ADVANCED:
                    level = Level.INFO; //INFO
                    break;
                case DEBUG:
                    level = Level.FINE; //FINE
                    break;
                case VERBOSE:
                    level = Level.ALL;
                    break;
                default:
                    level = Level.SEVERE;
                    break;
            }
            isLoggable = logger.isLoggable(level);
        }
        return isLoggable;
    }

    /**
     * Logger.isLoggable(Level.ALL) holds only when the logger's level is ALL, so these records
     * appear only after setLogLevel(VERBOSE).
     */
    public void v(String msg) {
        if (logger.isLoggable(Level.ALL))
            logger.log(Level.ALL, msg);
    }

    /**
     * The level check comes first, so Utils.byteToHexString runs on the buffer only when FINE
     * records are wanted.
     */
    public void d(String msg, byte[] buffer) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, msg + " " + Utils.byteToHexString(buffer));
    }

    public void d(String msg, byte[] buffer, int size) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, msg + " " + Utils.byteToHexString(buffer,size));
    }

    public void d(String msg) {
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, msg);
    }

    public void i(String msg) {
        if (logger.isLoggable(Level.INFO)) {
            final LogRecord  record = new LogRecord(Level.INFO, msg);
            logger.log(record);
        }
    }

    public void w(String msg) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, msg);
        }
    }

    public void e(String msg) {
        if (logger.isLoggable(Level.SEVERE)) {
            final LogRecord  record = new LogRecord(Level.SEVERE, msg);
            logger.log(record);
        }
    }

    /**
     * The trailing space keeps the message apart from the throwable's text, which LogFormatter
     * appends right after it in the short format.
     */
    public void e(String msg, Throwable thrown) {
        if (logger.isLoggable(Level.SEVERE)) {
            final LogRecord  record = new LogRecord(Level.SEVERE, msg + " ");
            record.setThrown(thrown);
            logger.log(record);
        }
    }

    /**
     * The confirmation is logged at INFO, so it appears only when the new level is ADVANCED or
     * finer: setting DEBUG prints "Log level is DEBUG", setting SYSTEM prints nothing. Null leaves
     * the level unchanged.
     */
    public void setLogLevel(LogLevel logLevel) {
        if (logLevel != null) {
            Level newLevel;
            switch (logLevel) {
                case OFF:
                    newLevel = Level.OFF;
                    break;
                case ADVANCED:
                    newLevel = Level.INFO; //INFO
                    break;
                case DEBUG:
                    newLevel = Level.FINE; //FINE
                    break;
                case VERBOSE:
                    newLevel = Level.ALL;
                    break;
                default:
                    newLevel = Level.SEVERE;
                    break;
            }
            try {
                logger.setLevel(newLevel);
                log.i("Log level is " + logLevel);
            } catch (SecurityException e) {
                e(e.getMessage(), e);
            }
        }
    }

    /**
     * Gives the prefix, the current date as yyyyMMdd and .log, so each calendar day maps to its
     * own name and a handler opened after midnight starts a new file.
     */
    private String getFileLogName() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return logPrefix + dateFormat.format(new Date()) + LOG_EXT;
    }
    /**
     * A null or empty path means the default folder, and the call returns at once when logPath
     * already equals it as a string. Paths are compared in canonical form, so two spellings of one
     * folder do nothing. If the folder neither exists nor can be made, logPath and the handler
     * stay as they were.
     */
    public void setLogPath(String path) {
        String tempFolder;
        if (path != null && !path.isEmpty()) {
            tempFolder = path;
        } else {
            if (logPath !=null && !logPath.isEmpty()) {
                if (logPath.equals(Utils.getLogFolder())) {
                    v("Log Path already sets");
                    return;
                }
            }
            tempFolder = Utils.getLogFolder();
        }

        try {
            File dir = new File(tempFolder).getCanonicalFile();
            File oldFolder = new File(logPath).getCanonicalFile();

            if (oldFolder.equals(dir)) {
                v("The paths to new and old logs equals");
                return;
            }

            System.out.println(tempFolder);
            if (dir.exists() || dir.mkdirs()) {
                logPath = tempFolder;
                // Old files are removed from the new folder before the handler opens there.
                deleteOldLogFiles();
                changeLogFolder();
            }
        } catch (IOException e) {
            e(e.getMessage(), e);
        }
    }

    /**
     * The old handler is closed only after the new one opens, so when the new one fails, the old
     * one is attached again and logging goes on in the old file. While it is detached, the errors
     * logged in the catch blocks reach only the console handler. Logger.removeHandler ignores null,
     * so the first call is fine.
     */
    synchronized private void changeLogFolder() {
        final FileHandler oldHandler = fileHandler;
        try {
            logger.removeHandler(oldHandler);
            addLogFolder();
            if (oldHandler != null)
                oldHandler.close();

        } catch (AccessDeniedException e) {
            e.printStackTrace();
            e("Возможно нет доступа к папке '" + logPath + "'. " +
                    "Ошибка доступа к файлу " + e.getMessage());
            if (oldHandler != null)
                logger.addHandler(oldHandler);
        } catch (IOException e) {
            e.printStackTrace();
            e("Ошибка чтения/записи файла " + e.getMessage());
            if (oldHandler != null)
                logger.addHandler(oldHandler);
        }
    }

    /**
     * Limit 0 means no size limit, count 1 means one file, and append true lets a reopen on the
     * same day continue the same file. The static fileHandler is overwritten, so a caller must
     * first detach the previous handler, as changeLogFolder does.
     */
    synchronized private void addLogFolder() throws IOException {
        if (logPath.isEmpty()) {
            fileHandler = new FileHandler(getFileLogName(), 0, 1, true);
        } else {
            fileHandler = new FileHandler(logPath + File.separator + getFileLogName(), 0, 1, true);
        }
        fileHandler.setFormatter(formatter);
        logger.addHandler(fileHandler);
    }
}
