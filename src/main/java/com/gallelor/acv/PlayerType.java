package com.gallelor.acv;

/**
 * How the screens' tracks are played: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
