/*
 * Builds DorrezoError values, each a numeric code with a readable message, for init, placement load
 * and show failures. The check methods return null when everything passes and an error otherwise,
 * so callers test for null instead of catching. All uncapped load failures share code 702 and all
 * show failures share 704, so only the message tells those cases apart.
 */
package com.dorrezo.space.utils;

import android.text.TextUtils;

import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.code.InitConfig;
import com.dorrezo.space.model.HttpResponse;
import com.dorrezo.space.model.Placement;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * This class helps to create different reasons to user.
 * 此类有助于创建不同的错误提示{@link DorrezoError}给用户。
 */
public class ErrorUtils
{
    // avoid instantiation
    private ErrorUtils() {}

    /**
     * Initialization failed.
     * 初始化失败
     */
    public static DorrezoError getInitUnknownError()
    {
        return new DorrezoError(102,
                "Init Failed: Unknown error");
    }

    public static DorrezoError getLoadCapError(String placementId)
    {
        // %1s is a width of 1, not an argument index, so arguments are used in order and a null id
        // prints as "null". For example, "p1" gives "Placement p1 load failed: Placement load
        // capped".
        return new DorrezoError(701,
                String.format("Placement %1s load failed: Placement load capped", placementId));
    }

    public static DorrezoError getLoadErrorWithMsg(String placementId, String msg)
    {
        return new DorrezoError(702,
                String.format("Placement %1s load failed: %2s", placementId, msg));
    }

    public static DorrezoError getLoadUnknownError(String placementId)
    {
        return new DorrezoError(702,
                String.format("Placement %1s load failed: %2s", placementId, "Unknown error"));
    }

    /**
     * Placement show is capped.
     */
    public static DorrezoError getShowCapError(String placementId)
    {
        return new DorrezoError(703,
                String.format("Placement %1s show failed: Placement show capped", placementId));
    }

    /**
     * Placement is already opened.
     */
    public static DorrezoError getAlreadyShowError(String placementId)
    {
        return new DorrezoError(704,
                String.format("Placement %1s show failed: %2s", placementId, "Already opened"));
    }

    public static DorrezoError getShowErrorWithMsg(String placementId, String msg)
    {
        return new DorrezoError(704,
                String.format("Placement %1s show failed: %2s", placementId, msg));
    }

    public static DorrezoError getShowUnknownError(String placementId)
    {
        return new DorrezoError(704,
                String.format("Placement %1s show failed: %2s", placementId, "Unknown error"));
    }

    /**
     * Checks run in order: empty body, then a non-200 HTTP status, then the JSON "code" field. A
     * missing code reads as -1 and so counts as a failure. For example, HTTP 200 with
     * {"code":3,"msg":"bad"} and id "p" gives 702 "Placement p load failed: bad". The declared
     * JSONException propagates to the caller.
     */
    public static DorrezoError checkLoadResponse(String placementId, HttpResponse response, String msg)
            throws JSONException
    {
        String error = "";
        if (responseEmpty(response)) {
            error = String.format("Placement %1s load failed: %2s", placementId, "Response is empty");
        } else if (response.getCode() != HttpURLConnection.HTTP_OK) {
            error = String.format("Placement %1s load failed: %2s", placementId, response.getMsg());
        } else {
            JSONObject jsonObject = response.getJSONObjectResponse();
            int code = jsonObject.optInt("code", -1);
            if (code != 0) {
                error = String.format("Placement %1s load failed: %2s", placementId, jsonObject.optString("msg"));
            }
        }

        // error stays "" only when every check passed, and that empty string is the success
        // signal.
        if (!TextUtils.isEmpty(error)) {
            return new DorrezoError(702, error);
        }
        return null;
    }

    public static DorrezoError checkPlacement(String placementId, Placement placement)
    {
        // Unlike the other builders, this one formats a null id as an empty string.
        if (placement == null) {
            // 配置文件中无此广告
            return new DorrezoError(112,
                    String.format("Get placement %1s empty", placementId == null ? "" : placementId));
        }
        return null;
    }

    public static DorrezoError checkInitConfig(InitConfig initConfig)
    {
        // A null config gives 103. A config whose placementMap is empty gives 104. placementMap
        // itself must not be null.
        if (initConfig == null) {
            return new DorrezoError(103,
                    "Init Failed: Response data parse error");
        } else if (initConfig.getPlacementMap().isEmpty()) {
            return new DorrezoError(104,
                    "No placements in config");
        }
        return null;
    }

    /**
     * Only transport-level checks run here; the JSON code in the body is not inspected. With msg
     * "Init" and HTTP 500 whose message is "Server Error", the result is 705 "Init response failed
     * Server Error".
     */
    public static DorrezoError checkInitResponse(HttpResponse response, String msg)
    {
        String error = "";
        if (responseEmpty(response)) {
            error = String.format("%1s response failed ", msg);
        } else if (response.getCode() != HttpURLConnection.HTTP_OK) {
            error = String.format("%1s response failed ", msg) + response.getMsg();
        }

        if (!TextUtils.isEmpty(error)) {
            return new DorrezoError(705, error);
        }
        return null;
    }

    private static boolean responseEmpty(HttpResponse response)
    {
        // A null response, a null body and a zero-length body all count as empty.
        return response == null
                || response.getResponse() == null
                || response.getResponse().length == 0;
    }
}
