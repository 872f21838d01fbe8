/*
 * Holds three int tables, indexed by enum ordinal, that turn a ParamDirection or FieldType
 * constant into a small case number starting at 1. Each array is sized from the enum's values()
 * length, and the static initializer writes only the listed constants, so any constant left out
 * keeps Java's default 0. Code can index a table with constant.ordinal() and branch on the
 * returned number. The two FieldType tables use different numbers, so a number is only meaningful
 * with the table it came from.
 */
package com.prilavik.one.data;

/**
 * Ordinal lookup tables for switches over {@link ParamDirection} and {@link FieldType}.
 */
public final class EnumSwitchMaps {
    /**
     * The inline initializer runs before the static block below, because static initializers run
     * in text order. Out maps to 1, Ref to 2 and Return to 3, and any other ParamDirection
     * constant maps to 0.
     */
    public static final int[] $SwitchMap$com$prilavik$one$e$o = new int[ParamDirection.values().length];
    public static final int[] $SwitchMap$com$prilavik$one$e$r;
    /**
     * Numbered the same as the first FieldType table for Text through Byte (1 to 11), but Custom
     * is 12 here and BandAid is never set. For example, BandAid reads 12 in the first table and 0
     * in this one.
     */
    public static final int[] $SwitchMap$com$prilavik$one$e$r$;

    static {
        $SwitchMap$com$prilavik$one$e$o[ParamDirection.Out.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$e$o[ParamDirection.Ref.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$e$o[ParamDirection.Return.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$e$r = new int[FieldType.values().length];
        $SwitchMap$com$prilavik$one$e$r[FieldType.Text.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Phone.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Email.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Password.ordinal()] = 4;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Int.ordinal()] = 5;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Boolean.ordinal()] = 6;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Long.ordinal()] = 7;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Decimal.ordinal()] = 8;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Double.ordinal()] = 9;
        $SwitchMap$com$prilavik$one$e$r[FieldType.DateTime.ordinal()] = 10;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Byte.ordinal()] = 11;
        $SwitchMap$com$prilavik$one$e$r[FieldType.BandAid.ordinal()] = 12;
        $SwitchMap$com$prilavik$one$e$r[FieldType.Custom.ordinal()] = 13;
        // BandAid is left out of this table, so its entry stays 0.
        $SwitchMap$com$prilavik$one$e$r$ = new int[FieldType.values().length];
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Text.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Phone.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Email.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Password.ordinal()] = 4;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Int.ordinal()] = 5;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Boolean.ordinal()] = 6;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Long.ordinal()] = 7;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Decimal.ordinal()] = 8;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Double.ordinal()] = 9;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.DateTime.ordinal()] = 10;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Byte.ordinal()] = 11;
        $SwitchMap$com$prilavik$one$e$r$[FieldType.Custom.ordinal()] = 12;
    }
}
