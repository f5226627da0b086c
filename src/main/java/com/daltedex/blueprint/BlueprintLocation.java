/*
 * Identifies one frequency group slot by device key, editor location and side.
 */
package com.daltedex.blueprint;

record BlueprintLocation(String device, String path, int side) {
}
