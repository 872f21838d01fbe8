/*
 * Holds one named, typed value of a ViewModel. The constructor maps a declared type name onto a
 * FieldType, a starting value and a nullable flag, and the object then carries its value through
 * getValue and setValue. toString renders the field as a single JSON key/value pair. equals and
 * hashCode compare name, type name, data type, nullability and value, but not the source model.
 * wrap returns a view that reads and writes through to this same field but reports Boolean values
 * inverted. BandAidField builds fields of the "bandaid" type and logs an error unless told not to.
 */
package com.prilavik.one.data;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.prilavik.one.utils.AppLog;

/**
 * OneApp class to hold all of the field specific data.
 *
 */
public class AppDataField implements Cloneable {

    private String name;

    /**
     * Null when the constructor receives a null type, and dataType is then null too.
     */
    private String typeName;
    private Object value;

    private FieldType dataType;

    private boolean nullable;

    private ViewModel source;

    /**
     * Called implicitly by DelegatingAppDataField; that subclass's own fields stay at their
     * defaults because its accessors read from the wrapped field instead.
     */
    private AppDataField(){}

    /**
     * Instantiate a new OneApp data field.
     * @param name Name of the field
     * @param type Type of the field, used to get a better presentation of the field.
     * @param isNullable Value that signals whether the field is allowed to be null.
     * @param source The source view model.
     */
    AppDataField(String name, String type, boolean isNullable, ViewModel source) {
        this.name = name;

        if (type != null)
            parseType(type);

        // Byte fields are never nullable, whatever isNullable says.
        nullable = dataType != FieldType.Byte && isNullable;
        this.source = source;
    }

    /**
     * Name of the field, used for data binding.
     */
    public String getName() {
        return name;
    }

    /**
     * Type name the field was declared with.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Used to enhance the presentation layer together with the UI controls
     * @return the field type parsed from the type name
     */
    public FieldType getDataType() {
        return dataType;
    }

    /**
     * Whether the field accepts null values.
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * Current value of the field.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private void parseType(String type) {
        typeName = type;

        // Lower-cased with Locale.ROOT and with "?" removed, so "Int32?" and "int32" both map to
        // Int, while typeName keeps the spelling as given.
        switch (type.toLowerCase(Locale.ROOT).replace("?", "")) {
            case "int16":
            case "int32":
            case "uint16":
            case "uint32":
                dataType = FieldType.Int;
                // The flag is set on the object held in FieldType.Int, so every field using that
                // same object sees it.
                dataType.setNumeric(true);
                // For Int, Long and Decimal the starting value is the Integer 0; for Double it is
                // 0.0.
                value = 0;
                break;
            case "int64":
            case "uint64":
                dataType = FieldType.Long;
                dataType.setNumeric(true);
                value = 0;
                break;
            case "decimal":
                dataType = FieldType.Decimal;
                dataType.setNumeric(true);
                value = 0;
                break;
            case "double":
            case "single":
                dataType = FieldType.Double;
                dataType.setNumeric(true);
                value = 0.0;
                break;
            case "sbyte":
            case "byte":
                dataType = FieldType.Byte;
                // Byte, Text, DateTime, BandAid and Custom leave value null.
                break;
            case "boolean":
                dataType = FieldType.Boolean;
                value = false;
                break;
            case "char":
            case "string":
            case "guid":
                dataType = FieldType.Text;
                break;
            case "datetime":
            case "datetimeoffset":
                dataType = FieldType.DateTime;
                break;
            case "bandaid":
                dataType = FieldType.BandAid;
                break;
            // Any name not listed above, such as a class name, becomes Custom.
            default:
                dataType = FieldType.Custom;
                break;
        }
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();

        try{
            // JSONObject.NULL keeps the key when the value is null; the outer braces are then cut
            // off, so name "age" with value 5 gives "age":5.
            result.put(name, value == null ? JSONObject.NULL : value);
            String res = result.toString();
            return res.substring(1, res.length() - 1);
        } catch (JSONException e) {
            AppLog.warn(String.format("Error while trying to create a String for AppDataField \"%s\".", name), e);
            return super.toString();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same value and source objects.
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppDataField that = (AppDataField) o;

        if (nullable != that.nullable) return false;
        if (dataType != that.dataType) return false;
        // Field names are compared with equals, so two fields with the same name, type and value
        // are equal even if they come from different source models.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (typeName != null ? !typeName.equals(that.typeName) : that.typeName != null) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal fields always produce equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (nullable ? 1 : 0);
        result = 31 * result + (typeName != null ? typeName.hashCode() : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    public AppDataField wrap() {
        // The wrapper keeps a reference to this field rather than a copy, so setValue through
        // either one is seen by both.
        return new DelegatingAppDataField(this);
    }

    /**
     * Wraps another AppDataField and delegates to it, reporting boolean values negated.
     *
     */
    private static class DelegatingAppDataField extends AppDataField {
        private AppDataField inner;

        DelegatingAppDataField(AppDataField original) {
            inner = original;
        }

        @Override
        public String getName() {
            return inner.getName();
        }

        @Override
        public String getTypeName() {
            return inner.getTypeName();
        }

        @Override
        public FieldType getDataType() {
            return inner.getDataType();
        }

        @Override
        public boolean isNullable() {
            return inner.isNullable();
        }

        @Override
        public Object getValue() {
            Object val = inner.getValue();
            if (inner.getDataType() == FieldType.Boolean) {
                // Inverts Boolean-typed values: true gives false and false gives true, while null
                // or any non-Boolean value is reported as true.
                return !(val instanceof Boolean) || !(Boolean) val;
            } else {
                return inner.getValue();
            }
        }

        @Override
        public void setValue(Object value) {
            inner.setValue(value);
        }

        @Override
        public String toString() {
            return inner.toString();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            DelegatingAppDataField cloned = (DelegatingAppDataField) super.clone();
            // The cloned wrapper gets its own copy of the wrapped field, so it no longer shares a
            // value with the original.
            cloned.inner = (AppDataField) inner.clone();
            return cloned;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DelegatingAppDataField that = (DelegatingAppDataField) o;

            // A wrapper never equals a plain AppDataField, because the class check above fails.
            return inner != null ? inner.equals(that.inner) : that.inner == null;
        }

        @Override
        public int hashCode() {
            return inner != null ? inner.hashCode() : 0;
        }
    }

    /**
     * Stand-in field of the "bandaid" type.
     *
     */
    static class BandAidField extends AppDataField {
        private BandAidField(String name, ViewModel source) {
            // Declared non-nullable, and the "bandaid" type name maps to FieldType.BandAid with a
            // null value.
            super(name, "bandaid", false, source);
        }

        public static AppDataField createBandAid(String fieldName, ViewModel source) {
            return createBandAid(fieldName, source, false);
        }

        public static AppDataField createBandAid(String fieldName, ViewModel source, boolean suppressWarning) {
            AppDataField result = new BandAidField(fieldName, source);

            // Logs an error unless suppressWarning is true; the one-argument overload always logs.
            if (!suppressWarning)
                AppLog.error("Created a band-aid for field '" + fieldName + "'.");

            return result;
        }
    }
}
