/*
 * Mutable holder pairing a LastRead value with a Thread. Both fields start null, and the setters
 * accept any value without checks.
 */
package com.galteren.app.obj;

public final class LastReadMessage {
    private LastRead lastRead;
    private Thread thread;


    public final LastRead getLastRead() {
        return this.lastRead;
    }

    public final void setLastRead(LastRead lastRead) {
        this.lastRead = lastRead;
    }


    public final Thread getThread() {
        return this.thread;
    }

    public final void setThread(Thread thread) {
        this.thread = thread;
    }


}
