/*
 * Lists the steps of a node system-information query, from MAC address through system GUID.
 */
package priroto;

enum GetNodeSysInfoPhase {
    GET_MAC_ADDRESS,
    GET_DEVICE_MODEL,
    GET_PRODUCT_SERIAL,
    GET_USER_DEFINED_TAG,
    GET_SYSTEM_GUID
}
