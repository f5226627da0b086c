package com.daltedex.compat.netmusic.display;

import com.daltedex.compat.netmusic.NetMusicCompat;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Exposes a big megaphone's stream as a Display Link source: a single JSON line
 * with the stream URL, name, range and broadcasting flag. Yields an empty line
 * if there is no level, the block is not a megaphone, or anything throws.
 */
public final class MegaphoneDisplaySource extends DisplaySource implements MailboxRawDisplaySource {

    /** The megaphone JSON line as plain text, or {@code ""} if there is none. */
    @Override
    public String readRaw(DisplayLinkContext context) {
        // A null stats is passed because the JSON line does not depend on the target's size.
        List<MutableComponent> text = provideText(context, null);
        // provideText always returns one element, so the empty check is only a guard; an empty
        // component yields "".
        return text.isEmpty() ? "" : text.getFirst().getString();
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // LinkageError is caught too, so a missing or changed NetMusic class turns into an empty
        // line instead of failing the Display Link tick.
        try {
            Level level = context.level();
            if (level == null) {
                return List.of(Component.empty());
            }
            BlockEntity megaphone = level.getBlockEntity(context.getSourcePos());
            if (!NetMusicCompat.isMegaphone(megaphone)) {
                return List.of(Component.empty());
            }
            // Only the URL and name are escaped; range is an int and broadcasting a boolean, so
            // both print as bare JSON literals, e.g.
            // {"url":"...","name":"...","range":64,"broadcasting":true}.
            String stream = "{\"url\":\"" + escape(NetMusicCompat.streamUrl(megaphone)) + "\",\"name\":\""
                    + escape(NetMusicCompat.displayName(megaphone)) + "\",\"range\":"
                    + NetMusicCompat.maxRange(megaphone) + ",\"broadcasting\":"
                    + NetMusicCompat.broadcasting(megaphone) + "}";
            return List.of(Component.literal(stream));
        } catch (RuntimeException | LinkageError failure) {
            return List.of(Component.empty());
        }
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Re-reads every 100 ticks even without a source change.
        return 100;
    }

    /** Minimal JSON string escape so the stream URL/name can't break the blob. */
    private static String escape(final String value) {
        // Null and empty both give "", so a missing URL still yields a well-formed "url":"".
        if (value == null || value.isEmpty()) {
            return "";
        }
        // The extra 8 leaves room for a few escape backslashes before the builder grows.
        final StringBuilder out = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            final char c = value.charAt(index);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
