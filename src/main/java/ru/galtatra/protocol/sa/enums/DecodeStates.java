package ru.galtatra.protocol.sa.enums;

/**
 * States of an exchange with the terminal; Response maps them to and from error codes.
 */
public enum DecodeStates {
    OK,
    EXCHANGE_TIMEOUT,
    ERROR,
    FIELD_ERROR,
    DEVICE_ERROR,
    CANCEL,
    DEVICE_BUSY,
    EXCHANGE_END_WITH_TERMINAL,
    ACK_ERROR,
    TIMEOUT,
    CRC_ERROR,
    NAK_ERROR,
    DATA_LEN_ERROR,
    PACKET_ERROR,
    ERR_EOT
}
