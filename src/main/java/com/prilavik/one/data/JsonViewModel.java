/*
 * Exposes a JSONObject as a view model whose fields are looked up by dotted path. resolveField
 * resolves the path through nested objects, turns arrays into lists whose object entries become
 * child JsonViewModel instances with the same app, and wraps the result in an AppDataField. With
 * forEdit set, missing intermediate objects are created and put into the backing JSON, so a lookup
 * can change what toJson later returns. Lookup errors are logged and yield a null value rather
 * than an exception.
 */
package com.prilavik.one.data;

import java.util.ArrayList;
import java.util.List;

import com.prilavik.one.utils.AppLog;
import com.prilavik.one.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class JsonViewModel extends ViewModel {
    private JSONObject json;

    JsonViewModel(String name, AppDefinition app, JSONObject data) {
        super(name, app);
        json = data;
    }

    @Override
    public AppDataField getField(String name, boolean forEdit) {
        return resolveField(name, forEdit, false);
    }

    @Override
    public AppDataField getField(String name) {
        return getField(name, false);
    }

    @Override
    protected AppDataField resolveField(String name, boolean forEdit, boolean append) {
        String type = null;
        boolean isCollection = false;

        // The path is resolved against this model's own JSON, because null is passed for the
        // starting object.
        Object value = resolvePath(name, null, forEdit);

        if (value instanceof JSONArray) {
            value = wrapArray(name, (JSONArray) value);
            isCollection = true;
        }

        // With append, a Boolean field holds the negation of the stored value: for example, a
        // stored true gives a field whose value is false and whose type is "boolean".
        if (append && value instanceof Boolean) {
            //noinspection UnnecessaryUnboxing
            value = !((Boolean) value).booleanValue();
            type = "boolean";
        }

        AppDataField field = new AppDataField(name, type, isCollection, this);
        field.setValue(value);

        return field;
    }

    private Object resolvePath(String path, JSONObject json, boolean forEdit) {
        if (json == null)
            json = this.json;

        try {
            // Removes every brace and everything from a "|" followed by at least one character to
            // the end, so "{user.name|upper}" becomes "user.name".
            String cleanPath = path.replaceAll("[}{]|\\|.+$", "");
            // The limit of 2 splits off only the first segment, so "a.b.c" gives "a" and "b.c",
            // and recursion handles the rest.
            String[] parts = cleanPath.split("\\.", 2);
            if (cleanPath.contains(".")) {
                Object jsonVal = JsonUtils.getValue(json, parts[0]);
                if (jsonVal instanceof JSONObject)
                    return resolvePath(parts[1], (JSONObject) jsonVal, forEdit);
                else if (jsonVal == null && forEdit) {
                    // When editing, a missing segment is created as an empty object and stored:
                    // for example, "a.b" on {} makes {"a":{}} and then looks up "b" inside it.
                    jsonVal = parts.length > 1 ? new JSONObject() : jsonVal;
                    json.put(parts[0], jsonVal);
                    return parts.length > 1 ? resolvePath(parts[1], (JSONObject) jsonVal, true) : jsonVal;
                }
                else {
                    // Reached when the segment holds a non-object value, or is missing and forEdit
                    // is false.
                    String msg = String.format(
                            "\"%s\" cannot have any further children (Requested \"%s\")",
                            parts[0], parts[1]);

                    AppLog.error(msg);
                    return null;
                }
            }
            else
                return JsonUtils.getValue(json, cleanPath);
        } catch (Exception e) {
            // Any failure, from the lookup or from put, is logged with the model name and the full
            // path, and gives null.
            AppLog.error("Error while trying to retrieve " + path + " for ViewModel " + getName(), e);
            return null;
        }
    }

    /**
     * Each child model takes the array's path as its name. Entries that cannot be read are logged
     * and skipped, so the list can be shorter than the array.
     */
    private Object wrapArray(String path, JSONArray array) {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                Object item = array.get(i);

                if (item instanceof JSONObject)
                    list.add(new JsonViewModel(path, app, (JSONObject)item));
                else
                    list.add(item);
            } catch (JSONException e) {
                AppLog.error("JSONArray seems corrupted. Array: " + array + ", count: " + i, e);
            }
        }

        return list;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The JSON is deep-copied by serializing and reparsing, so edits to the clone do not reach
        // this model. If parsing fails, the json reference left by super.clone is kept.
        JsonViewModel clone = (JsonViewModel)super.clone();

        try {
            clone.json = new JSONObject(this.json.toString());
        } catch (JSONException ignored) {
        }

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonViewModel that = (JsonViewModel) o;

        // Equality compares only the backing JSON, not the name or the app.
        return json != null ? json.equals(that.json) : that.json == null;

    }

    @Override
    public int hashCode() {
        // The hash combines the superclass hash with the JSON hash, using the usual multiplier of
        // 31.
        int result = super.hashCode();
        result = 31 * result + (json != null ? json.hashCode() : 0);
        return result;
    }
}
