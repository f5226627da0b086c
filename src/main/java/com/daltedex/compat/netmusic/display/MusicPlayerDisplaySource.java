/*
 * Reads one chosen value from a music player block entity on the server and hands it to a Display
 * Link as a single line of text. readRaw does the guarded lookup, provideText wraps its result,
 * and the name and refresh period come from the reading fixed at construction.
 */
package com.daltedex.compat.netmusic.display;

import com.daltedex.compat.netmusic.MusicPlayerReading;
import com.daltedex.compat.netmusic.NetMusicPlayerReadout;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Exposes one {@link MusicPlayerReading} of a NetMusic music player as a Create
 * Display Link readout.
 *
 * Any failure, a non-server level or an unloaded chunk yields {@code ""}.
 */
public final class MusicPlayerDisplaySource extends DisplaySource implements MailboxRawDisplaySource {

    /**
     * Fixed at construction; selects what readRaw extracts, the translated name and the refresh
     * period.
     */
    private final MusicPlayerReading reading;

    public MusicPlayerDisplaySource(MusicPlayerReading reading) {
        this.reading = reading;
    }

    @Override
    public String readRaw(DisplayLinkContext context) {
        try {
            // The pattern match rejects a null context and any non-server level, and binds the
            // server level for the steps below.
            if (context == null || !(context.level() instanceof ServerLevel level)) {
                return "";
            }
            BlockPos pos = context.getSourcePos();
            // An arithmetic right shift by 4 turns block coordinates into chunk coordinates, e.g.
            // x=37 gives chunk 2 and x=-1 gives chunk -1, so the block entity lookup only runs
            // when that chunk is present.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return "";
            }
            // Whatever block entity sits here, of any kind or null, goes to NetMusicPlayerReadout,
            // which turns it into text for this reading.
            return NetMusicPlayerReadout.read(level.getBlockEntity(pos), reading);
        } catch (RuntimeException | LinkageError failure) {
            return "";
        }
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Always exactly one line, empty on any failure, so the target receives a blank line
        // rather than none.
        return List.of(Component.literal(readRaw(context)));
    }

    @Override
    public Component getName() {
        return Component.translatable(reading.translationKey());
    }

    @Override
    public int getPassiveRefreshTicks() {
        return reading.refreshTicks();
    }
}
