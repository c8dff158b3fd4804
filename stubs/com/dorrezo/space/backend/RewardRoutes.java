/*
 * Stand-in for the reward paths of the SDK's backend (a server that can't be had), reached through
 * BackendStub with the decrypted request body. State lives in memory for the life of the process:
 * per-placement counters (rewards, spent, available, extraInfo), the task ids already credited and
 * the pending GSpace orders. Every answer is {"code":0,"data":...}, or a non-zero code with a msg.
 *   /task      credits TASK_REWARD to the body's "pid" once per "taskId" (its "ext" becomes the
 *              placement's extraInfo); a repeated task id fails.
 *   /rewards   answers each placement's counters.
 *   /payout    moves every placement's available to spent and answers the "amount" moved.
 *   /gsrewards answers the pending GSpace "orders"; when none is pending, one new order is made
 *              first, as if the user had just played a game.
 *   /gspayout  pays the listed order ids and answers them; an id that is not pending fails.
 *   /usage     takes a usage report.
 */
package com.dorrezo.space.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RewardRoutes {
    public static final int TASK_REWARD = 10;
    public static final int ORDER_REWARD = 5;

    private static final Map<String, JSONObject> placements = new LinkedHashMap<>();
    private static final Set<String> tasks = new HashSet<>();
    private static final Map<String, Integer> orders = new LinkedHashMap<>();
    private static int orderCount;

    public static synchronized JSONObject handle(String path, JSONObject body) {
        try {
            return route(path, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject route(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/task": {
                String taskId = body.optString("taskId");
                if (!tasks.add(taskId)) {
                    return fail("Task already completed: " + taskId);
                }
                JSONObject counters = counters(body.optString("pid"));
                counters.put("rewards", counters.optInt("rewards") + TASK_REWARD);
                counters.put("available", counters.optInt("available") + TASK_REWARD);
                JSONObject ext = body.optJSONObject("ext");
                if (ext != null) {
                    counters.put("extraInfo", ext.toString());
                }
                return ok(new JSONObject());
            }
            case "/rewards":
                return ok(new JSONObject(placements));
            case "/payout": {
                int amount = 0;
                for (JSONObject counters : placements.values()) {
                    int available = counters.optInt("available");
                    amount += available;
                    counters.put("spent", counters.optInt("spent") + available);
                    counters.put("available", 0);
                }
                return ok(new JSONObject().put("amount", amount));
            }
            case "/gsrewards":
                if (orders.isEmpty()) {
                    orders.put("gs-" + (++orderCount), ORDER_REWARD);
                }
                return ok(new JSONObject().put("orders", toArray(orders)));
            case "/gspayout": {
                JSONArray ids = body.optJSONArray("orders");
                Map<String, Integer> paid = new LinkedHashMap<>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    String id = ids.optString(i);
                    if (!orders.containsKey(id)) {
                        return fail("Order not found: " + id);
                    }
                    paid.put(id, orders.get(id));
                }
                orders.keySet().removeAll(paid.keySet());
                return ok(new JSONObject().put("orders", toArray(paid)));
            }
            case "/usage":
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    private static JSONObject counters(String pid) throws JSONException {
        JSONObject counters = placements.get(pid);
        if (counters == null) {
            counters = new JSONObject().put("rewards", 0).put("spent", 0).put("available", 0).put("extraInfo", "");
            placements.put(pid, counters);
        }
        return counters;
    }

    private static JSONArray toArray(Map<String, Integer> orderMap) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Integer> order : orderMap.entrySet()) {
            array.put(new JSONObject().put("orderId", order.getKey()).put("rewards", order.getValue()));
        }
        return array;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", msg);
    }
}
