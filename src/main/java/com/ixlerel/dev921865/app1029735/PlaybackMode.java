/*
 * Has a single mode, so the ordinal sent is always 0.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * How the player takes its tracks. Its ordinal is sent as the PLAYER_TYPE extra.
 */
public enum PlaybackMode {
    STREAM
}
