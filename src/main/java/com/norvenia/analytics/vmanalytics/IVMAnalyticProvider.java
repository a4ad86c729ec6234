/*
 * Defines the sink that receives analytics events, together with the event record itself. VMEvent
 * carries a name plus two param lists. It can render itself as a log line, as one numbered slice
 * of a batch query string, or as JSON that fromJson reads back. EventWithNum pairs an event with
 * its queue number and is written to a Parcel as that JSON string followed by the number.
 */
package com.norvenia.analytics.vmanalytics;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.VMAnalyticManager.Param;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A destination for analytics events built by {@link VMAnalyticManager}.
 */
public interface IVMAnalyticProvider {

    /**
     * @param important important events are queued at once and sending is tried right away
     */
    void logEvent(VMEvent event, boolean important);

    abstract class BaseVMAnalyticProvider implements IVMAnalyticProvider {
    }

    /**
     * One event: its name, its own params and the common (device) params it was logged with.
     */
    final class VMEvent {
        public final String name;
        public final List<Param> params;
        public final List<Param> commonParams;

        public VMEvent(String name, List<Param> params, List<Param> commonParams) {
            this.name = name;
            // Null lists become empty ones, so every loop below can iterate without a null check.
            this.params = params == null ? Collections.<Param>emptyList() : params;
            this.commonParams = commonParams == null ? Collections.<Param>emptyList() : commonParams;
        }

        public int estimateSize() {
            // A rough character count used only as a StringBuilder capacity hint: name length plus
            // 2, then for each param its name plus value length (4 for a null value) plus 2;
            // common params are not counted. For name "open" and one param id=42 it gives 6 + 6 =
            // 12.
            int size = name.length() + 2;
            for (Param p : params) {
                size += p.name.length() + (p.value == null ? 4 : p.value.length()) + 2;
            }
            return size;
        }

        /**
         * Readable form for logs: name {key=value, ...}
         */
        public void appendTo(StringBuilder sb) {
            sb.append(name).append(" {");
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(params.get(i).name).append('=').append(params.get(i).value);
            }
            sb.append('}');
        }

        /**
         * The event's part of a batch request: event[index]=name and params[index][key]=value,
         * names and values URL-encoded. Common params are not included.
         */
        public String toQueryString(int index) {
            StringBuilder sb = new StringBuilder(estimateSize() + 32);
            // For index 3, event open with id=42 this yields event[3]=open&params[3][id]=42; a
            // null value is sent as an empty string.
            sb.append("event[").append(index).append("]=").append(encode(name));
            for (Param p : params) {
                sb.append("&params[").append(index).append("][").append(encode(p.name)).append("]=").append(encode(p.value));
            }
            return sb.toString();
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("params", toJson(params));
            json.put("common", toJson(commonParams));
            return json;
        }

        public static VMEvent fromJson(JSONObject json) throws JSONException {
            // Missing params or common arrays read back as empty lists; a missing name throws
            // JSONException.
            return new VMEvent(json.getString("name"), fromJson(json.optJSONArray("params")), fromJson(json.optJSONArray("common")));
        }

        private static JSONArray toJson(List<Param> params) throws JSONException {
            JSONArray array = new JSONArray();
            for (Param p : params) {
                // Each param is a two-element array [name, value]; a null value is written as JSON
                // null so fromJson can tell it apart from a string.
                array.put(new JSONArray().put(p.name).put(p.value == null ? JSONObject.NULL : p.value));
            }
            return array;
        }

        private static List<Param> fromJson(JSONArray array) throws JSONException {
            List<Param> params = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONArray pair = array.getJSONArray(i);
                    params.add(new Param(pair.getString(0), pair.isNull(1) ? null : pair.getString(1)));
                }
            }
            return params;
        }

        private static String encode(String s) {
            if (s == null) return "";
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is guaranteed by the Java platform, so this branch exists to
                // satisfy the checked exception.
                return s;
            }
        }
    }

    /**
     * An event with its number, the one given when the event was queued and sent as event_num.
     */
    final class EventWithNum implements Parcelable {
        public final VMEvent event;
        public final long num;

        public EventWithNum(VMEvent event, long num) {
            this.event = event;
            this.num = num;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // If the event cannot be turned into JSON, a null string is still written so that the
            // long after it stays in its place.
            String json = null;
            try {
                json = event.toJson().toString();
            } catch (JSONException e) {
                Log.e("EventWithNum", "writeToParcel", e);
            }
            dest.writeString(json);
            dest.writeLong(num);
        }

        /**
         * Android finds this creator through the field name CREATOR when reading the Parcel back.
         */
        public static final Creator<EventWithNum> CREATOR = new Creator<EventWithNum>() {
            @Override
            public EventWithNum createFromParcel(Parcel in) {
                // Fields are read in the order writeToParcel wrote them, string first and then the
                // number; changing one side alone misaligns the Parcel.
                String json = in.readString();
                long num = in.readLong();
                try {
                    return new EventWithNum(VMEvent.fromJson(new JSONObject(json)), num);
                } catch (Throwable t) {
                    // An unreadable entry comes back as null and is skipped by the receiver.
                    Log.e("EventWithNum", "createFromParcel", t);
                    return null;
                }
            }

            @Override
            public EventWithNum[] newArray(int size) {
                return new EventWithNum[size];
            }
        };
    }
}
