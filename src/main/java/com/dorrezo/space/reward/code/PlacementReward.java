/*
 * The reward counters of one placement as the backend reports them: rewards earned in total, the
 * part already spent (paid out), the part still available, and the placement's extra info text.
 */
package com.dorrezo.space.reward.code;

public class PlacementReward {
    public int rewards;
    public int spent;
    public int available;
    public String extraInfo;
}
