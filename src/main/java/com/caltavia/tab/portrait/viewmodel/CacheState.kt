/*
 * Immutable snapshot of caching status, defaulting to idle, zero progress and not ready.
 */
package com.caltavia.tab.portrait.viewmodel

data class CacheState(
    val isCaching: Boolean = false,
    val progress: Int = 0,
    val isReady: Boolean = false
)
