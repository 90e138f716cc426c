/*
 * States of loading, expanding and saving a playlist, each with a running constant and constants
 * for how it ended.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * What a playlist manager last did. The managers store it by name, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
