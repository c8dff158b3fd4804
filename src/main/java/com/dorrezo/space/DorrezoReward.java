/*
 * Holds per-placement reward counters, plus the original text they came from, and answers totals
 * over them. Per-placement getters look up a single key. Aggregate getters walk every entry and
 * add one counter chosen by a type string: rewards, spent or available. Some aggregates count only
 * placements whose model, as reported by ApiMngr, matches a given number. Values are set through
 * the nested Builder, and toString returns the original text.
 */
package com.dorrezo.space;

import android.text.TextUtils;

import com.dorrezo.space.reward.code.PlacementReward;

import java.util.Map;

public class DorrezoReward {
    private static final String TYPE_AVAILABLE = "available";
    private static final String TYPE_REWARDS = "rewards";
    private static final String TYPE_SPENT = "spent";
    /**
     * The builder is kept by reference, not copied, so setter calls made on it after build() show
     * through this object.
     */
    private final Builder builder;

    /**
     * Neither setter checks its argument. The per-placement getters need prm to have been given a
     * non-null map, while the total methods accept a null or empty map and return 0.
     */
    public static class Builder {
        private String original;
        private Map<String, PlacementReward> placementRewardMap;

        public DorrezoReward build() {
            return new DorrezoReward(this);
        }

        public Builder original(String original) {
            this.original = original;
            return this;
        }

        public Builder prm(Map<String, PlacementReward> placementRewardMap) {
            this.placementRewardMap = placementRewardMap;
            return this;
        }
    }

    public DorrezoReward(Builder builder) {
        this.builder = builder;
    }

    /**
     * Adds the chosen counter to the running sum. An unknown type adds nothing and returns the sum
     * unchanged. A matching type needs a non-null map value.
     */
    private int calculateSum(PlacementReward placementReward, int sum, String type) {
        if (TextUtils.equals(TYPE_REWARDS, type)) {
            sum += placementReward.rewards;
        } else if (TextUtils.equals("spent", type)) {
            sum += placementReward.spent;
        } else if (TextUtils.equals(TYPE_AVAILABLE, type)) {
            sum += placementReward.available;
        }
        return sum;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * Walks every entry and keeps only those whose key ApiMngr maps to the given model. For
     * example, entries A (model 0, available 5), B (model 1, available 3) and C (model 0,
     * available 2) give 7 for model 0 and 3 for model 1.
     */
    private int getTotalByModelAndType(int model, String type) {
        int total = 0;
        Map<String, PlacementReward> map = this.builder.placementRewardMap;
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, PlacementReward> entry : this.builder.placementRewardMap.entrySet()) {
                if (entry != null) {
                    if (ApiMngr.INSTANCE.getPlacementModel(entry.getKey()) == model) {
                        total = calculateSum(entry.getValue(), total, type);
                    }
                }
            }
        }
        return total;
    }

    /**
     * Performs the same walk with no model filter, so in the example above the total available is
     * 10.
     */
    private int total(String type) {
        Map<String, PlacementReward> map = this.builder.placementRewardMap;
        int total = 0;
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, PlacementReward> entry : this.builder.placementRewardMap.entrySet()) {
                if (entry != null) {
                    total = calculateSum(entry.getValue(), total, type);
                }
            }
        }
        return total;
    }

    /**
     * An unknown placement returns 0 rather than failing.
     */
    public int getAvailableByPlacement(String placement) {
        PlacementReward rpt = this.builder.placementRewardMap.get(placement);
        if (rpt == null) {
            return 0;
        }
        return rpt.available;
    }

    /**
     * An unknown placement gives an empty string; a known one returns its extraInfo as stored.
     */
    public String getExtraInfoByPlacement(String placement) {
        PlacementReward rpt = this.builder.placementRewardMap.get(placement);
        if (rpt == null) {
            return "";
        }
        return rpt.extraInfo;
    }

    /**
     * Sums the available counter over placements whose model is 0.
     */
    public int getInteractiveAvailable() {
        return getTotalByModelAndType(0, TYPE_AVAILABLE);
    }

    public int getInteractiveTotalRewards() {
        return getTotalByModelAndType(0, TYPE_REWARDS);
    }

    public int getInteractiveTotalSpent() {
        return getTotalByModelAndType(0, "spent");
    }

    public int getInterstitialAvailable() {
        return getTotalByModelAndType(0, TYPE_AVAILABLE);
    }

    public int getInterstitialTotalRewards() {
        return getTotalByModelAndType(0, TYPE_REWARDS);
    }

    public int getInterstitialTotalSpent() {
        return getTotalByModelAndType(0, "spent");
    }

    /**
     * These three sums count only placements of model 1.
     */
    public int getOfferWallAvailable() {
        return getTotalByModelAndType(1, TYPE_AVAILABLE);
    }

    public int getOfferWallTotalRewards() {
        return getTotalByModelAndType(1, TYPE_REWARDS);
    }

    public int getOfferWallTotalSpent() {
        return getTotalByModelAndType(1, "spent");
    }

    public int getRewardsByPlacement(String placement) {
        PlacementReward rpt = this.builder.placementRewardMap.get(placement);
        if (rpt == null) {
            return 0;
        }
        return rpt.rewards;
    }

    public int getSpentByPlacement(String placement) {
        PlacementReward rpt = this.builder.placementRewardMap.get(placement);
        if (rpt == null) {
            return 0;
        }
        return rpt.spent;
    }

    /**
     * These three totals count every placement whatever its model.
     */
    public int getTotalAvailable() {
        return total(TYPE_AVAILABLE);
    }

    public int getTotalRewards() {
        return total(TYPE_REWARDS);
    }

    public int getTotalSpent() {
        return total("spent");
    }

    /**
     * Returns the text given to original(), which is null if that setter was never called; an
     * empty string comes back only when the builder itself is null.
     */
    @Override
    public String toString() {
        Builder builder = this.builder;
        if (builder != null) {
            return builder.original;
        }
        return "";
    }
}
