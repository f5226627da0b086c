/*
 * Describes one channel's two frequency boards and its display flags, and registers the data
 * attachment that stores a whole XaeroReceiverChannels value. Boards are reduced to single-item
 * copies on construction and copied again when read, so callers cannot change the stored stacks.
 */
package com.daltedex.xaero;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Two frequency boards and display preferences of one Xaero receiver channel. */
public record XaeroReceiverData(ItemStack first, ItemStack second, boolean worldMap, boolean minimap, boolean longSignal,
    boolean entryAlert) {

    /**
     * Here both displays start enabled, while the codec below reads a missing display flag as
     * false.
     */
    public static final XaeroReceiverData EMPTY = new XaeroReceiverData(ItemStack.EMPTY, ItemStack.EMPTY, true, true, false);

    public static final Codec<XaeroReceiverData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("first", ItemStack.EMPTY).forGetter(XaeroReceiverData::first),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("second", ItemStack.EMPTY).forGetter(XaeroReceiverData::second),
        Codec.BOOL.optionalFieldOf("enabled", false).forGetter(XaeroReceiverData::worldMap),
        Codec.BOOL.optionalFieldOf("minimap", false).forGetter(XaeroReceiverData::minimap),
        Codec.BOOL.optionalFieldOf("long_signal", false).forGetter(XaeroReceiverData::longSignal),
        Codec.BOOL.optionalFieldOf("entry_alert", false).forGetter(XaeroReceiverData::entryAlert)
    ).apply(instance, XaeroReceiverData::new));

    public XaeroReceiverData(ItemStack first, ItemStack second, boolean worldMap, boolean minimap, boolean longSignal) {
        this(first, second, worldMap, minimap, longSignal, false);
    }

    public XaeroReceiverData {
        // Because this happens here, every with-method and the codec also get single-count copies;
        // null or empty stacks become ItemStack.EMPTY.
        first = single(first);
        second = single(second);
    }

    /**
     * Returns a copy, so changing the result does not alter this record; second() does the same.
     */
    public ItemStack first() {
        return first.copy();
    }

    public ItemStack second() {
        return second.copy();
    }

    public XaeroReceiverData withDisplay(boolean worldMap, boolean minimap) {
        return new XaeroReceiverData(first, second, worldMap, minimap, longSignal, entryAlert);
    }

    public XaeroReceiverData withEntryAlert(boolean entryAlert) {
        return new XaeroReceiverData(first, second, worldMap, minimap, longSignal, entryAlert);
    }

    public XaeroReceiverData withLongSignal(boolean longSignal) {
        return new XaeroReceiverData(first, second, worldMap, minimap, longSignal, entryAlert);
    }

    public XaeroReceiverData withFrequencies(ItemStack first, ItemStack second) {
        return new XaeroReceiverData(first, second, worldMap, minimap, longSignal, entryAlert);
    }

    public static ItemStack single(ItemStack stack) {
        // A stack of 5 boards becomes a new stack of 1, and the argument itself is left unchanged.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "create_afn");

    /**
     * New holders start from XaeroReceiverChannels.EMPTY. Data is saved with the combined codec,
     * so older single-settings data still loads, and copyOnDeath carries the channels over to a
     * respawned player.
     */
    public static final Supplier<AttachmentType<XaeroReceiverChannels>> SETTINGS = TYPES.register(
        "xaero_receiver",
        () -> AttachmentType.builder(() -> XaeroReceiverChannels.EMPTY)
            .serialize(XaeroReceiverChannels.CODEC)
            .copyOnDeath()
            .build()
    );

    /**
     * Must be called with the mod event bus during setup, or SETTINGS never resolves.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

}
