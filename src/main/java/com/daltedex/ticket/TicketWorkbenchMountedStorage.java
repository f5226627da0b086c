/*
 * Lets a ticketing device's workbench depot keep its held item while the block is part of a moving
 * contraption, accepting only tickets. Type.mount copies the depot's stack when the block is
 * mounted, WORKBENCH_CODEC saves that single stack under "value", and unmount and afterSync write
 * it back into the server or client block entity's depot. The storage type is added through a
 * deferred register, so register must be called on the mod event bus before TYPE is used.
 */
package com.daltedex.ticket;

import com.daltedex.block.entity.TicketWorkbenchDepot;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.contraption.storage.item.MountedItemStorageType;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.storage.DepotMountedStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TicketWorkbenchMountedStorage extends DepotMountedStorage {

	/**
	 * Serialises the storage as one optional stack, so an empty depot round-trips as an empty
	 * stack.
	 */
	private static final MapCodec<TicketWorkbenchMountedStorage> WORKBENCH_CODEC =
		ItemStack.OPTIONAL_CODEC
			.xmap(TicketWorkbenchMountedStorage::new, DepotMountedStorage::getItem)
			.fieldOf("value");

	private static final DeferredRegister<MountedItemStorageType<?>> TYPES =
		DeferredRegister.create(CreateRegistries.MOUNTED_ITEM_STORAGE_TYPE, "create_afn");

	private static final DeferredHolder<MountedItemStorageType<?>, Type> TYPE =
		TYPES.register("ticket_workbench", Type::new);

	// Anything that is not a ticket is dropped from the stored stack
	private TicketWorkbenchMountedStorage(ItemStack stack) {
		super(TYPE.get(), TicketWorkbenchDepot.isTicket(stack) ? stack : ItemStack.EMPTY);
	}

	public static void register(IEventBus bus) {
		TYPES.register(bus);
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		return TicketWorkbenchDepot.isTicket(stack) && super.isItemValid(slot, stack);
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		// A rejected stack is returned whole as the remainder, meaning nothing was inserted.
		return isItemValid(slot, stack) ? super.insertItem(slot, stack, simulate) : stack;
	}

	@Override
	public void setStackInSlot(int slot, ItemStack stack) {
		// Clearing with an empty stack is always allowed; setting a non-ticket is silently
		// ignored.
		if (stack.isEmpty() || isItemValid(slot, stack))
			super.setStackInSlot(slot, stack);
	}

	public void unmount(Level level, BlockState state, BlockPos pos, BlockEntity entity) {
		restore(entity);
	}

	public void afterSync(Contraption contraption, BlockPos pos) {
		restore(contraption.getBlockEntityClientSide(pos));
	}

	/**
	 * Copies the stored stack into the depot, or empties the depot, then marks the block entity
	 * changed so the result is saved.
	 */
	private void restore(BlockEntity entity) {
		if (entity instanceof TicketingDeviceBlockEntity table
			&& table.workbenchDepot() != null) {
			ItemStack stack = getItem();
			if (stack.isEmpty())
				table.workbenchDepot()
					.removeHeldItem();
			else
				table.workbenchDepot()
					.setCenteredHeldItem(new TransportedItemStack(stack.copy()));
			table.setChanged();
		}
	}

	private static final class Type extends MountedItemStorageType<TicketWorkbenchMountedStorage> {
		private Type() {
			super(WORKBENCH_CODEC);
		}

		@Override
		public TicketWorkbenchMountedStorage mount(Level level, BlockState state, BlockPos pos,
			BlockEntity entity) {
			// Blocks without a workbench depot get no storage, signalled by null.
			return entity instanceof TicketingDeviceBlockEntity table
				&& table.workbenchDepot() != null
					? new TicketWorkbenchMountedStorage(
						table.workbenchDepot()
							.getHeldItemStack()
							.copy())
					: null;
		}
	}
}
