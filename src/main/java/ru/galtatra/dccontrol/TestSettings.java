package ru.galtatra.dccontrol;

/**
 * Settings of a test run. Times are in milliseconds; Address is "host:port" of the DC service.
 * A new instance holds the defaults.
 */
public class TestSettings {
    public String TerminalId;
    public Integer Amount;
    public Integer Currency;
    public Integer TimeOut1;
    public Integer TimeOut2;
    public Integer Interval;
    public Integer KeyType;
    public String Address;

    public TestSettings() {
        setDefault();
    }

    public void setDefault() {
        TerminalId = "";
        Amount = 100;
        Currency = 643;
        TimeOut1 = 60000;
        TimeOut2 = 120000;
        Interval = 3000;
        KeyType = 1;
        Address = "127.0.0.1:8080";
    }
}
