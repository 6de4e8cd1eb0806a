package app.download;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads fields of a JSON object, each with the default to use when it is missing or null. */
public class JsonHelper {

    private final JSONObject object;

    public JsonHelper(JSONObject object) {
        this.object = object;
    }

    public String optString(String name, String defValue) {
        return object.isNull(name) ? defValue : object.optString(name, defValue);
    }

    public int optInt(String name, int defValue) {
        return object.optInt(name, defValue);
    }

    public double optDouble(String name, double defValue) {
        return object.optDouble(name, defValue);
    }

    public JSONArray optJSONArray(String name, JSONArray defValue) {
        JSONArray array = object.optJSONArray(name);
        return array == null ? defValue : array;
    }

    /** The array's items as strings. */
    public List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
