/*
 * Checks a list of package-request lines on the server thread, groups them by destination address,
 * and sums identical items across lines. It then confirms that the network summary holds enough of
 * each item before asking LogisticsManager to choose packagers for each address. All collected
 * requests are performed together only if every address group finds packagers that are not too
 * busy, so a failure at any step submits nothing. The networkIdAt overloads resolve a network UUID
 * at a block position, first from a logistically linked behaviour and then from factory panel
 * slots, with mayInteractNetwork gating both on lock access.
 */
package com.daltedex.logistics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Validated entry point for submitting package requests to Create's logistics
 * networks. Create continues to own packager selection and package routing.
 */
public final class CreateLogisticsFacade {

	private static final UUID NIL_UUID = new UUID(0, 0);
	/**
	 * Request limits used by submit and RequestLine.valid: at most 64 lines, 1,000,000 per line,
	 * 4,000,000 across all lines, and addresses of at most 128 code points.
	 */
	private static final int MAX_LINES = 64;
	private static final int MAX_COUNT_PER_LINE = 1_000_000;
	private static final int MAX_TOTAL_COUNT = 4_000_000;
	private static final int MAX_ADDRESS_LENGTH = 128;

	private CreateLogisticsFacade() {
	}

	/**
	 * One package-request line: a single-count item template, the requested
	 * amount and the destination address.
	 */
	public record RequestLine(ItemStack stack, int count, String address) {
		/**
		 * The compact constructor turns a null stack into EMPTY, copies a non-empty stack and
		 * forces its count to 1 so the quantity lives only in count, and turns a null address into
		 * an empty string while trimming others, so valid() later rejects blank addresses.
		 */
		public RequestLine {
			stack = stack == null ? ItemStack.EMPTY : stack.copy();
			if (!stack.isEmpty())
				stack.setCount(1);
			address = address == null ? "" : address.trim();
		}

		public boolean valid() {
			// A line counts only if it names an item, asks for 1 to 1,000,000 of it and has an
			// address accepted by validAddress; for example count 0 or an address of only spaces
			// fails.
			return !stack.isEmpty() && count > 0 && count <= MAX_COUNT_PER_LINE
				&& validAddress(address);
		}

		@Override
		public ItemStack stack() {
			// Returns a copy so callers cannot change the record's template stack.
			return stack.copy();
		}
	}

	/** Validates and delegates a request using Create's live summary state. */
	public static boolean submit(ServerLevel level, UUID networkId,
		List<RequestLine> lines) {
		// Rejects before any work: a client-side level, a null or NIL_UUID network, and null,
		// empty or over-64-line lists.
		if (level == null || level.isClientSide() || !validUuid(networkId)
			|| lines == null || lines.isEmpty() || lines.size() > MAX_LINES)
			return false;
		MinecraftServer server = level.getServer();
		// Proceeds only on the server's own thread, where the live summary and packagers below are
		// read.
		if (server == null || !server.isSameThread())
			return false;

		LinkedHashMap<String, List<BigItemStack>> byAddress =
			new LinkedHashMap<>();
		List<BigItemStack> aggregate = new ArrayList<>();
		// The sum is a long so it cannot overflow before the MAX_TOTAL_COUNT check; with four
		// lines of 1,000,000 the total is exactly 4,000,000 and passes, but a fifth reaches
		// 5,000,000 and returns false.
		long total = 0;
		for (RequestLine line : lines) {
			if (line == null || !line.valid())
				return false;
			total += line.count();
			if (total > MAX_TOTAL_COUNT)
				return false;
			ItemStack exactStack = line.stack();
			// LinkedHashMap keeps address groups in first-seen order; lines with the same address
			// share one list, so each address becomes one order.
			byAddress.computeIfAbsent(line.address(), ignored -> new ArrayList<>())
				.add(new BigItemStack(exactStack, line.count()));
			// Equal items are summed across all addresses, so stock is checked against combined
			// demand rather than line by line.
			addAggregate(aggregate, exactStack, line.count());
		}
		if (byAddress.isEmpty())
			return false;

		InventorySummary summary = LogisticsManager.getSummaryOfNetwork(networkId, true);
		if (summary == null || summary.isEmpty())
			return false;
		for (BigItemStack requested : aggregate) {
			// Two addresses each asking for 40 of the same item aggregate to 80, so a network
			// holding 50 rejects the whole submission.
			if (summary.getCountOf(requested.stack) < requested.count)
				return false;
		}

		ArrayListMultimap<PackagerBlockEntity, PackagingRequest> requests =
			ArrayListMultimap.create();
		for (var entry : byAddress.entrySet()) {
			PackageOrderWithCrafts order = PackageOrderWithCrafts.simple(entry.getValue());
			if (order.isEmpty())
				return false;
			// Create chooses packagers for this address's order; an empty or null result stops the
			// whole submission.
			Multimap<PackagerBlockEntity, PackagingRequest> group =
				LogisticsManager.findPackagersForRequest(networkId, order, null,
					entry.getKey());
			if (group == null || group.isEmpty())
				return false;
			for (PackagerBlockEntity packager : group.keySet()) {
				// Any chosen packager too busy for a REDSTONE-type request aborts everything, so
				// no partial set is ever performed.
				if (packager == null
					|| packager.isTooBusyFor(LogisticallyLinkedBehaviour.RequestType.REDSTONE))
					return false;
			}
			// All groups go into one multimap so they are performed in a single call, only after
			// every address has passed.
			requests.putAll(group);
		}
		if (requests.isEmpty())
			return false;

		LogisticsManager.performPackageRequests(requests);
		return true;
	}

