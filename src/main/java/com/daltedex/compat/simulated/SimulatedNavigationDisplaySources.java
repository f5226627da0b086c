/*
 * Adds two Create display sources, one for the navigation table's own projected position and one
 * for its target position, registered only when Simulated is loaded. register must run first, and
 * attach then binds both sources to Simulated's navigation_table block entity type once that type
 * exists and the reflected getters have been resolved. If attach fails it can be called again
 * until it succeeds. Both sources read through Readout and produce "x,y,z" text, or an empty
 * string whenever anything is missing.
 */
package com.daltedex.compat.simulated;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SimulatedNavigationDisplaySources {
    /**
     * Resolved lazily by Readout; it is never loaded when Simulated is absent.
     */
    private static final String TYPE = "dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity";
    private static final DeferredRegister<DisplaySource> SOURCES =
            DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
    private static final DeferredHolder<DisplaySource, NavigationSource> POSITION =
            SOURCES.register("navigation_table_position", () -> new NavigationSource(false));
    private static final DeferredHolder<DisplaySource, NavigationSource> TARGET =
            SOURCES.register("navigation_table_target", () -> new NavigationSource(true));
    private static boolean registered;
    private static boolean attached;

    private SimulatedNavigationDisplaySources() {
    }

    public static void register(IEventBus modBus) {
        if (registered || !ModList.get().isLoaded("simulated")) {
            return;
        }
        SOURCES.register(modBus);
        registered = true;
    }

    public static void attach() {
        // attached is only set on success, so calling again before the block entity type exists
        // simply retries.
        if (attached || !registered) {
            return;
        }
        Optional<BlockEntityType<?>> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("simulated", "navigation_table"));
        if (type.isPresent() && Readout.resolve()) {
            DisplaySource.BY_BLOCK_ENTITY.add(type.get(), POSITION.get());
            DisplaySource.BY_BLOCK_ENTITY.add(type.get(), TARGET.get());
            attached = true;
        }
    }

    private static final class NavigationSource extends DisplaySource implements MailboxRawDisplaySource {
        /**
         * true selects getTargetPosition and false selects getProjectedSelfPos.
         */
        private final boolean target;

        private NavigationSource(boolean target) {
            this.target = target;
        }

        @Override
        public String readRaw(DisplayLinkContext context) {
            try {
                if (context == null || !(context.level() instanceof ServerLevel level)) {
                    return "";
                }
                BlockPos pos = context.getSourcePos();
                if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    return "";
                }
                return Readout.read(level.getBlockEntity(pos), target);
            } catch (RuntimeException | LinkageError failure) {
                return "";
            }
        }

        @Override
        public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
            return List.of(Component.literal(readRaw(context)));
        }

        @Override
        public int getPassiveRefreshTicks() {
            // Refreshes once a second at 20 ticks per second.
            return 20;
        }
    }

    private static final class Readout {
        /**
         * Uses double-checked locking. resolved is volatile and written after the methods, so a
         * thread that sees true also sees the methods. A failure is cached with type left null.
         */
        private static volatile boolean resolved;
        private static Class<?> type;
        private static java.lang.reflect.Method self;
        private static java.lang.reflect.Method target;
        private static java.lang.reflect.Method x;
        private static java.lang.reflect.Method y;
        private static java.lang.reflect.Method z;

        private static boolean resolve() {
            if (resolved) {
                return type != null;
            }
            synchronized (Readout.class) {
                if (!resolved) {
                    try {
                        ClassLoader loader = SimulatedNavigationDisplaySources.class.getClassLoader();
                        type = Class.forName(TYPE, false, loader);
                        self = type.getMethod("getProjectedSelfPos");
                        target = type.getMethod("getTargetPosition", boolean.class);
                        Class<?> vec = Class.forName("net.minecraft.world.phys.Vec3", false, loader);
                        x = vec.getMethod("x");
                        y = vec.getMethod("y");
                        z = vec.getMethod("z");
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                        type = null;
                    }
                    resolved = true;
                }
                return type != null;
            }
        }

        private static String read(BlockEntity block, boolean targetPosition) {
            // A block entity of any other class reads as an empty string.
            if (!resolve() || block == null || !type.isInstance(block)) {
                return "";
            }
            try {
                // The target getter is always called with TRUE.
                Object vector = targetPosition ? target.invoke(block, Boolean.TRUE) : self.invoke(block);
                if (vector == null) {
                    return "";
                }
                double px = number(x.invoke(vector));
                double py = number(y.invoke(vector));
                double pz = number(z.invoke(vector));
                // Getters that return non-numbers become NaN, and any non-finite axis yields an
                // empty string rather than reaching BigDecimal.
                if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)) {
                    return "";
                }
                return MailboxRawDisplaySource.bounded(coordinate(px) + "," + coordinate(py) + "," + coordinate(pz));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return "";
            }
        }

        /**
         * Any Number is widened to double; anything else becomes NaN so the finiteness check
         * rejects it.
         */
        private static double number(Object value) {
            return value instanceof Number n ? n.doubleValue() : Double.NaN;
        }

        private static String coordinate(double value) {
            // Trailing zeros are stripped and scientific notation is avoided: 12.0 becomes "12",
            // 64.50 becomes "64.5", and 1.0E7 becomes "10000000".
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
    }
}
