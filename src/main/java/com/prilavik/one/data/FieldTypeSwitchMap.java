/*
 * Maps FieldType constants to case numbers 1 to 14 through one array indexed by ordinal and filled
 * in a static initializer. Its numbering differs from both FieldType tables in EnumSwitchMaps: Int
 * is 1 here but 5 there, for example.
 */
package com.prilavik.one.data;

/**
 * Ordinal lookup table for switches over {@link FieldType}.
 */
public final class FieldTypeSwitchMap {
    /**
     * Sized from FieldType.values(), so every ordinal is a valid index, and any constant not
     * listed below reads 0.
     */
    public static final int[] $SwitchMap$com$prilavik$one$e$r = new int[FieldType.values().length];

    static {
        $SwitchMap$com$prilavik$one$e$r[FieldType.Int.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Double.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Long.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Decimal.ordinal()] = 4;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Boolean.ordinal()] = 5;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Text.ordinal()] = 6;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Password.ordinal()] = 7;
        $SwitchMap$com$prilavik$one$e$r[FieldType.DateTime.ordinal()] = 8;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Phone.ordinal()] = 9;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Email.ordinal()] = 10;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Custom.ordinal()] = 11;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Byte.ordinal()] = 12;
        // NOTHING has a number only in this table; both FieldType tables in EnumSwitchMaps leave
        // it at 0.
        $SwitchMap$com$prilavik$one$e$r[FieldType.NOTHING.ordinal()] = 13;
        $SwitchMap$com$prilavik$one$e$r[FieldType.BandAid.ordinal()] = 14;
    }
}
