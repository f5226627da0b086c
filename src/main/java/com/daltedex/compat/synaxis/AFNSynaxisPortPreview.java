package com.daltedex.compat.synaxis;

/// Packs a channel name and a preview value into one string, split by a unit separator.
final class AFNSynaxisPortPreview {

    /**
     * The unit separator is unlikely to appear in a channel label, so the first one splits name
     * from value.
     */
    private static final char SEPARATOR = '\u001F';
    private static final int MAX_VALUE_LENGTH = 128;

    private AFNSynaxisPortPreview() {}

    /// Builds the delimited preview payload carried by an otherwise neutral port summary.
    static String encode(String descriptorLabel, String value) {
        var channel = channelName(descriptorLabel);
        var safeValue = value == null ? "" : value;
        // Values are cut to 128 characters; a 200 character value keeps its first 128.
        if (safeValue.length() > MAX_VALUE_LENGTH) safeValue = safeValue.substring(0, MAX_VALUE_LENGTH);
        // With no channel name the value is returned without a separator, and decode then reports
        // the channel as "?".
        return channel.isEmpty() ? safeValue : channel + SEPARATOR + safeValue;
    }

    /// Recovers the channel prefix and value text from a port summary preview.
    static Decoded decode(String encoded) {
        if (encoded == null) return new Decoded("?", "");
        var separator = encoded.indexOf(SEPARATOR);
        // A separator at index 0 means an empty channel, handled like no separator.
        if (separator <= 0) return new Decoded("?", encoded);
        var channel = encoded.substring(0, separator).trim();
        var value = encoded.substring(separator + 1);
        return new Decoded(channel.isEmpty() ? "?" : channel, value);
    }

    private static String channelName(String descriptorLabel) {
        if (descriptorLabel == null) return "";
        var cleaned = descriptorLabel.trim();
        // Only one trailing direction tag is stripped, so "Thrust [receive]" becomes "Thrust".
        if (cleaned.endsWith(" [receive]")) cleaned = cleaned.substring(0, cleaned.length() - " [receive]".length());
        else if (cleaned.endsWith(" [publish]"))
            cleaned = cleaned.substring(0, cleaned.length() - " [publish]".length());
        return cleaned;
    }

    record Decoded(String channel, String value) {}
}
