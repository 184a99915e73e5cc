/*
 * Runs only the inherited ScreenJobsTest checks against Audio284613, adding no tests of its own.
 */
package com.bradator.sajjansinghrangrootnewsongs;

/**
 * The jobs of screen Audio284613, whose playlist is not expandable.
 */
public class Audio284613Test extends ScreenJobsTest {

	@Override
	String screenName() {
		return "Audio284613";
	}
}
