/*
 * Stands in for the ad service's configuration: the placements an ad can be loaded into.
 */
package com.mivorio.dev661033.app734710;

public final class AdConfig {
    private AdConfig() {
    }

    /**
     * Where an ad goes; the screens have one placement, the content ad.
     */
    public enum AdPlacement {
        CONTENT
    }
}
