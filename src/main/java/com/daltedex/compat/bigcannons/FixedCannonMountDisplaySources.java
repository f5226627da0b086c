/*
 * Registers two Create display sources, one for a fixed cannon mount's yaw and one for its pitch,
 * and attaches them to a mount block entity type so display links can show the angles. Each source
 * reads its angle through FixedCannonMountConfigAdapter.readAngle and renders it as an integer
 * string, or as an empty string whenever the angle cannot be read.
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

public final class FixedCannonMountDisplaySources {
  /**
   * Both sources are registered under the create_afn namespace; register must add this register to
   * the mod bus before attach can call get on the holders.
   */
  private static final DeferredRegister<DisplaySource> SOURCES =
      DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");

  private static final DeferredHolder<DisplaySource, CannonSource> YAW = SOURCES.register(
      "fixed_cannon_yaw", () -> new CannonSource(true));
  private static final DeferredHolder<DisplaySource, CannonSource> PITCH = SOURCES.register(
      "fixed_cannon_pitch", () -> new CannonSource(false));
  /**
   * These flags make register and attach each run at most once. attach returns early while
   * BigCannonsCompat has no adapter and leaves attached false, so a later call can still attach.
   */
  private static boolean registered;
  private static boolean attached;

  private FixedCannonMountDisplaySources() {
  }

  public static void register(IEventBus modBus) {
    if (registered) return;
    SOURCES.register(modBus);
    registered = true;
  }

  public static void attach(BlockEntityType<?> type) {
    if (attached || BigCannonsCompat.adapter() == null) return;
    DisplaySource.BY_BLOCK_ENTITY.add(type, YAW.get());
    DisplaySource.BY_BLOCK_ENTITY.add(type, PITCH.get());
    attached = true;
  }

  private static final class CannonSource extends DisplaySource implements MailboxRawDisplaySource {
    private final boolean horizontal;

    private CannonSource(boolean horizontal) {
      this.horizontal = horizontal;
    }

    @Override
    public String readRaw(DisplayLinkContext context) {
      try {
        if (context == null || !(context.level() instanceof ServerLevel level)) return "";
        BlockPos pos = context.getSourcePos();
        // Avoid loading chunks just to read the display value
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return "";
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Number value = FixedCannonMountConfigAdapter.readAngle(blockEntity, horizontal);
        return value == null ? "" : Integer.toString(value.intValue());
      } catch (RuntimeException | LinkageError failure) {
        return "";
      }
    }

    public List<MutableComponent> provideText(
        DisplayLinkContext context,
        DisplayTargetStats stats) {
      // The display text is the same raw string as readRaw, so an unreadable angle shows as empty
      // text.
      return List.of(Component.literal(readRaw(context)));
    }

    @Override
    public int getPassiveRefreshTicks() {
      // The value is re-read every 10 ticks.
      return 10;
    }
  }
}
