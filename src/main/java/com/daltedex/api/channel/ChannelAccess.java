package com.daltedex.api.channel;

/** Player-relative AFN channel access rights. Write access implies read access. */
public record ChannelAccess(boolean authenticated, boolean canRead, boolean canWrite) {
    /**
     * Rejects write access without read access, for example (true, false, true).
     */
    public ChannelAccess {
        if (canWrite && !canRead) {
            throw new IllegalArgumentException("AFN write access implies read access");
        }
    }
}
