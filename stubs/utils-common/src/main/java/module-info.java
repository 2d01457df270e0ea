/**
 * Stand-in for the module com.e1c.g5rt.utils.common, which can't be had: helpers for decimals and
 * UUIDs.
 */
module com.e1c.g5rt.utils.common {
    exports com.e1c.g5rt.utils.common;
}
