package com.daltedex.network;

import java.util.UUID;

public interface AFNWirelessEndpoint {
    UUID afnWirelessOwnerId();

    /**
     * Returns true only when both objects are endpoints with equal non-null owner identities.
     */
    static boolean sameOwner(Object first, Object second) {
        if (!(first instanceof AFNWirelessEndpoint leftEndpoint)
                || !(second instanceof AFNWirelessEndpoint rightEndpoint)) {
            return false;
        }
        UUID left = leftEndpoint.afnWirelessOwnerId();
        UUID right = rightEndpoint.afnWirelessOwnerId();
        // A null owner on either side never matches, even when both are null.
        return left != null && right != null && left.equals(right);
    }
}
