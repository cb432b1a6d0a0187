/*
 * Lists how the audio screens play tracks; its only value is STREAM.
 */
package com.mivorio.dev614087.app989456;

/**
 * How the audio screens play their tracks. The ordinal is the PLAYER_TYPE extra of the AudioService
 * intents and broadcasts.
 */
public enum PlayerType {
    STREAM
}
