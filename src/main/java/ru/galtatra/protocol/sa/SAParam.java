/*
 * Holds one message's fields as raw bytes keyed by a numeric field id, so text and binary values
 * share a single map. Strings are encoded and decoded with Utils.defaultCharset(), so a value
 * stored with putString reads back unchanged through getString. Parsers turn numeric ids into
 * constants through ID.valueOf(int).
 */
package ru.galtatra.protocol.sa;

import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * The field set of one request or answer: values by field id, kept as bytes in
 * Utils.defaultCharset().
 */
public class SAParam {
    /**
     * Field ids. Parsers index values() by position, so each constant stands at its own id.
     */
    public enum ID {
        /**
         * Each constant's value equals its ordinal, which is what lets valueOf(int) index
         * values(); inserting a constant out of order would shift every id after it.
         */
        SAF_AMOUNT(0), SAF_1(1), SAF_2(2), SAF_3(3), SAF_CURRENCY(4), SAF_5(5),
        SAF_6(6), SAF_7(7), SAF_8(8), SAF_9(9), SAF_10(10), SAF_11(11),
        SAF_12(12), SAF_13(13), SAF_RRN(14), SAF_RESPONSE_CODE(15), SAF_16(16), SAF_17(17),
        SAF_18(18), SAF_TRX_STATUS(19), SAF_20(20), SAF_21(21), SAF_22(22), SAF_23(23),
        SAF_24(24), SAF_OPERATION(25), SAF_26(26), SAF_TERMINAL_ID(27), SAF_28(28), SAF_29(29),
        SAF_30(30), SAF_31(31), SAF_32(32), SAF_33(33), SAF_34(34), SAF_35(35),
        SAF_36(36), SAF_37(37), SAF_38(38), SAF_39(39), SAF_40(40), SAF_41(41),
        SAF_42(42), SAF_43(43), SAF_44(44), SAF_45(45), SAF_46(46), SAF_47(47),
        SAF_48(48), SAF_49(49), SAF_50(50), SAF_51(51), SAF_52(52), SAF_53(53),
        SAF_54(54), SAF_55(55), SAF_56(56), SAF_57(57), SAF_58(58), SAF_59(59),
        SAF_60(60), SAF_61(61), SAF_62(62), SAF_63(63), SAF_64(64), SAF_65(65),
        SAF_66(66), SAF_67(67), SAF_68(68), SAF_69(69), SAF_70(70), SAF_71(71),
        SAF_72(72), SAF_73(73), SAF_74(74), SAF_75(75), SAF_76(76), SAF_77(77),
        SAF_78(78), SAF_79(79), SAF_80(80), SAF_81(81), SAF_82(82), SAF_83(83),
        SAF_84(84), SAF_85(85), SAF_86(86), SAF_87(87), SAF_88(88), SAF_89(89),
        SAF_RECEIPT(90);

        private final int value;

        ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ID valueOf(int value) {
            // An id outside 0 to 90 throws ArrayIndexOutOfBoundsException. This overloads, and
            // does not replace, the enum's built-in valueOf(String).
            return values()[value];
        }
    }

    /**
     * Because this is an EnumMap, iteration follows ascending id order whatever order fields were
     * put in.
     */
    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    public void putString(ID id, String value) {
        // Putting the same id again replaces the earlier value.
        fields.put(id, value.getBytes(Utils.defaultCharset()));
    }

    public void putBytes(ID id, byte[] value) {
        // Stores the caller's array itself, so later changes to that array show through getBytes.
        fields.put(id, value);
    }

    /**
     * @return the value, or null when the field is missing
     */
    public String getString(ID id) {
        byte[] value = fields.get(id);
        return value == null ? null : new String(value, Utils.defaultCharset());
    }

    public byte[] getBytes(ID id) {
        return fields.get(id);
    }

    public Integer getInteger(ID id) {
        // A missing field gives a null string, and trim then throws NullPointerException; a
        // non-numeric value throws NumberFormatException. Surrounding spaces are allowed: " 643 "
        // gives 643.
        return Integer.valueOf(getString(id).trim());
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean isEmpty(ID id) {
        byte[] value = fields.get(id);
        // A field stored with an empty string also counts as empty here.
        return value == null || value.length == 0;
    }

    public void clear() {
        fields.clear();
    }
}
