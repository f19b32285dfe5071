package ru.galtatra.xml.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One {@code <field id="N" [hex="true"]>value</field>}. As in XMLCommon's parser, any hex
 * attribute marks the value as hex.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "hex")
    private String hex;

    @XmlValue
    private String value;

    public int getId() {
        return id;
    }

    public boolean isHex() {
        return hex != null;
    }

    public String getValue() {
        return value;
    }
}
