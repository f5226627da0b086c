/*
 * Runs the container menu for editing a train trade schedule, either held in the player's
 * inventory or installed on a train. Menu slots 0-1 hold frequency boards and slots 2-13 show one
 * page of stored funds, both mirrored from the schedule data into a 14-slot display handler; slots
 * 14-49 are the player's inventory. The client only sends edit requests as packets and renders the
 * state tag it receives. The server applies each edit to the data, saves it back into the live
 * schedule stack and pushes a fresh snapshot. Fund paging is a handshake: a page request stays
 * pending on the client until a state arrives carrying its request number.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFundingReceipt;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TrainTradeScheduleMenu extends AbstractContainerMenu implements MenuBoardHost {
	/**
	 * Menu slot index where the fund page begins; the two slots below it are the frequency boards.
	 */
	public static final int FUND_START = 2;
	public static final int FUND_PAGE_SIZE = 12;
	private static final int CURRENCY_PAGE_SIZE = 5;
	/**
	 * First player-inventory menu slot: two board slots plus twelve fund slots come before it.
	 */
	public static final int PLAYER_START = 14;
	/**
	 * Exclusive end of the player slots: 14 + 27 main + 9 hotbar = 50.
	 */
	private static final int PLAYER_END = 50;
	private final Inventory inventory;
	/**
	 * One-item display copies of the boards and the current fund page; the real fund counts are
	 * kept in fundCounts instead.
	 */
	private final ItemStackHandler carriers = new ItemStackHandler(14);
	@Nullable
	private final ItemStack liveSchedule;
	private final int heldSlot;
	/**
	 * The train the schedule is installed on, or null when it is edited from the player's
	 * inventory slot heldSlot.
	 */
	@Nullable
	private final Train train;
	/**
	 * Reach check that stillValid applies to an installed schedule.
	 */
	@Nullable
	private final Predicate<Player> inReach;
	private final boolean installed;
	private TrainTradeScheduleData data;
	private int[] buyStock = new int[0];
	private int[] sellStock = new int[0];
	private int cargoUsed;
	private int cargoCapacity;
	private int fundPage;
	private int lastFundPage;
	private int currencyPage;
	private int lastCurrencyPage;
	/**
	 * Client counter of fund page requests. The server echoes the number it handled as
	 * FundPageAck, and the pending flag blocks new requests until that echo arrives.
	 */
	private int fundPageRequest;
	private int fundPageAck;
	private boolean fundPagePending;
	private int[] buyFunding = new int[0];
	/**
	 * Real counts of the twelve visible fund entries, indexed by menu slot minus FUND_START.
	 */
	private int[] fundCounts = new int[FUND_PAGE_SIZE];
	private List<TrainTradeScheduleData.Fund> visibleCurrencies = List.of();
	@Nullable
	private CompoundTag previousState;
	/**
	 * Game time before which broadcastChanges will not push another periodic snapshot.
	 */
	private long nextStateRefresh;
	/**
	 * Per-tick edit counter, reset whenever the game time changes.
	 */
	private long lastEditTick = Long.MIN_VALUE;
	private int editsThisTick;

	/**
	 * Client constructor: reads the held slot and installed flag in the order open writes them,
	 * and starts with empty data until the first state packet.
	 */
	public TrainTradeScheduleMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		this(id, inventory, null, buffer.readVarInt(), null, null, buffer.readBoolean(), new TrainTradeScheduleData());
	}

	private TrainTradeScheduleMenu(int id, Inventory inventory, @Nullable ItemStack liveSchedule, int heldSlot,
			@Nullable Train train, @Nullable Predicate<Player> inReach, boolean installed,
			TrainTradeScheduleData data) {
		super(AFNMenus.TRAIN_TRADE_SCHEDULE.get(), id);
		this.inventory = inventory;
		this.liveSchedule = liveSchedule;
		this.heldSlot = heldSlot;
		this.train = train;
		this.inReach = inReach;
		this.installed = installed;
		this.data = data;
		// Data indices 0 and 1 are the boards; display slots 2-13 are overwritten by loadFundPage
		// with page 0 right after.
		for (int i = 0; i < PLAYER_START; i++) {
			carriers.setStackInSlot(i, data.get(i).copyWithCount(1));
			addSlot(new ScheduleSlot(i));
		}
		loadFundPage();
		// Main inventory rows are added before the hotbar, so menu slots 14-40 are main and 41-49
		// are hotbar, the layout quickMoveStack relies on.
		for (int i = 9; i < 36; i++)
			addPlayerSlot(i);
		for (int i = 0; i < 9; i++)
			addPlayerSlot(i);
	}

	/**
	 * Refuses dead or spectating players and players the schedule denies, then opens the menu. An
	 * installed schedule registers the new menu as the train's editor, and the first snapshot is
	 * pushed at once instead of waiting for broadcastChanges.
	 */
	static void open(ServerPlayer player, ItemStack schedule, int heldSlot, @Nullable Train train,
			@Nullable Predicate<Player> inReach) {
		if (player.isSpectator() || !player.isAlive())
			return;
		TrainTradeScheduleData data = TrainTradeScheduleData.read(schedule, player.registryAccess());
		if (!data.canAccess(player.getUUID())) {
			TrainTrades.deny(player);
			return;
		}
		OptionalInt opened = player.openMenu(new SimpleMenuProvider((id, inv, ignored) -> new TrainTradeScheduleMenu(
				id, inv, schedule, heldSlot, train, inReach, train != null, data),
				Component.translatable("item.create_afn.train_trade_schedule")), buffer -> {
			buffer.writeVarInt(heldSlot);
			buffer.writeBoolean(train != null);
		});
		if (opened.isPresent() && player.containerMenu instanceof TrainTradeScheduleMenu menu) {
			if (train != null)
				TrainTrades.state(train).editor = menu;
			menu.pushState(player);
		}
	}

	/**
	 * Player slots that point at the schedule's own inventory slot can neither be picked from nor
	 * placed into, so the live stack stays put while it is edited.
	 */
	private void addPlayerSlot(int index) {
		addSlot(new Slot(inventory, index, 0, 0) {
			@Override
			public boolean mayPickup(Player player) {
				return this.index != heldSlot;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				return this.index != heldSlot;
			}
		});
	}

	public TrainTradeScheduleData data() {
		return data;
	}

	public boolean installed() {
		return installed;
	}

	public int cargoUsed() {
		return cargoUsed;
	}

	public int cargoCapacity() {
		return cargoCapacity;
	}

	/**
	 * Buy rules are searched first, so an item listed on both sides reports its buy-side stock.
	 * Indexes are bounds-checked because the stock arrays are left out of the state when no train
	 * is attached, and then read as empty.
	 */
	public int stock(ItemStack item) {
		int index = stockIndex(data.buy(), item);
		if (index >= 0 && index < buyStock.length)
			return buyStock[index];
		index = stockIndex(data.sell(), item);
		return index >= 0 && index < sellStock.length ? sellStock[index] : 0;
	}

	private static int stockIndex(List<TrainTradeScheduleData.Rule> rows, ItemStack item) {
		for (int i = 0; i < rows.size(); i++)
			if (ItemStack.isSameItemSameComponents(rows.get(i).item(), item))
				return i;
		return -1;
	}

	/**
	 * Takes a menu slot, not a fund index: slot 2 reads fundCounts[0].
	 */
	public int fundCount(int slot) {
		return fundCounts[slot - FUND_START];
	}

	public int fundPage() {
		return fundPage;
	}

	public int lastFundPage() {
		return lastFundPage;
	}

	public boolean fundPagePending() {
		return fundPagePending;
	}

	public int currencyPage() {
		return currencyPage;
	}

	public int lastCurrencyPage() {
		return lastCurrencyPage;
	}

	public List<TrainTradeScheduleData.Fund> visibleCurrencies() {
		return visibleCurrencies;
	}

	/**
	 * Rule indexes follow the order of data.buy(); anything out of range counts as unfunded.
	 */
	public boolean buyFunded(int rule) {
		return rule >= 0 && rule < buyFunding.length && buyFunding[rule] != 0;
	}

	/**
	 * Ignored while an earlier request is unanswered, or when the page is out of range or already
	 * shown. The incremented number is what readState later matches against FundPageAck.
	 */
	public void requestFundPage(int page) {
		if (fundPagePending || page < 0 || page > lastFundPage || page == fundPage)
			return;
		fundPagePending = true;
		CompoundTag request = new CompoundTag();
		request.putInt("FundPage", page);
		request.putInt("FundPageRequest", ++fundPageRequest);
		PacketDistributor.sendToServer(new TrainTradePackets.Edit(containerId, request));
	}

	/**
	 * Currency paging has no pending state; the server clamps again against its own currency list.
	 */
	public void requestCurrencyPage(int page) {
		requestPage("CurrencyPage", Math.clamp(page, 0, lastCurrencyPage));
	}

	private void requestPage(String field, int page) {
		CompoundTag tag = new CompoundTag();
		tag.putInt(field, page);
		PacketDistributor.sendToServer(new TrainTradePackets.Edit(containerId, tag));
	}

	/**
	 * Without a rule only Buy and Index are sent, and the server then passes a null rule to
	 * data.edit.
	 */
	public void sendRule(boolean buying, int index, @Nullable TrainTradeScheduleData.Rule replacing) {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Buy", buying);
		tag.putInt("Index", index);
		if (replacing != null)
			tag.put("Rule", replacing.toTag(inventory.player.registryAccess()));
		PacketDistributor.sendToServer(new TrainTradePackets.Edit(containerId, tag));
	}

	public void requestSave() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Save", true);
		PacketDistributor.sendToServer(new TrainTradePackets.Edit(containerId, tag));
	}

	/**
	 * Server handler for every edit packet. Only one kind of request is handled per packet,
	 * checked in order: fund page, currency page, save, then rule edit.
	 */
	void edit(ServerPlayer player, CompoundTag request) {
		if (!stillValid(player))
			return;
		long now = player.level().getGameTime();
		if (now != lastEditTick) {
			editsThisTick = 0;
			lastEditTick = now;
		}
		// Too many edits this tick: drop the request, but still acknowledge page requests
		if (++editsThisTick > 8) {
			// Without this acknowledgement the client's fundPagePending flag would never clear and
			// fund paging would stay locked.
			if (request.contains("FundPage", Tag.TAG_INT)) {
				fundPageAck = request.getInt("FundPageRequest");
				pushState(player);
			}
			return;
		}
		if (request.contains("FundPage", Tag.TAG_INT)) {
			// Example: 30 carriers give a last page of 30 / 12 = 2. previousState is cleared below
			// so the acknowledgement reaches the client even if the snapshot matches the last one.
			fundPage = Math.clamp(request.getInt("FundPage"), 0, data.carriers().size() / FUND_PAGE_SIZE);
			fundPageAck = request.getInt("FundPageRequest");
			loadFundPage();
			// Syncs the reloaded fund display stacks before the state push.
			broadcastChanges();
			previousState = null;
			pushState(player);
			return;
		}
		if (request.contains("CurrencyPage", Tag.TAG_INT)) {
			currencyPage = Math.clamp(request.getInt("CurrencyPage"), 0,
					currencyLastPage(currencyChoices(player)));
			pushState(player);
			return;
		}
		// Edits are saved as they happen, so a save request only resends the state.
		if (request.getBoolean("Save")) {
			pushState(player);
			return;
		}
		if (!request.contains("Index", Tag.TAG_INT))
			return;
		boolean buying = request.getBoolean("Buy");
		// getCompound yields an empty tag when Rule is absent. A Rule that was sent but fails to
		// parse rejects the whole request, while an absent one passes null on to data.edit.
		TrainTradeScheduleData.Rule rule = TrainTradeScheduleData.Rule.fromTag(request.getCompound("Rule"),
				player.registryAccess(), buying);
		if (request.contains("Rule") && rule == null)
			return;
		// A rule that trades a currency for itself is refused with a message to the player.
		if (rule != null && rule.exchangesSameCurrency()) {
			player.displayClientMessage(Component.translatable("gui.create_afn.trading.same_currency_goods"), true);
			return;
		}
		if (!data.edit(buying, request.getInt("Index"), rule, currencyChoices(player))) {
			player.displayClientMessage(Component.translatable("gui.create_afn.trading.action_failed"), true);
			return;
		}
		// An installed train is told its rules changed before the data is saved.
		if (train != null)
			TrainTrades.state(train).rulesChanged();
		saveChanges();
	}

	/**
	 * Client side: rebuilds everything from the server snapshot, where a missing key reads as 0 or
	 * an empty array. FundCounts of any length other than 12 are ignored so fundCount stays in
	 * range, and pending clears only when the acknowledged number is the latest request sent.
	 */
	void readState(CompoundTag state) {
		data = TrainTradeScheduleData.fromTag(state, inventory.player.registryAccess());
		cargoUsed = state.getInt("Used");
		cargoCapacity = state.getInt("Capacity");
		buyStock = state.getIntArray("BuyStock");
		sellStock = state.getIntArray("SellStock");
		int[] counts = state.getIntArray("FundCounts");
		if (counts.length == FUND_PAGE_SIZE)
			fundCounts = counts;
		fundPage = state.getInt("FundPage");
		lastFundPage = state.getInt("LastFundPage");
		if (state.getInt("FundPageAck") == fundPageRequest)
			fundPagePending = false;
		currencyPage = state.getInt("CurrencyPage");
		lastCurrencyPage = state.getInt("LastCurrencyPage");
		buyFunding = state.getIntArray("BuyFunding");
		visibleCurrencies = state.getList("Currencies", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast)
				.map(tag -> TrainTradeScheduleData.Fund.fromTag(tag, inventory.player.registryAccess())).toList();
	}

	/**
	 * Builds the snapshot from the rules tag plus paging, funding and cargo values. With a train
	 * the catalog comes from a funds plan over the train's cargo; without one, from the schedule
	 * data alone. Cargo and stock keys are only written when there is a train.
	 */
	private void pushState(ServerPlayer player) {
		CompoundTag snapshot = data.rulesTag(player.registryAccess());
		snapshot.putInt("FundPage", fundPage);
		snapshot.putInt("FundPageAck", fundPageAck);
		snapshot.putInt("LastFundPage", data.carriers().size() / FUND_PAGE_SIZE);
		snapshot.putIntArray("FundCounts", fundCounts);
		TrainCargoPlan cargo = train == null ? null : new TrainCargoPlan(train);
		TrainFundsPlan money = cargo == null ? null : new TrainFundsPlan(cargo, data.carriers());
		Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> catalog =
				money == null ? data.catalog() : money.catalog();
		Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> choices = currencyChoices(player, catalog);
		int maxCurrencyPage = currencyLastPage(choices);
		// Pulls back a page the choices have outgrown, e.g. page 3 when only 11 currencies (last
		// page 2) remain.
		currencyPage = Math.min(currencyPage, maxCurrencyPage);
		snapshot.putInt("CurrencyPage", currencyPage);
		snapshot.putInt("LastCurrencyPage", maxCurrencyPage);
		// One entry per buy rule: 1 when its currency is in the catalog, else 0.
		snapshot.putIntArray("BuyFunding", data.buy().stream()
				.mapToInt(rule -> catalog.containsKey(rule.currency()) ? 1 : 0).toArray());
		ListTag currencies = new ListTag();
		// Only the current page of five goes out: page 2 skips 10 and sends entries 10-14.
		choices.values().stream()
				.skip(currencyPage * (long) CURRENCY_PAGE_SIZE)
				.limit(CURRENCY_PAGE_SIZE)
				.forEach(fund -> currencies.add(fund.toTag(player.registryAccess())));
		snapshot.put("Currencies", currencies);
		if (cargo != null) {
			snapshot.putInt("Used", cargo.used());
			snapshot.putInt("Capacity", cargo.capacity());
			snapshot.putIntArray("BuyStock",
					data.buy().stream().mapToInt(rule -> money.goodsStock(rule.item())).toArray());
			snapshot.putIntArray("SellStock",
					data.sell().stream().mapToInt(rule -> money.goodsStock(rule.item())).toArray());
		}
		// CompoundTag equality compares contents, so an unchanged snapshot is not resent.
		if (!snapshot.equals(previousState)) {
			PacketDistributor.sendToPlayer(player, new TrainTradePackets.State(containerId, snapshot));
			previousState = snapshot;
		}
	}

	/**
	 * Gives the same choices pushState builds, computing the catalog from a fresh plan when a
	 * train is attached.
	 */
	private Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> currencyChoices(Player player) {
		Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> catalog = train == null ? data.catalog()
				: new TrainFundsPlan(new TrainCargoPlan(train), data.carriers()).catalog();
		return currencyChoices(player, catalog);
	}

	/**
	 * Insertion order sets the paging order: catalog funds first, then currencies the player can
	 * access, then currencies named by rules. putIfAbsent keeps the first entry per key, so
	 * catalog balances are never replaced by the zero-balance entries added after them.
	 */
	private Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> currencyChoices(Player player,
			Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> catalog) {
		LinkedHashMap<TicketCurrency.Key, TrainTradeScheduleData.Fund> choices =
				new LinkedHashMap<>(catalog);
		TradeCounterBlockEntity.availableCurrencies(player).forEach((key, note) -> choices.putIfAbsent(key,
				new TrainTradeScheduleData.Fund(key, TrainTradeScheduleData.currencyName(note),
						BigDecimal.ZERO)));
		for (List<TrainTradeScheduleData.Rule> rules : List.of(data.buy(), data.sell())) {
			for (TrainTradeScheduleData.Rule rule : rules) {
				if (rule.currency() != null)
					choices.putIfAbsent(rule.currency(), new TrainTradeScheduleData.Fund(rule.currency(),
							rule.currencyName(), BigDecimal.ZERO));
			}
		}
		return choices;
	}

	/**
	 * Zero-based last page at five per page: 0 choices give 0 because -1 / 5 truncates to 0, 10
	 * give 1, 11 give 2.
	 */
	private static int currencyLastPage(Map<TicketCurrency.Key, TrainTradeScheduleData.Fund> choices) {
		return Math.max(0, (choices.size() - 1) / CURRENCY_PAGE_SIZE);
	}

	/**
	 * Pushes a state snapshot at most once every 20 game ticks while the menu is valid, on top of
	 * the normal slot sync.
	 */
	@Override
	public void broadcastChanges() {
		if (inventory.player instanceof ServerPlayer player && stillValid(player)) {
			long now = player.level().getGameTime();
			if (now >= nextStateRefresh) {
				nextStateRefresh = now + 20;
				pushState(player);
			}
		}
		super.broadcastChanges();
	}

	@Override
	public void clicked(int slotId, int button, ClickType type, Player player) {
		if (!stillValid(player) || (type == ClickType.SWAP && button == heldSlot))
			return;
		if (slotId >= 0 && slotId < slots.size() && slots.get(slotId).container == inventory
				&& slots.get(slotId).getContainerSlot() == heldSlot)
			return;
		if (slotId < 0 || slotId >= PLAYER_START) {
			if (type == ClickType.QUICK_MOVE && slotId >= PLAYER_START)
				quickMoveStack(player, slotId);
			else
				super.clicked(slotId, button, type, player);
			return;
		}
		if (type == ClickType.QUICK_MOVE)
			quickMoveStack(player, slotId);
		else if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
			// A board slot takes a one-item copy of the cursor stack while the cursor itself is
			// left unchanged; fund slots are only edited on the server.
			if (slotId < FUND_START)
				setFrequency(slotId, getCarried(), player);
			else if (liveSchedule != null)
				clickFund(slotId, button);
		}
	}

	@Override
	public boolean stillValid(Player player) {
		if (player.level().isClientSide())
			return true;
		if (!player.isAlive() || liveSchedule == null || !data.canAccess(player.getUUID()))
			return false;
		if (train == null)
			return inventory.getItem(heldSlot) == liveSchedule;
		return inReach != null && inReach.test(player) && TrainTrades.state(train).schedule == liveSchedule
				&& TrainTrades.canManage(train, player);
	}

	/**
	 * A shift-click on a board slot clears it and on a fund slot moves that fund to the player.
	 * From player slots, funding stacks are deposited whole, boards fill the first empty board
	 * slot as a one-item copy without leaving the inventory, and other items move between main
	 * inventory and hotbar.
	 */
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size())
			return ItemStack.EMPTY;
		if (index < FUND_START) {
			setFrequency(index, ItemStack.EMPTY, player);
			return ItemStack.EMPTY;
		}
		if (index < PLAYER_START) {
			if (liveSchedule != null)
				moveFundToInventory(index);
			return ItemStack.EMPTY;
		}
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player))
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		if (TrainTradeScheduleData.isFundingStack(stack)) {
			if (liveSchedule != null) {
				data.deposit(stack);
				slot.setByPlayer(ItemStack.EMPTY);
				saveChanges();
			}
			return ItemStack.EMPTY;
		}
		if (AFNItems.isBoard(stack)) {
			for (int frequency = 0; frequency < FUND_START; frequency++) {
				if (carriers.getStackInSlot(frequency).isEmpty()) {
					setFrequency(frequency, stack, player);
					return ItemStack.EMPTY;
				}
			}
			return ItemStack.EMPTY;
		}
		// The 27 main inventory slots come first, followed by the hotbar
		int hotbar = PLAYER_START + 27;
		ItemStack original = stack.copy();
		// Main slots 14-40 move to the hotbar 41-49, and hotbar slots move to main.
		boolean moved = index < hotbar ? moveItemStackTo(stack, hotbar, PLAYER_END, false)
				: moveItemStackTo(stack, PLAYER_START, hotbar, false);
		if (!moved)
			return ItemStack.EMPTY;
		if (stack.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		slot.onTake(player, stack);
		return original;
	}

	/**
	 * Maps a menu slot to a data index: page 1, slot 5 gives 12 + 5 = 17. Since slots start at 2,
	 * data indices 0 and 1 are never reached this way.
	 */
	private int fundIndex(int slot) {
		return fundPage * FUND_PAGE_SIZE + slot;
	}

	/**
	 * Returns false if the slot refuses the stack and true without saving if it already matches. A
	 * real change updates the display and, on the server, stores the board, sets the player as
	 * owner if none is set while a frequency exists or clears the owner when none remains, then
	 * saves.
	 */
	private boolean setFrequency(int slot, ItemStack stack, Player player) {
		if (!slots.get(slot).mayPlace(stack))
			return false;
		ItemStack sample = stack.copyWithCount(1);
		if (ItemStack.matches(carriers.getStackInSlot(slot), sample))
			return true;
		carriers.setStackInSlot(slot, sample);
		if (liveSchedule != null) {
			data.set(slot, sample);
			if (data.hasFrequency())
				data.setOwnerIfAbsent(player.getUUID());
			else
				data.clearOwnerWithoutFrequency();
			saveChanges();
		}
		return true;
	}

	/**
	 * With an empty cursor, left takes up to a full stack and right half of that rounded up: 100
	 * stored with a stack size of 64 gives 64 or 32. With a funding stack on the cursor, left
	 * offers the whole stack and right a single item.
	 */
	private void clickFund(int slot, int button) {
		int index = fundIndex(slot);
		ItemStack stored = data.get(index);
		ItemStack cursor = getCarried();
		if (cursor.isEmpty()) {
			if (stored.isEmpty())
				return;
			int available = Math.min(stored.getCount(), stored.getMaxStackSize());
			int taken = button == 0 ? available : (available + 1) / 2;
			setCarried(stored.copyWithCount(taken));
			data.set(index, stored.copyWithCount(stored.getCount() - taken));
		} else {
			if (!TrainTradeScheduleData.isFundingStack(cursor))
				return;
			int deposited = button == 0 ? cursor.getCount() : 1;
			TicketData storedNote = TrainTradeScheduleData.looseNote(stored);
			TicketData cursorNote = TrainTradeScheduleData.looseNote(cursor);
			// Merges through data.deposit, which picks the placement itself, when the slot is
			// empty, both are loose notes of one denomination, or the stored stack is a future
			// with identical components.
			if (stored.isEmpty() || ((storedNote != null && cursorNote != null
					&& TicketCurrency.sameDenomination(storedNote, cursorNote))
					|| (TrainFuturesExchange.isFuture(stored)
							&& ItemStack.isSameItemSameComponents(stored, cursor)))) {
				data.deposit(cursor.copyWithCount(deposited));
				setCarried(cursor.copyWithCount(cursor.getCount() - deposited));
			} else if (button == 0 && stored.getCount() <= stored.getMaxStackSize()) {
				data.set(index, cursor);
				setCarried(stored.copy());
			} else {
				return;
			}
		}
		// Compaction can shorten the list; saveChanges then clamps the fund page to match.
		data.compactFunds();
		saveChanges();
	}

	/**
	 * Takes out of the fund only what the receipt accepted and committed, and changes nothing if
	 * either step fails. Overflow is reported after the save.
	 */
	private void moveFundToInventory(int slot) {
		int index = fundIndex(slot);
		ItemStack stored = data.get(index);
		if (stored.isEmpty() || !(inventory.player instanceof ServerPlayer player))
			return;
		TicketFundingReceipt recipient = new TicketFundingReceipt(player);
		int moved = recipient.receive(stored);
		if (moved == 0 || !recipient.commit())
			return;
		data.set(index, stored.copyWithCount(stored.getCount() - moved));
		data.compactFunds();
		saveChanges();
		recipient.reportOverflow();
	}

	@Override
	public void removed(Player player) {
		if (train != null && TrainTrades.state(train).editor == this)
			TrainTrades.state(train).editor = null;
		super.removed(player);
	}

	@Override
	@Nullable
	public MenuBoardHost.BoardGroup afnBoardGroup(int menuSlot) {
		return menuSlot >= 0 && menuSlot < FUND_START ? new MenuBoardHost.BoardGroup(0, FUND_START) : null;
	}

	@Override
	public List<ItemStack> afnBoardGroupStacks(int menuSlot) {
		return afnBoardGroup(menuSlot) == null ? List.of()
				: List.of(carriers.getStackInSlot(0), carriers.getStackInSlot(1));
	}

	@Override
	public boolean afnCanEditBoard(int menuSlot, Player player) {
		return afnBoardGroup(menuSlot) != null && stillValid(player)
				&& AFNItems.isBoard(carriers.getStackInSlot(menuSlot));
	}

	@Override
	public boolean afnSetBoard(int menuSlot, ItemStack updated, Player player) {
		if (!afnCanEditBoard(menuSlot, player)
				|| updated.getItem() != carriers.getStackInSlot(menuSlot).getItem()
				|| !slots.get(menuSlot).mayPlace(updated))
			return false;
		return setFrequency(menuSlot, updated, player);
	}

	@Override
	public boolean canDragTo(Slot slot) {
		return !(slot instanceof ScheduleSlot) && super.canDragTo(slot);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		return !(slot instanceof ScheduleSlot) && super.canTakeItemForPickAll(stack, slot);
	}

	/**
	 * Refreshes the twelve fund display slots from the current page and keeps the real counts in a
	 * new array.
	 */
	private void loadFundPage() {
		int[] counts = new int[FUND_PAGE_SIZE];
		for (int slot = FUND_START; slot < PLAYER_START; slot++) {
			ItemStack stored = data.get(fundIndex(slot));
			carriers.setStackInSlot(slot, stored.copyWithCount(1));
			counts[slot - FUND_START] = stored.getCount();
		}
		fundCounts = counts;
	}

	/**
	 * Server only: writes the data into the live stack, marks the inventory changed and, for an
	 * installed schedule, the railway tracks dirty; then clamps the fund page, reloads it and
	 * pushes state.
	 */
	private void saveChanges() {
		if (liveSchedule == null)
			return;
		data.save(liveSchedule, inventory.player.registryAccess());
		inventory.setChanged();
		if (train != null)
			Create.RAILWAYS.markTracksDirty();
		fundPage = Math.min(fundPage, data.carriers().size() / FUND_PAGE_SIZE);
		loadFundPage();
		if (inventory.player instanceof ServerPlayer player)
			pushState(player);
	}

	/**
	 * Display slot over the carriers handler. It holds one item and can never be picked up, so
	 * vanilla click logic takes nothing out; only board slots accept a placement, and never a
	 * trade schedule item.
	 */
	private final class ScheduleSlot extends SlotItemHandler {
		private final int index;

		ScheduleSlot(int index) {
			super(carriers, index, 0, 0);
			this.index = index;
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack stack) {
			return 1;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return index < FUND_START && !stack.is(AFNItems.TRAIN_TRADE_SCHEDULE.get())
					&& TrainTradeScheduleData.acceptsBoard(stack, inventory.player.getUUID());
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}
	}
}
