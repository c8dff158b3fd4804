package com.dorrezo.space.api

import com.dorrezo.space.DorrezoError

/**
 * AdState - Ad state sealed class
 *
 * Defines all possible states of an ad.
 */
sealed class AdState {
    /**
     * Initial state: Ad has not been requested to load.
     */
    data object Initial : AdState()

    /**
     * Loading state: Ad is being loaded.
     */
    data object Loading : AdState()

    /**
     * Ready state: Ad has successfully loaded and is ready to be shown.
     */
    data object Ready : AdState()

    /**
     * Showing state: Ad is currently being displayed.
     */
    data object Showing : AdState()

    /**
     * Error state: Ad failed to load or had an error.
     */
    data class LoadFailed(
        val error : DorrezoError?
    ) : AdState()
}
