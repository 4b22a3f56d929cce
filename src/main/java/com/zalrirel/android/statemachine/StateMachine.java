/*
 * Dispatches each Message from a Looper-bound Handler to the current State and switches states
 * with exit/enter calls; both paths lock the machine, so a transition never interleaves with a
 * dispatch.
 */
package com.zalrirel.android.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.zalrirel.android.util.AppLogger;

public abstract class StateMachine {

	protected State currentState;
	protected State previousState;
	protected Handler handler;

	/**
	 * Creates no handler, so handler stays null.
	 */
	protected StateMachine() {		
	}

	public StateMachine(Looper looper) {
		handler = new MessageHandler(looper);
	}

	protected abstract String getLogTag();

	protected class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			processMessage(msg);
		}
	}
	
	protected synchronized void processMessage(Message msg) {
		if (isLoggable()) {
			AppLogger.verbose(getLogTag(), "handleMessage(" + msg + (getWhatName(msg.what) != null ? ("[" + getWhatName(msg.what) + "]") : "") + ")");			
		}
			
		// currentState must already be set by transitionTo, or this throws.
		currentState.handleMessage(msg);
	}

	// Exits the current state, remembers it as the previous one and enters the new state
	protected synchronized void transitionTo(State newState) {
		// Reference comparison: moving to the current state does nothing, with no exit or
		// re-enter.
		if (currentState != newState) {			
			if (isLoggable()) {
				AppLogger.debug(getLogTag(), "move state from " + currentState + " to " + newState);
			}

			// On the first transition nothing is exited and previousState becomes null.
			if (currentState != null) {
				currentState.exit();
			}

			previousState = currentState;
			currentState = newState;
			currentState.enter();
		}
	}
	
	/**
	 * Returning null leaves the bracketed name out of the log line.
	 */
	protected String getWhatName(int what) {
		return null;
	}

	protected boolean isLoggable() {
		return true;
	}

}
