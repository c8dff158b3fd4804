/*
 * Runs the task and GSpace reward calls on the SDK's executor. Each one posts the base request
 * fields plus its own to a reward path of the backend through ApiMngr.post, and hands the answer's
 * data or a DorrezoError to the caller's callback through RewardCallbackNotifier. request is that
 * shared post: it fails unless the reply is HTTP 200 with "code" 0, and returns the reply's "data".
 */
package com.dorrezo.space.reward.code;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.DorrezoError;
import com.dorrezo.space.GSpaceReward;
import com.dorrezo.space.GSpaceRewardPayoutCallback;
import com.dorrezo.space.PubTaskNotifyCallback;
import com.dorrezo.space.QueryGSpaceRewardsCallback;
import com.dorrezo.space.model.HttpResponse;
import com.dorrezo.space.utils.ExecutorManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RewardRequestDispatcher {

    /**
     * Reports a completed publisher task; the backend credits it to the main offer wall placement.
     */
    public static void dispatch(String taskId, Map<String, Object> extVer, PubTaskNotifyCallback callback) {
        ExecutorManager.getInstance().execute(() -> {
            try {
                JSONObject body = ApiMngr.INSTANCE.gsBaseRequestFields();
                body.put("taskId", taskId);
                body.put("pid", ApiMngr.INSTANCE.getMainOWPlacementId());
                if (extVer != null) {
                    body.put("ext", new JSONObject(extVer));
                }
                request("/task", body);
                RewardCallbackNotifier.notifyTaskSuccess(taskId, callback);
            } catch (Throwable t) {
                RewardCallbackNotifier.notifyTaskError(taskId, callback,
                        new DorrezoError(504, "Complete tasks failed: " + t.getMessage()));
            }
        });
    }

    /**
     * Pays out the given GSpace orders by id; the callback gets the orders the backend paid.
     */
    public static void dispatch(List<GSpaceReward.GSpaceOrder> orderList, Map<String, Object> map, GSpaceRewardPayoutCallback callback) {
        ExecutorManager.getInstance().execute(() -> {
            try {
                JSONObject body = ApiMngr.INSTANCE.gsBaseRequestFields();
                JSONArray ids = new JSONArray();
                for (GSpaceReward.GSpaceOrder order : orderList) {
                    ids.put(order.getOrderId());
                }
                body.put("orders", ids);
                if (map != null) {
                    body.put("ext", new JSONObject(map));
                }
                RewardCallbackNotifier.notifySuccess(callback, parseOrders(request("/gspayout", body)));
            } catch (Throwable t) {
                RewardCallbackNotifier.notifyError(callback,
                        new DorrezoError(506, "Do GSpace payout failed: " + t.getMessage()));
            }
        });
    }

    /**
     * Asks for the GSpace orders not yet paid out.
     */
    public static void dispatch(QueryGSpaceRewardsCallback callback) {
        ExecutorManager.getInstance().execute(() -> {
            try {
                JSONObject data = request("/gsrewards", ApiMngr.INSTANCE.gsBaseRequestFields());
                RewardCallbackNotifier.notifySuccess(callback, new GSpaceReward(parseOrders(data)));
            } catch (Throwable t) {
                RewardCallbackNotifier.notifyError(callback,
                        new DorrezoError(507, "Query GSpace rewards failed: " + t.getMessage()));
            }
        });
    }

    private static List<GSpaceReward.GSpaceOrder> parseOrders(JSONObject data) {
        List<GSpaceReward.GSpaceOrder> orders = new ArrayList<>();
        JSONArray array = data.optJSONArray("orders");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject order = array.optJSONObject(i);
            if (order != null) {
                orders.add(new GSpaceReward.GSpaceOrder(order.optString("orderId"), order.optInt("rewards")));
            }
        }
        return orders;
    }

    public static JSONObject request(String path, JSONObject body) throws Exception {
        HttpResponse response = ApiMngr.INSTANCE.post(ApiMngr.INSTANCE.getHost() + path, ApiMngr.INSTANCE.getRequestHeader(), body);
        if (response == null || response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception(response == null ? "Response is empty" : response.getMsg());
        }
        JSONObject json = response.getJSONObjectResponse();
        if (json == null || json.optInt("code", -1) != 0) {
            throw new Exception(json == null ? "Response is empty" : json.optString("msg"));
        }
        JSONObject data = json.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }
}