	/** Resolves the active network at a position without access checks. */
	public static UUID networkIdAt(Level level, BlockPos pos) {
		// A null player makes mayInteractNetwork return true, so no lock check happens.
		return networkIdAt(level, pos, null, null);
	}

	/** Resolves the active network at a position, honouring private-network access. */
	public static UUID networkIdAt(Level level, BlockPos pos, Player player) {
		// A null hit location means all panel slots are scanned instead of one.
		return networkIdAt(level, pos, null, player);
	}

	/**
	 * Resolves the active network at a position. A distinctly selected
	 * FactoryPanel slot fails closed instead of substituting another entry.
	 * Malformed identities and ambiguous panel networks also fail closed; one
	 * active valid network is accepted.
	 */
	public static UUID networkIdAt(Level level, BlockPos pos, Vec3 hitLocation,
		Player player) {
		if (level == null || pos == null)
			return null;
		LogisticallyLinkedBehaviour linked = BlockEntityBehaviour.get(level, pos,
			LogisticallyLinkedBehaviour.TYPE);
		// A linked behaviour wins when its frequency id is usable, Create deems the link valid and
		// the player may interact; otherwise the factory panel path is tried.
		if (linked != null && validUuid(linked.freqId)
			&& LogisticallyLinkedBehaviour.isValidLink(linked)
			&& mayInteractLinked(level, linked, player))
			return linked.freqId;

		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity instanceof FactoryPanelBlockEntity panel && panel.panels != null) {
			if (hitLocation != null) {
				// With a hit location only the aimed-at slot counts; an absent, inactive, unset or
				// locked-out slot yields null rather than another slot's network.
				FactoryPanelBlock.PanelSlot slot = FactoryPanelBlock.getTargetedSlot(pos,
					level.getBlockState(pos), hitLocation);
				FactoryPanelBehaviour targeted = panel.panels.get(slot);
				return targeted != null && targeted.active
					&& validUuid(targeted.network)
					&& mayInteractNetwork(level, targeted.network, player)
					? targeted.network : null;
			}

			// Without a hit location a network is returned only if all usable slots agree: two
			// active slots on different networks give null, while one usable slot or several on
			// the same network give that network.
			UUID candidate = null;
			for (FactoryPanelBehaviour behaviour : panel.panels.values()) {
				if (behaviour == null || !behaviour.active
					|| !validUuid(behaviour.network)
					|| !mayInteractNetwork(level, behaviour.network, player))
					continue;
				if (candidate != null && !candidate.equals(behaviour.network))
					return null;
				candidate = behaviour.network;
			}
			return candidate;
		}
		return null;
	}

	public static boolean mayInteractNetwork(Level level, UUID network, Player player) {
		// With no player, a null level or a client-side level, access is granted without checking
		// locks.
		if (player == null || level == null || level.isClientSide())
			return true;
		if (!validUuid(network))
			return false;
		// Networks that are not lockable are open to anyone; lockable ones defer to Create's
		// per-player check.
		if (!Create.LOGISTICS.isLockable(network))
			return true;
		return Create.LOGISTICS.mayInteract(network, player);
	}

	private static boolean mayInteractLinked(Level level,
		LogisticallyLinkedBehaviour linked, Player player) {
		return linked != null && mayInteractNetwork(level, linked.freqId, player);
	}

	private static void addAggregate(List<BigItemStack> aggregate, ItemStack stack,
		int count) {
		for (BigItemStack existing : aggregate) {
			// Matches on item and components, ignoring count, so equal templates merge into one
			// entry; a new entry stores its own copy of the stack.
			if (ItemStack.isSameItemSameComponents(existing.stack, stack)) {
				existing.count += count;
				return;
			}
		}
		aggregate.add(new BigItemStack(stack.copy(), count));
	}

	private static boolean validAddress(String address) {
		// Length is measured in code points, not chars, so a surrogate pair counts once toward the
		// 128 limit.
		if (address == null || address.isBlank()
			|| address.codePointCount(0, address.length()) > MAX_ADDRESS_LENGTH)
			return false;
		for (int offset = 0; offset < address.length(); ) {
			int codePoint = address.codePointAt(offset);
			if (Character.isISOControl(codePoint)
				|| codePoint == '\u00a7'
				|| Character.getType(codePoint) == Character.FORMAT)
				return false;
			offset += Character.charCount(codePoint);
		}
		return true;
	}

	private static boolean validUuid(UUID id) {
		// Both null and the NIL_UUID constant count as no network.
		return id != null && !NIL_UUID.equals(id);
	}
}
