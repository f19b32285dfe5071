/*
 * JAXB model of the service's response element, holding its repeated field entries or an error
 * code, read directly through field access.
 */
package ru.galtatra.xml.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The service's answer: its fields, or an error code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "response")
public class ResponseModel {

    @XmlElement(name = "field")
    private List<Field> fields;

    /**
     * Filled from an errorcode child element.
     */
    @XmlElement(name = "errorcode")
    private String errorCode;

    public List<Field> getFields() {
        return fields;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
