package com.prilavik.one.data

/**
 * Data types supported by fields
 */
enum class FieldType {
    /**
     * 32 Bit signed integer
     */
    Int,

    /**
     * 64 BIt float
     */
    Double,

    /**
     * 64 Bit signed integer
     */
    Long,

    /**
     * Decimal numbers
     */
    Decimal,

    /**
     * Boolean value (true/false)
     */
    Boolean,

    /**
     * Text
     */
    Text,
    /**
     * Sent as JSON null when the field value is null, like Text.
     */
    Password,

    /**
     * DateTime
     */
    DateTime,

    /**
     * Phone number
     */
    Phone,

    /**
     * Email address
     */
    Email,
    /**
     * Sent as JSON null when the field value is null.
     */
    Custom,

    /**
     * Byte array
     */
    Byte,

    /**
     * Bandaid placeholder
     */
    BandAid,

    /**
     * Also sent as JSON null when a field value is null.
     */
    NOTHING;


    /**
     * Flags if this field is a list or an instance of the data type.
     * False means single value.
     */
    var list = false

    /**
     * Flags numeric data types.
     */
    var numeric = false
}
