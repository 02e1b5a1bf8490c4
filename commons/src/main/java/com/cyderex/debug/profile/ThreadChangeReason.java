/*
 * Why a ChangedThreadMessage reports that a thread stopped or resumed.
 */
package com.cyderex.debug.profile;

public enum ThreadChangeReason {
	BREAKPOINT_HIT, SUSPENDED, STEP_COMPLETED, RESUMED
}
