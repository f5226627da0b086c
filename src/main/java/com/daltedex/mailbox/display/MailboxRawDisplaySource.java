package com.daltedex.mailbox.display;

import com.daltedex.api.channel.ChannelTextLimits;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.nio.charset.StandardCharsets;

/**
 * Optional raw reader for Mailbox display sources that can provide their data as JSON.
 */
public interface MailboxRawDisplaySource {
    /** Returns the source's reading as JSON, or the empty string when it is unavailable. */
    String readRaw(DisplayLinkContext context);

    /**
     * Returns "" for null and a fixed error object when either channel limit is exceeded; the text
     * is never truncated, since a cut would break the JSON.
     */
    static String bounded(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.codePointCount(0, raw.length()) > ChannelTextLimits.maximumCodePoints()
                || raw.getBytes(StandardCharsets.UTF_8).length > ChannelTextLimits.maximumUtf8Bytes()
                ? "{\"error\":\"content_limit\"}" : raw;
    }
}
