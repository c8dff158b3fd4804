/*
 * The GSpace rewards the backend holds for this user: a list of orders, each an order id with the
 * rewards it is worth. A host pays orders out by passing them back to RewardAds.payoutGSpaceReward.
 */
package com.dorrezo.space;

import java.util.List;

public class GSpaceReward {
    private final List<GSpaceOrder> orders;

    public GSpaceReward(List<GSpaceOrder> orders) {
        this.orders = orders;
    }

    public List<GSpaceOrder> getOrders() {
        return orders;
    }

    public static class GSpaceOrder {
        private final String orderId;
        private final int rewards;

        public GSpaceOrder(String orderId, int rewards) {
            this.orderId = orderId;
            this.rewards = rewards;
        }

        public String getOrderId() {
            return orderId;
        }

        public int getRewards() {
            return rewards;
        }
    }
}
