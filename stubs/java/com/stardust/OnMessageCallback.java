package com.stardust;

/**
 * Stand-in for the callback interface of the script library behind com.stardust, which no registry
 * serves: what a running script reports back to the app (see com.dalretia.jdqd.auto.Scripts).
 */
public interface OnMessageCallback {
    /** A line of progress text from the script. */
    void msgCallback(String msg);

    /** The JSON text the script reports as its result. */
    void getUserInfo(String data);

    /** The script has finished its task. */
    void taskComplete();
}
