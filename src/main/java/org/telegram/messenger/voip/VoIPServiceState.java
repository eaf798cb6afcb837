/*
 * Exposes a call-state code, whether the call is still ringing or already running.
 */
package org.telegram.messenger.voip;

public interface VoIPServiceState {
	int getCallState();
}
