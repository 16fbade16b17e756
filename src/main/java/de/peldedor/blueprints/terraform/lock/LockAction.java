/*
 * Commands that can be sent to a lock.
 */
package de.peldedor.blueprints.terraform.lock;

/** Befehle an eine Schleuse. */
public enum LockAction {
    OPEN_LOWER, CLOSE_LOWER, OPEN_UPPER, CLOSE_UPPER,
    FILL, DRAIN,
    PASS_UP, PASS_DOWN, NEXT,
    STOP, WAIT
}
