/*
 * Binds an XML document with root element request to a plain Java object through JAXB, holding a
 * repeated list of field entries and several single text settings.
 */
package ru.galtatra.xml.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the private fields directly, so the accessors play no part in the
 * XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "request")
public class RequestModel {

    /**
     * Each field element sits directly under request with no wrapper, kept in document order; the
     * list may be null.
     */
    @XmlElement(name = "field")
    private List<Field> fields;

    @XmlElement(name = "ncom")
    private String ncom;

    /**
     * Values such as baudrate and timeout stay raw text, so parsing and validation fall to the
     * caller.
     */
    @XmlElement(name = "baudrate")
    private String baudrate;

    @XmlElement(name = "ipaddr")
    private String ipaddr;

    @XmlElement(name = "timeout")
    private String timeout;

    @XmlElement(name = "sessionID")
    private String sessionID;

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public String getNcom() {
        return ncom;
    }

    public void setNcom(String ncom) {
        this.ncom = ncom;
    }

    public String getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(String baudrate) {
        this.baudrate = baudrate;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
}
