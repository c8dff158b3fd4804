/*
 * Static store of placements keyed by placement id, plus helpers that read and rewrite the JSON
 * held in a placement's original data. getFirstCrsId parses that JSON and returns the id of the
 * first element of its crs array. addPcrToPlacement writes a pcr object from an HTTP response into
 * the first slot of that array and saves the re-serialised JSON back on the placement, so a later
 * getFirstCrsId sees the pcr's id. Both return quietly on a null placement or unparsable data,
 * with 0 or no change.
 */
package com.dorrezo.space.code;

import com.dorrezo.space.model.HttpResponse;
import com.dorrezo.space.model.Placement;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlacementStore {
    public static final PlacementStore INSTANCE = new PlacementStore();

    /**
     * Starts as Kotlin's empty read-only map, so entries appear only when this field is assigned a
     * new map.
     */
    public static Map<String, Placement> placements = MapsKt.emptyMap();

/**
 * 获取第一个CRS对象的ID
 * 
 * @param placement 包含原始数据的Placement对象
 * @return 返回第一个CRS对象的ID，如果无法获取则返回0
 */
    public static int getFirstCrsId(Placement placement) {
        Object result;
        int crsId;
        if (placement == null) {
            return 0;
        }
        String originalData = placement.getOriginalData();
        if (originalData == null) {
            return 0;
        }
        try {
            JSONObject root = new JSONObject(originalData);
            JSONArray crsArray = root.optJSONArray("crs");
            if (crsArray != null) {
                // An empty array is treated like a missing one and gives 0.
                if (!(crsArray.length() > 0)) {
                    crsArray = null;
                }
                if (crsArray != null) {
                    JSONObject first = crsArray.optJSONObject(0);
                    if (first != null) {
                        // optInt gives 0 when the id is absent or not numeric; for example
                        // {"crs":[{"id":7}]} gives 7, while {"crs":[{"id":"x"}]} gives 0.
                        crsId = first.optInt("id");
                    } else {
                        crsId = 0;
                    }
                } else {
                    crsId = 0;
                }
            } else {
                crsId = 0;
            }
            result = Integer.valueOf(crsId);
        } catch (Throwable th) {
            result = th;
        }
        // A parse failure is kept in result and mapped to 0 here, so malformed original data never
        // throws out of this method.
        return ((Number) (result instanceof Throwable ? 0 : result)).intValue();
    }

/**
 * 根据占位符ID获取对应的占位符对象
 * 
 * @param placementId 占位符ID，用于标识特定的占位符
 * @return 返回与placementId对应的Placement对象，如果没有找到则返回null
 */
    public static Placement getPlacement(String placementId) {
        if (placementId != null) {
            // An empty id is treated like null and returns null without a lookup.
            String key = placementId.length() != 0 ? placementId : null;
            if (key != null) {
                return placements.get(key);
            }
        }
        return null;
    }

    /**
     * 向占位符添加PCR响应
     *
     * @param placement 占位符对象，可能为null。如果为null，则不执行任何操作。
     * @param response HTTP响应对象；若其中没有PCR数据，则不执行任何操作。
     * @throws JSONException 解析JSON时可能抛出的异常
     *
     * 此函数尝试从HTTP响应中提取PCR数据，并将其写入占位符原始数据的"crs"数组首位。如果原始数据不包含"crs"字段，则创建新的"crs"字段并添加数据。
     */
    public static void addPcrToPlacement(Placement placement, HttpResponse response) throws JSONException {
        JSONObject responseJson = response.getJSONObjectResponse();
        JSONObject pcr = responseJson != null ? responseJson.optJSONObject("pcr") : null;
        // The response is checked before the placement; a response with no JSON body or no pcr
        // object leaves the placement untouched.
        if (pcr == null) {
            return;
        }
        if (placement == null) {
            return;
        }
        String originalData = placement.getOriginalData();
        if (originalData == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(originalData);
            JSONArray crsArray = root.optJSONArray("crs");
            if (crsArray == null) {
                crsArray = new JSONArray();
                root.put("crs", crsArray);
            }
            // put(0, pcr) replaces the existing first entry rather than inserting before it, so
            // the array length stays the same; an empty or newly created array gets the pcr
            // appended as its only element.
            if (crsArray.length() > 0) {
                crsArray.put(0, pcr);
            } else {
                crsArray.put(pcr);
            }
            // The change takes effect only through this write-back, because root is a fresh parse
            // of the stored string.
            placement.setOriginalData(root.toString());
        } catch (Throwable th) {
        }
    }
}
