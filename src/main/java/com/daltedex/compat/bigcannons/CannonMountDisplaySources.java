/*
 * Registers three Create display sources under "create_afn" and attaches them to one block entity
 * type, so a display link can show a cannon mount's yaw, pitch or assembled state as text.
 * register must run on the mod bus before attach; until then attach does nothing. attach also does
 * nothing while BigCannonsCompat is unavailable, and it succeeds at most once. Each source reads
 * through BigCannonsCompat.cannonAdapter and returns an empty string on missing input, an unloaded
 * chunk, or any runtime or linkage error.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CannonMountDisplaySources {
    private static final DeferredRegister<DisplaySource> SOURCES =
        DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");

    /**
     * The suppliers run only when the registry fires, so get() on these holders is used only
     * inside attach, after register.
     */
    private static final DeferredHolder<DisplaySource, CannonSource> YAW =
        SOURCES.register("cannon_mount_yaw", () -> new CannonSource(Reading.YAW));
    private static final DeferredHolder<DisplaySource, CannonSource> PITCH =
        SOURCES.register("cannon_mount_pitch", () -> new CannonSource(Reading.PITCH));
    private static final DeferredHolder<DisplaySource, CannonSource> ASSEMBLED =
        SOURCES.register("cannon_mount_assembled", () -> new CannonSource(Reading.ASSEMBLED));

    private static boolean registered;
    /**
     * After the first successful attach, later calls for other block entity types are ignored.
     */
    private static boolean attached;

    private CannonMountDisplaySources() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        SOURCES.register(modBus);
        registered = true;
    }

    public static void attach(BlockEntityType<?> type) {
        if (!registered || attached || !BigCannonsCompat.isAvailable()) {
            return;
        }
        DisplaySource.BY_BLOCK_ENTITY.add(type, YAW.get());
        DisplaySource.BY_BLOCK_ENTITY.add(type, PITCH.get());
        DisplaySource.BY_BLOCK_ENTITY.add(type, ASSEMBLED.get());
        attached = true;
    }

    private enum Reading {
        YAW,
        PITCH,
        ASSEMBLED
    }

    private static final class CannonSource extends DisplaySource implements MailboxRawDisplaySource {
        private final Reading reading;

        private CannonSource(Reading reading) {
            this.reading = reading;
        }

        /**
         * The availability check sits inside the try, so linkage errors from absent classes also
         * become an empty string.
         */
        @Override
        public String readRaw(DisplayLinkContext context) {
            try {
                CannonMountConfigAdapter adapter = BigCannonsCompat.cannonAdapter();
                if (!BigCannonsCompat.isAvailable() || adapter == null || context == null
                    || !(context.level() instanceof ServerLevel level)) {
                    return "";
                }
                BlockPos position = context.getSourcePos();
                // Converts block coordinates to chunk coordinates by shifting right 4 bits; x = 37
                // gives chunk 2. Checking hasChunk first means the block entity lookup never runs
                // for an absent chunk.
                if (!level.hasChunk(position.getX() >> 4, position.getZ() >> 4)) {
                    return "";
                }
                BlockEntity mount = level.getBlockEntity(position);

                // ASSEMBLED reads the running state. The other two read an angle, passing true for
                // yaw and false for pitch.
                Object result = reading == Reading.ASSEMBLED
                    ? adapter.readRunning(mount)
                    : adapter.readAngle(mount, reading == Reading.YAW);
                return result == null ? "" : result.toString();
            } catch (RuntimeException | LinkageError ignored) {
                return "";
            }
        }


        /**
         * Shows the raw string as a single literal line.
         */
        public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
            return List.of(Component.literal(readRaw(context)));
        }

        @Override
        public int getPassiveRefreshTicks() {
            // Asks for a passive refresh every 10 ticks.
            return 10;
        }

    }
}
