/*
 * Names the states of a playlist job: loading, expanding and saving each have running, finished
 * and error values, and loading and expanding also have a cancelled value.
 */
package com.mivorio.dev614087.app989456;

/**
 * The state of a playlist manager's last job. Stored by name in the manager's preferences and
 * sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
