/*
 * A named set of typed fields and action bindings, built from JSON definitions by the nested
 * factory, which caches one factory per id. Field lookups take dotted paths that go down through
 * Custom-typed fields into child models, or jump to the root model held by the AppDefinition.
 * Label text with {name} placeholders is filled from those fields. The model can be written out as
 * JSON, and a dirty flag lets a newly built instance take over the values of an older one.
 * Metadata values live in a separate map that is reached only through the root model.
 */
package com.prilavik.one.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.prilavik.one.utils.AppLog;
import com.prilavik.one.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewModel implements Cloneable {

    /**
     * The lazy group stops at the first closing brace, so "{a} and {b}" yields "a" and "b" rather
     * than "a} and {b".
     */
    private static final Pattern bindingPattern = Pattern.compile("\\{(.*?)\\}");
    /**
     * Matched against the whole lower-cased binding name, with or without surrounding braces; a
     * match makes the binding resolve to empty text.
     */
    private static final Pattern tokenPattern = Pattern.compile("\\{?\\$sitxtoken\\}?");
    /**
     * Removes every brace, plus everything from a "|" to the end when at least one character
     * follows it. For example, "{price|0.00}" becomes "price".
     */
    private static final Pattern cleanupPattern = Pattern.compile("[}{]|\\|.+$");
    protected String name;
    protected AppDefinition app;
    /**
     * Keyed by action name in insertion order; filled only by the factory's addActions.
     */
    private Map<String, Binding> actions;
    /**
     * The LinkedHashMap keeps definition order, and toJson writes fields in that order, with
     * fields created on demand coming last.
     */
    private Map<String, AppDataField> fields;
    private boolean dirty;
    /**
     * Read through "$meta." paths only on the root model; clone copies the map but shares the
     * field objects inside it.
     */
    private Map<String, AppDataField> metaValues = new HashMap<>();

    /**
     * Starts with empty maps that the factory fills right after construction, so a bare instance
     * has no fields or actions.
     */
    protected ViewModel(String name, AppDefinition app) {
        this.name = name;
        this.app = app;
        this.fields = new LinkedHashMap<>();
        this.actions = new LinkedHashMap<>();
    }

    /**
     * @return the engine version of the {@link AppDefinition}
     */
    public int getVersion() {
        // Throws NullPointerException when app is null, as it is on a clone until setApp is
        // called.
        return app.getEngineVersion();
    }

    /**
     * Returns the texts contained within {}.
     * <p>
     * Eg: "{bingthis} and {bingthat}"
     * <p>
     * Will return bingthis and bingthat
     *
     * @return "bingthis", "bingthat"
     */
    private static ArrayList<String> extractBindings(String text) {
        // Keeps order of appearance and duplicates; with nested braces, "{a{b}}" yields "a{b". If
        // matching throws, the error is logged and the bindings found so far are returned.
        ArrayList<String> results = new ArrayList<>();
        if (text == null || text.isEmpty())
            return results;
        try {
            Matcher matcher = bindingPattern.matcher(text);
            while (matcher.find()) {
                results.add(matcher.group(1));
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
        }
        return results;
    }

    /**
     * Copies the field values of an old, dirty ViewModel into this one.
     */
    public void updateFrom(ViewModel oldModel) {
        // Copying happens only when the old model is dirty. Only fields that exist in this model
        // are looked at, so fields that exist only in the old one are dropped, and meta values and
        // actions are not copied.
        if (oldModel == null || !oldModel.isDirty())
            return;

        try {
            for (AppDataField field : this.fields.values()) {
                // Uses the non-creating lookup, so asking the old model never adds fields to it.
                AppDataField oldField = oldModel.getField(field.getName());
                if (oldField == null)
                    continue;
                field.setValue(oldField.getValue());
            }
            // Marks this model dirty so its values can be carried over again to a later model. An
            // exception partway through leaves the fields before it already copied.
            this.setDirty(true);
        } catch (Exception e) {
            AppLog.error("Error while trying to updated ViewModel from old cards", e);
        }
    }

    /**
     * Whether this model's state should be carried over by {@link #updateFrom(ViewModel)}.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    /**
     * Looks up a field without creating it.
     */
    public AppDataField getField(String fieldName) {
        // Returns null instead of creating the field when it doesn't exist.
        return this.getField(fieldName, false);
    }

    /**
     * Looks up a field.
     *
     * @param fieldName The field name. Use dots to traverse child view models; "$root." starts at the root model
     *                  and "$meta." reads a meta value of the root model.
     * @param create    create missing fields and child models
     * @return The AppDataField
     */
    public AppDataField getField(String fieldName, boolean create) {
        return resolveField(fieldName, create, false);
    }

    /**
     * resolve the field.
     *
     * @param fieldName the fieldname; a leading "!" also requests a wrapped field
     * @param create    create missing fields and child models
     * @param wrap      return the wrapped field
     * @return Viewmodel field...
     */
    protected AppDataField resolveField(String fieldName, boolean create, boolean wrap) {
        AppDataField result = null;
        // Null or empty names, as judged by StringUtils.isNotEmpty, are logged and give null.
        if (!StringUtils.isNotEmpty(fieldName)) {
            AppLog.error("Tried to get a view model field without specifying a field name.");
            return null;
        }

        try {
            // clean up the string
            fieldName = cleanupPattern.matcher(fieldName).replaceAll("");
            if (!wrap && fieldName.startsWith("!")) {
                fieldName = fieldName.substring(1);
                wrap = true;
            }

            // a dotted name continues in a child or root model
            String[] parts = fieldName.split("\\.", 2);
            if (parts.length > 1) {
                switch (parts[0]) {
                    case "$meta":
                        // Meta lookups never create or wrap a field, and the key is taken
                        // literally, so "$meta.x.y" looks up the key "x.y".
                        return getRootModel().metaValues.get(parts[1]);

                    case "$root":
                        // Restarts the lookup at the root model, passing on the same create and
                        // wrap flags.
                        return getRootModel().resolveField(parts[1], create, wrap);

                    default:
                        result = resolveField(parts[0], create, wrap);
                        if (result == null) {
                            AppLog.error(String.format("Couldn't find field \"%s\" in Viewmodel %s", fieldName, this.name));
                            return null;
                        }
                        // Only Custom fields hold a child ViewModel. When create is true, an empty
                        // one gets a new child built from the field's type name, and that child is
                        // stored as the field's value.
                        if (result.getDataType() == FieldType.Custom) {
                            Object data = result.getValue();
                            if (data == null) {
                                if (create) {
                                    data = createChild(result.getTypeName());
                                    result.setValue(data);
                                } else {
                                    AppLog.error(String.format("Tried to retrieve a value from an empty view model! Model name: %s; Field name: %s", this.name, parts[0]));
                                    return null;
                                }
                            }
                            return ((ViewModel) data).resolveField(parts[1], create, wrap);
                        } else {
                            // For a non-Custom field, the rest of the path is ignored and the
                            // first segment's field is returned. For example, "age.x" with an Int
                            // field "age" returns "age".
                            AppLog.error("ViewModel property of type " + result.getTypeName() + " can't have properties.");
                            return wrap ? result.wrap() : result;
                        }
                }
            }
            // For a plain name, the field is created only when create is true; otherwise a missing
            // field gives null without logging.
            if (fields.containsKey(fieldName)) {
                result = fields.get(fieldName);
            } else if (create) {
                result = createField(fieldName);
            }
        } catch (Exception e) {
            // Exceptions are logged as warnings, and whatever result was found before the failure
            // is returned.
            AppLog.warn("Error while trying to retrieve " + fieldName + " for ViewModel " + this.name, e);
        }
        return wrap && result != null ? result.wrap() : result;
    }

    private ViewModel getRootModel() {
        // The root model is whatever app.getViewModel() returns, so this needs a non-null app.
        return app.getViewModel();
    }

    public Object getValue(String fieldName) {
        AppDataField field = getField(fieldName);
        // Returns null both for a missing field and for a field whose value is null, so callers
        // can't tell the two apart.
        return field == null ? null : field.getValue();
    }

    private String resolveBinding(String fieldName) {
        // Locale.ROOT keeps lower-casing independent of the device locale, which avoids
        // locale-specific case rules such as the Turkish dotless i.
        boolean isToken = tokenPattern.matcher(fieldName.toLowerCase(Locale.ROOT)).matches();
        if (isToken) return "";


        // The raw binding name still has its "|format" part here; getField strips it through
        // cleanupPattern, so "price|0.00" looks up "price".
        AppDataField field = getField(fieldName);
        Object value = field == null ? null : field.getValue();
        if (value == null)
            return "";

        String text;
        // A field whose isNullable() is true is expected to hold an ArrayList, which is written
        // out as JSON array text. Any other value type throws ClassCastException, which
        // resolveBindings catches.
        if (field.isNullable()) {
            text = new JSONArray((ArrayList<?>) value).toString();
        } else {
            text = value.toString();

            // apply the format given after "|"
            if (fieldName.contains("|")) {
                // Formatting applies only to single values. It gets the full binding name,
                // including the part after "|", plus the field's data type.
                text = StringUtils.formatValue(fieldName, text, field.getDataType());
            }

        }
        return text;

    }

    public boolean setValue(String fieldName, Object newValue) {
        // Uses the creating lookup, so missing fields and child models are added. The method
        // returns false only when the lookup still gives null, for example with an empty name, an
        // unknown "$meta." key or an unknown child type.
        AppDataField f = getField(fieldName, true);
        if (f != null) {
            f.setValue(newValue);
            return true;
        } else
            AppLog.error(String.format("%s could not be found in Model %s and thus was " +
                    "not filled with a value.", fieldName, this.name));

        return false;
    }

    public Binding getAction(String actionName) {
        // Returns null for an unknown action name.
        return actions.get(actionName);
    }

    public String getName() {
        return name;
    }

    public String resolveBindings(String label) {
        if (label == null)
            return null;

        // replace every {binding} with its resolved value
        ArrayList<String> bindings = extractBindings(label);
        String rooot = label;
        try {
            for (String binding : bindings) {
                String text = resolveBinding(binding);
                // Because replacement works on the text built so far, a value that itself contains
                // "{x}" will be replaced as well when x appears later in the binding list.
                rooot = rooot.replace(String.format("{%s}", binding), text);
            }
        } catch (Exception e) {
            // On failure the label is returned with the replacements made so far, and the rest of
            // the placeholders are left in place.
            AppLog.error("Error while trying to resolve bindings. Binding Text: \"" + label +
                    "\" - Error: " + e.getMessage(), e);
        }
        return rooot;
    }

    public ViewModel createChild(String typeName) {
        // Returns null when the factory has no definition for typeName; it needs a non-null app.
        return app.getViewModelFactory().createInstance(typeName, app);
    }

    /**
     * Writes fields only, in map order; meta values and actions are left out. List fields become
     * arrays, with a null list becoming an empty array, nested ViewModels become nested objects,
     * and null becomes JSONObject.NULL. If put throws, for example on a non-finite double, the
     * partly built object is dropped and an empty one is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, AppDataField> pairs : this.fields.entrySet()) {
                AppDataField field = pairs.getValue();
                String name = pairs.getKey();
                Object value = field.getValue();

                if (field.isNullable()) {
                    JSONArray list = new JSONArray();
                    if (value != null) {
                        ArrayList<?> array = (ArrayList<?>) value;
                        for (Object item : array) {
                            list.put(toJsonValue(item));
                        }
                    }
                    json.put(name, list);
                } else {
                    json.put(name, toJsonValue(value));
                }
            }
        } catch (JSONException e) {
            AppLog.error(e.getMessage(), e);
            return new JSONObject();
        }
        return json;
    }

    private Object toJsonValue(Object value) {
        // Recursion happens here for nested models, so a model that contains itself would never
        // finish.
        if (value != null && value instanceof ViewModel)
            value = ((ViewModel) value).toJson();
        return value != null ? value : JSONObject.NULL;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Each AppDataField is cloned on its own, but super.clone still shares the actions map and
        // its Bindings with the original. The app is cleared, so the clone needs setApp before it
        // can do root lookups, createChild, getVersion or getAppId.
        ViewModel vm = (ViewModel) super.clone();
        vm.app = null;
        vm.fields = new LinkedHashMap<>();
        for (Map.Entry<String, AppDataField> e : this.fields.entrySet())
            vm.fields.put(e.getKey(), (AppDataField) e.getValue().clone());
        vm.metaValues = new HashMap<>(metaValues.size());
        for (Map.Entry<String, AppDataField> e : this.metaValues.entrySet())
            vm.metaValues.put(e.getKey(), e.getValue());

        return vm;
    }

    public String getAppId() {
        // Throws NullPointerException when app is null.
        return app.getId();
    }

    public void setApp(AppDefinition app) {
        // The app can be set only once, and only while it is null, for example on a fresh clone;
        // later calls just log an error.
        if (this.app == null)
            this.app = app;
        else
            AppLog.error("Cannot set CloudApplication. This AppViewModel instance already has one.");
    }

    AppDataField createField(String fieldName) {
        // Fields created on demand are BandAid fields, and once stored they show up in toJson and
        // in equals.
        AppDataField result = AppDataField.BandAidField.createBandAid(fieldName, this);
        this.fields.put(fieldName, result);
        return result;
    }

    public void setMetaValue(String name, Object value) {
        AppDataField field;
        // Reuses an existing field so the object shared with clones stays the same one; the put
        // below is only needed for a new field.
        if (metaValues.containsKey(name))
            field = metaValues.get(name);
        else
            field = AppDataField.BandAidField.createBandAid(name, this);
        // An existing meta field takes the new value in place, so its object identity stays the same.
        field.setValue(value);
        metaValues.put(name, field);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewModel viewModel = (ViewModel) o;

        // Compares dirty, name, fields, actions and meta values; app is ignored.
        if (dirty != viewModel.dirty) return false;
        if (name != null ? !name.equals(viewModel.name) : viewModel.name != null) return false;
        if (fields != null ? !fields.equals(viewModel.fields) : viewModel.fields != null)
            return false;
        if (actions != null ? !actions.equals(viewModel.actions) : viewModel.actions != null)
            return false;
        return metaValues != null ? metaValues.equals(viewModel.metaValues) : viewModel.metaValues == null;
    }

    @Override
    public int hashCode() {
        // Built from the same members as equals, all of them mutable, so the hash changes whenever
        // a field value changes; a model can't be safely used as a hash key while it is being
        // edited.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + (metaValues != null ? metaValues.hashCode() : 0);
        result = 31 * result + (dirty ? 1 : 0);
        return result;
    }

    public static class ViewModelFactory {

        /**
         * Keys are held weakly, so an entry can vanish once no other strong reference to its id
         * string remains; the next call then builds a new factory.
         */
        private static WeakHashMap<String, ViewModelFactory> cache = new WeakHashMap<>();
        private Map<String, ViewModelDefinition> definitions;

        /**
         * A JSONException stops parsing. Definitions parsed before the bad entry are kept, and the
         * bad one is not, because parseDefinition stores a definition only after it has been fully
         * read.
         */
        private ViewModelFactory(JSONArray definition) {
            definitions = new HashMap<>();
            try {
                for (int i = 0; i < definition.length(); i++) {
                    JSONObject json = definition.getJSONObject(i);
                    parseDefinition(json);
                }
            } catch (JSONException e) {
                AppLog.error("Error thrown while parsing ViewModel JSON data: " + e.getMessage(), e);
            }
        }

        /**
         * Returns the cached factory for the id, creating it from the definition if needed.
         */
        public static ViewModelFactory getOrCreate(String id, JSONArray definition) {
            // Double-checked lookup. A WeakHashMap may change even on reads, so every access takes
            // the lock; the second check makes sure creation happens once.
            ViewModelFactory factory;
            synchronized (ViewModelFactory.class) {
                factory = cache.get(id);
            }
            // When an id is already cached, the definition argument is ignored, even if it differs
            // from the one the cached factory was built from.
            if (factory == null) {
                synchronized (ViewModelFactory.class) {
                    factory = cache.get(id);
                    if (factory == null) {
                        factory = new ViewModelFactory(definition);
                        cache.put(id, factory);
                    }
                }
            }
            return factory;
        }

        public ViewModel createInstance(String name, AppDefinition app) {
            // An unknown name is logged and gives null, which createChild passes on to its caller.
            if (!this.definitions.containsKey(name)) {
                AppLog.error(String.format("Factory.createNewInstance - No ViewModel definition found for \"%s\"", name));
                return null;
            }
            // Each call builds new field and Binding objects around the shared definition arrays,
            // so two instances never share field objects.
            ViewModel result = new ViewModel(name, app);
            ViewModelDefinition def = this.definitions.get(name);
            // create the fields and the actions of the view model
            addFields(result, def.fields);
            addActions(result, def.actions);
            return result;
        }

        /**
         * Creates a Binding for every action definition.
         *
         * @param result        The view model that receives the actions.
         * @param actionDefList The action definitions.
         */
        private void addActions(ViewModel result, ActionDefinition[] actionDefList) {
            // Actions with the same name replace earlier ones, so the last one wins.
            for (ActionDefinition def : actionDefList) {
                Binding action = new Binding(def, result);
                result.actions.put(def.name, action);
            }
        }

        /**
         * Creates an AppDataField for every field definition.
         *
         * @param result     The view model that receives the fields.
         * @param fieldsList The field definitions.
         */
        private void addFields(ViewModel result, DataField[] fieldsList) {
            for (DataField def : fieldsList) {
                // Only name, type and list flag are used; each field belongs to the new model.
                AppDataField field = new AppDataField(def.name, def.type, def.isList, result);
                result.fields.put(def.name, field);
            }
        }

        /**
         * Parses one view model definition and stores it under its name.
         *
         * @param model the JSON definition of the view model
         */
        private void parseDefinition(JSONObject model) throws JSONException {

            // Name, DataFields and Actions are required, since getString and getJSONArray throw
            // when they are missing. A repeated Name replaces the earlier definition.
            String name = model.getString("Name");
            ViewModelDefinition def = new ViewModelDefinition();

            def.fields = parseFields(model.getJSONArray("DataFields"));
            def.actions = parseActions(model.getJSONArray("Actions"));
            definitions.put(name, def);

        }

        /**
         * Parses the action definitions.
         *
         * @param array the JSON action definitions
         */
        private ActionDefinition[] parseActions(JSONArray array) throws JSONException {
            ActionDefinition[] actions = new ActionDefinition[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject action = array.getJSONObject(i);
                ActionDefinition act = new ActionDefinition();
                act.name = action.getString("Name");
                // optString gives an empty string when ServiceName is missing.
                act.serviceName = action.optString("ServiceName");

                // "DataParameters" is read only when "Parameters" is missing or isn't an array; an
                // empty "Parameters" array is not null, so it is kept as it is. If both are
                // missing, the action is still stored, with null parameters.
                act.parameters = parseParameters(action.optJSONArray("Parameters"));
                if (act.parameters == null) {
                    // fall back to the "DataParameters" key
                    act.parameters = parseParameters(action.optJSONArray("DataParameters"));
                    if (act.parameters == null) {
                        AppLog.error("Missing parameters for action " + act.name);
                    }
                }
                actions[i] = act;
            }
            return actions;
        }

        /**
         * Parses the parameters of an action.
         *
         * @param array the JSON parameters, may be null
         * @return the parameters, or null if the array is null
         */
        private ActionParameter[] parseParameters(JSONArray array) throws JSONException {
            ActionParameter[] parameters = null;
            if (array != null) {
                parameters = new ActionParameter[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonParam = array.getJSONObject(i);
                    ActionParameter param = new ActionParameter();
                    // Direction, Mapping and Name are required; a missing or mistyped key throws
                    // and ends the factory's parsing.
                    param.direction = jsonParam.getInt("Direction");
                    param.mapping = jsonParam.getString("Mapping");
                    param.name = jsonParam.getString("Name");
                    parameters[i] = param;
                }
            }
            return parameters;
        }

        /**
         * Parses the data field definitions.
         *
         * @param array the JSON data field definitions
         */
        private DataField[] parseFields(JSONArray array) throws JSONException {
            // IsList must be a boolean. Value is optional, and opt gives null when it is missing.
            DataField[] result = new DataField[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject field = array.getJSONObject(i);
                DataField df = new DataField();
                df.name = field.getString("Name");
                df.isList = field.getBoolean("IsList");
                df.type = field.getString("Type");
                df.value = field.opt("Value");
                result[i] = df;
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ViewModelFactory that = (ViewModelFactory) o;

            // Two factories are equal when their parsed definitions match, whatever id they are
            // cached under.
            return definitions != null ? definitions.equals(that.definitions) : that.definitions == null;
        }

        @Override
        public int hashCode() {
            return definitions != null ? definitions.hashCode() : 0;
        }

        /**
         * Holds the parsed arrays for one view model name; its equality compares the arrays
         * element by element.
         */
        static class ViewModelDefinition {
            DataField[] fields;
            ActionDefinition[] actions;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ViewModelDefinition that = (ViewModelDefinition) o;

                // Arrays.equals compares elements with their own equals, so order and contents
                // both count.
                if (!Arrays.equals(fields, that.fields)) return false;
                return Arrays.equals(actions, that.actions);
            }

            @Override
            public int hashCode() {
                int result = Arrays.hashCode(fields);
                result = 31 * result + Arrays.hashCode(actions);
                return result;
            }
        }

        /**
         * Holds one parsed action; parameters may be null when neither parameter key was present.
         */
        public static class ActionDefinition {
            String name;
            String serviceName;
            ActionParameter[] parameters;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ActionDefinition that = (ActionDefinition) o;

                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null)
                    return false;
                // Arrays.equals treats two null parameter arrays as equal.
                return Arrays.equals(parameters, that.parameters);
            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
                result = 31 * result + Arrays.hashCode(parameters);
                return result;
            }
        }

        /**
         * Holds one parsed parameter; direction is kept as the raw integer from JSON.
         */
        public static class ActionParameter {
            String name;
            int direction;
            String mapping;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ActionParameter that = (ActionParameter) o;

                if (direction != that.direction) return false;
                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                return mapping != null ? mapping.equals(that.mapping) : that.mapping == null;
            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + direction;
                result = 31 * result + (mapping != null ? mapping.hashCode() : 0);
                return result;
            }
        }

        /**
         * Holds one parsed field definition. equals and hashCode ignore value, so definitions that
         * differ only in their default value count as equal.
         */
        static class DataField {
            String name;
            boolean isList;
            String type;
            Object value;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DataField dataField = (DataField) o;

                if (isList != dataField.isList) return false;
                if (name != null ? !name.equals(dataField.name) : dataField.name != null)
                    return false;
                return type != null ? type.equals(dataField.type) : dataField.type == null;
            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + (isList ? 1 : 0);
                result = 31 * result + (type != null ? type.hashCode() : 0);
                return result;
            }
        }
    }

}
