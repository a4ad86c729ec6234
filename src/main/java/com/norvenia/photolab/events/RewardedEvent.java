package com.norvenia.photolab.events;

/**
 * The user earned the reward of a rewarded video. The ids are null when the sender does not know them.
 */
public class RewardedEvent {

    public final String rewardedVideoId;
    public final String placementId;

    public RewardedEvent() {
        this(null, null);
    }

    public RewardedEvent(String rewardedVideoId, String placementId) {
        this.rewardedVideoId = rewardedVideoId;
        this.placementId = placementId;
    }
}
