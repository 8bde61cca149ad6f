package com.qualadex.android.model;

import android.util.SparseIntArray;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads the results of one asset kind from an online search reply into id -> rank, the rank
 * being the result's place in the reply. The reply is
 * {"results": [{"type": "monograph", "id": 12}, {"type": "category", "id": 3}, ...], "suggest": "..."}.
 */
public class ResponseSearchAssetDeserializer implements JsonDeserializer<SparseIntArray> {

    private final String mType;

    public ResponseSearchAssetDeserializer(String type) {
        mType = type;
    }

    @Override
    public SparseIntArray deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        SparseIntArray idOrder = new SparseIntArray();
        JsonElement results = json.isJsonObject() ? json.getAsJsonObject().get("results") : null;
        if (results != null && results.isJsonArray()) {
            int rank = 0;
            for (JsonElement element : results.getAsJsonArray()) {
                JsonObject result = element.getAsJsonObject();
                if (mType.equals(result.get("type").getAsString())) {
                    idOrder.put(result.get("id").getAsInt(), rank);
                }
                rank++;
            }
        }
        return idOrder;
    }
}
