/*
 * Empty marker interface: implementing it only adds this type and no methods.
 */
package com.daltedex.network;

public interface AFNSlotOnlyActor {
}
