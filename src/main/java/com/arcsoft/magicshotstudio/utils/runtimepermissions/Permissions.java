package com.arcsoft.magicshotstudio.utils.runtimepermissions;

/**
 * Outcome of a permission lookup; NOT_FOUND is kept apart from DENIED.
 */
enum Permissions {
    /**
     * Permission is granted.
     */
    GRANTED,
    /**
     * Permission is denied.
     */
    DENIED,
    /**
     * Permission is not found.
     */
    NOT_FOUND,
}
