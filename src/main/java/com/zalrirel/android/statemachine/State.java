package com.zalrirel.android.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine: it is entered, handles the machine's messages, and is exited.
 */
public interface State {
    boolean handleMessage(Message msg);

    void enter();

    void exit();
}
