/*
 * Binds merchant items (trade counters and table cloths) to a train station position stored in the
 * item's custom data, and keeps a reverse index for each server level from stations to the
 * merchant block entities bound to them. Right-clicking a station with a merchant item writes the
 * binding, or clears it while sneaking. Placed counters read it back through placementStation,
 * which checks dimension, range and that a station still stands there. Merchant block entities
 * report binding changes through changed and removal through remove, which keep the two maps of
 * each Index in step; counters and cloths read that index, and a level unload drops it.
 */
package com.daltedex.trading;

import com.daltedex.AFNItems;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockItem;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_afn")
public final class TradingStations
{
    private static final String STATION = "AfnTradeStation";
    private static final String DIMENSION = "AfnTradeDimension";
    private static final String STATION_NAME = "AfnTradeStationName";
    /**
     * One Index per server level, created lazily by index and dropped only when the level unloads.
     */
    private static final Map<ServerLevel, Index> LEVELS = new HashMap<>();

    private TradingStations() {}

    public static boolean isMerchantItem(final ItemStack stack)
    {
        return stack.is(AFNItems.TRADE_COUNTER.get()) || stack.getItem() instanceof TableClothBlockItem;
    }

    public static boolean inRange(final BlockPos merchant, final BlockPos station)
    {
        // The reach is 3.5 times the configured package port range, compared squared to avoid a
        // square root; a config value of 4 gives 14 blocks, so distSqr up to 196 passes.
        final double range = 3.5D * AllConfigs.server().logistics.packagePortRange.get();
        return merchant.distSqr(station) <= range * range;
    }

    @Nullable
    public static BlockPos boundStation(final Level level, final ItemStack stack)
    {
        final CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // Both keys must be present; a stack carrying only a position counts as unbound.
        if (custom == null || !custom.contains(STATION) || !custom.contains(DIMENSION))
            return null;

        final CompoundTag tag = custom.copyTag();
        final ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
        // A binding written in another dimension yields null, so the same coordinates in a
        // different dimension are never used; an unparsable dimension string gives null from
        // tryParse, which never equals the level's location.
        return level.dimension().location().equals(dimension) ? BlockPos.of(tag.getLong(STATION)) : null;
    }

