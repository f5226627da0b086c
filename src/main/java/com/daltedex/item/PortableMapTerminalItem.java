/*
 * Single-stack item for the portable map terminal. Using it asks the server to open a
 * configuration menu, and its work on each inventory tick is handed to PortableMapTerminalService.
 * State is read from the stack through PortableMapTerminalData for the re-equip check and the
 * tooltip.
 */
package com.daltedex.item;

import com.daltedex.network.terminal.PortableMapTerminalPackets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class PortableMapTerminalItem extends Item {
    public PortableMapTerminalItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client just consumes the use; the server decides whether the menu opens.
        if (level.isClientSide) return InteractionResultHolder.consume(stack);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        // The service must accept the stack as part of the player's own inventory, otherwise the
        // use fails and no menu is sent.
        if (!PortableMapTerminalService.isOwnedInventory(serverPlayer, stack))
            return InteractionResultHolder.fail(stack);
        PortableMapTerminalPackets.openConfigurationMenu(serverPlayer, stack);
        return InteractionResultHolder.consume(stack);
    }

    /** Re-equips only on a slot or item change, or when the terminal id is invalid or differs. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
                                               boolean slotChanged) {
        if (slotChanged || !ItemStack.isSameItem(oldStack, newStack)) return true;
        PortableMapTerminalData oldData = PortableMapTerminalData.from(oldStack);
        PortableMapTerminalData newData = PortableMapTerminalData.from(newStack);
        // Changes other than the id, such as mode or active state, keep the terminal in hand
        // without replaying the animation.
        return !PortableMapTerminalData.valid(oldData.id())
            || !oldData.id().equals(newData.id());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The service runs only on the server and only for player holders; super is still called
        // on both sides.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            PortableMapTerminalService.inventoryTick(player, stack);
        }
        super.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PortableMapTerminalData data = PortableMapTerminalData.from(stack);
        // The mode line appears only once the terminal has a custom name; its key is built from
        // the mode's serialized name, for example gui.create_afn.portable_terminal.mode.receive.
        if (!data.customName().isEmpty())
            tooltip.add(Component.translatable("item.create_afn.portable_map_terminal.mode",
                Component.translatable("gui.create_afn.portable_terminal.mode." + data.mode().getSerializedName()))
                .withStyle(ChatFormatting.GRAY));
        if (data.active())
            tooltip.add(Component.translatable("gui.create_afn.portable_terminal.active")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (data.infiniteRange())
            tooltip.add(Component.translatable("gui.create_afn.portable_terminal.infinite_range")
                .withStyle(ChatFormatting.GOLD));
    }
}
