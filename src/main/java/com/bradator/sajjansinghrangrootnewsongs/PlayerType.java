/*
 * A single-constant enum, so every switch on it takes STREAM.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * How the screens play: streamed by the audio service.
 */
public enum PlayerType {
	STREAM
}
