// Stand-in for the PinLockView library (com.andrognito.pinlockview), which is not served here: only the members this app calls.
package com.andrognito.pinlockview;

/** Told of every change to the PIN being typed on a {@link PinLockView}. */
public interface PinLockListener {
    /** The PIN reached its full length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