    public static void writeBinding(final Level level, final ItemStack stack, final BlockPos station)
    {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putLong(STATION, station.asLong());
            tag.putString(DIMENSION, level.dimension().location().toString());
            // The station name is captured at bind time, or an empty string when the station has
            // none, so the placed counter can show it without reading the station again.
            tag.putString(STATION_NAME, stationName(level, station).orElse(""));
        });
    }

    public static Optional<String> stationName(final Level level, final BlockPos pos)
    {
        // Checking hasChunkAt first means asking for a name never loads the station's chunk.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof StationBlockEntity station))
            return Optional.empty();
        final GlobalStation point = station.getStation();
        return point == null || point.name.isBlank() ? Optional.empty() : Optional.of(point.name);
    }

    @Nullable
    public static BlockPos placementStation(final Level level, final BlockPos merchant, final ItemStack stack)
    {
        final BlockPos station = boundStation(level, stack);
        // Null when unbound or out of range; if the station's chunk is unloaded the binding is
        // accepted as is, and only a loaded chunk without a station block entity rejects it.
        return station == null || !inRange(merchant, station) ? null : level.hasChunkAt(station)
                && !(level.getBlockEntity(station) instanceof StationBlockEntity) ? null : station;
    }

    public static void bindPlacedCounter(final TradeCounterBlockEntity counter, final ItemStack stack)
    {
        final Level level = counter.getLevel();
        // Only the server side binds, so client block entities never get a station.
        if (!(level instanceof ServerLevel))
            return;
        final CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // The stored name is passed even when placementStation rejects the binding; getString
        // gives an empty string when the key is absent.
        counter.bindStation(placementStation(level, counter.getBlockPos(), stack),
                custom.copyTag().getString(STATION_NAME));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void bindHand(final PlayerInteractEvent.RightClickBlock event)
    {
        final Player player = event.getEntity();
        final ItemStack stack = event.getItemStack();
        final Level level = event.getLevel();
        // Anything other than a main-hand, building-capable, non-spectator player using a merchant
        // item on a station falls through to normal interaction.
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.mayBuild() || player.isSpectator()
                || !isMerchantItem(stack) || !(level.getBlockEntity(event.getPos()) instanceof StationBlockEntity))
            return;

        // Cancelling on both sides stops both the station's own use and placing the held item; the
        // client then returns, so only the server edits the stack.
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        event.setCanceled(true);
        if (level.isClientSide)
            return;

        if (player.isShiftKeyDown())
        {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.remove(STATION);
                tag.remove(DIMENSION);
                tag.remove(STATION_NAME);
            });
            player.displayClientMessage(
                    Component.translatable("gui.create_afn.trading.station_cleared"), true);
        }
        else
        {
            writeBinding(level, stack, event.getPos());
            player.displayClientMessage(
                    Component.translatable("gui.create_afn.trading.station_bound"), true);
        }
        // Marks the inventory dirty so the edited custom data is synced.
        player.getInventory().setChanged();
    }

    public static void changed(final TradeCounterBlockEntity counter)
    {
        index(counter, counter.station());
    }

    public static void changed(final TableClothBlockEntity cloth)
    {
        // The cloth's binding is read through TableClothStationAccess, so every
        // TableClothBlockEntity passed here must implement it.
        index(cloth, ((TableClothStationAccess) cloth).afnTradeStation());
    }

    /**
     * No Index is created just to record an unbound merchant, an unchanged binding returns early,
     * and otherwise the old entry is removed before the new one is added, so a merchant sits under
     * at most one station.
     */
    private static void index(final BlockEntity merchant, @Nullable final BlockPos station)
    {
        if (!(merchant.getLevel() instanceof ServerLevel level))
            return;
        Index index = LEVELS.get(level);
        if (index == null && station == null)
            return;
        if (index == null)
            LEVELS.put(level, index = new Index());
        final BlockPos previous = index.bindings.get(merchant);
        if (station != null && station.equals(previous))
            return;
        unindex(index, merchant);
        if (station == null)
            return;
        index.bindings.put(merchant, station);
        // LinkedHashSet keeps merchants in binding order, which is the order counters and cloths
        // return them.
        index.merchants.computeIfAbsent(station, p -> new LinkedHashSet<>()).add(merchant);
    }

    public static void remove(final BlockEntity merchant)
    {
        if (!(merchant.getLevel() instanceof ServerLevel level))
            return;
        final Index index = LEVELS.get(level);
        if (index != null)
            unindex(index, merchant);
    }

    private static void unindex(final Index index, final BlockEntity merchant)
    {
        final BlockPos station = index.bindings.remove(merchant);
        if (station == null)
            return;
        // Once a merchant is found in bindings, a set for its station is always present, because
        // index adds to both maps together.
        final Set<BlockEntity> merchants = index.merchants.get(station);
        merchants.remove(merchant);
        // Empty station sets are dropped so the merchants map holds no empty keys.
        if (merchants.isEmpty())
            index.merchants.remove(station);
    }

    public static List<TradeCounterBlockEntity> counters(final ServerLevel level, final BlockPos station)
    {
        return merchants(level, station, TradeCounterBlockEntity.class);
    }

    public static List<TableClothBlockEntity> cloths(final ServerLevel level, final BlockPos station)
    {
        return merchants(level, station, TableClothBlockEntity.class);
    }

    private static <T extends BlockEntity> List<T> merchants(final ServerLevel level, final BlockPos station,
                                                             final Class<T> type)
    {
        final Index index = LEVELS.get(level);
        // An unloaded or demolished station yields no merchants even if stale bindings remain.
        if (index == null || !level.hasChunkAt(station)
                || !(level.getBlockEntity(station) instanceof StationBlockEntity))
            return List.of();

        return index.merchants.getOrDefault(station, Set.of()).stream()
                .filter(merchant -> type.isInstance(merchant) && !merchant.isRemoved()
                        && inRange(merchant.getBlockPos(), station)
                        && level.hasChunkAt(merchant.getBlockPos())
                        && level.getBlockEntity(merchant.getBlockPos()) == merchant)
                .map(type::cast)
                .toList();
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event)
    {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        LEVELS.remove(level);
        // Trade inventory protection for the level is cleared along with the index.
        TradeInventoryProtection.unload(level);
    }

    private static final class Index
    {
        /**
         * Inverse maps: merchant to its station, and station to its merchants; index and unindex
         * always update both.
         */
        private final Map<BlockEntity, BlockPos> bindings = new HashMap<>();
        private final Map<BlockPos, Set<BlockEntity>> merchants = new HashMap<>();
    }
}
