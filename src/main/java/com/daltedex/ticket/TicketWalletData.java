/*
 * Holds the contents of a ticket wallet or card holder item as an array of pockets plus a map of
 * currency accounts, and converts them to and from an NBT compound. read and readRegister build an
 * instance: readCurrent parses format 2 tags, and readLegacy turns an unversioned pocket list into
 * the current model by merging currency tickets into accounts. setPaper, setCurrency and reorder
 * change the pockets in memory, and save then writes encode's result back onto the item. A
 * currency pocket carries its account, and findCurrency locates it by currency key.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.item.TicketCardHolderItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

public final class TicketWalletData {
	public static final int POCKETS = 20;

	/**
	 * Size cap checked both when reading and when encoding; a larger tag makes read return null
	 * and encode return null.
	 */
	public static final int MAX_NBT_BYTES = 768 * 1024;

	/**
	 * Longest decimal quantity string allowed for a paper pocket; readPaper rejects longer strings
	 * and encode fails on them.
	 */
	public static final int MAX_QUANTITY_DIGITS = 1024 * 4;

	/**
	 * Version number that encode writes; read accepts any other value only as a legacy,
	 * pockets-only wallet that is not a holder.
	 */
	private static final int FORMAT = 2;

	/**
	 * True for card holder items: gives a single pocket, keeps zero-balance accounts, blocks
	 * reorder, and makes save mirror pocket 0 into TICKET_DATA.
	 */
	private final boolean holder;

	private final Entry[] pockets;

	/**
	 * Insertion order is the order encode writes accounts, and pockets refer to an account by its
	 * position in that order.
	 */
	private final LinkedHashMap<TicketCurrency.Key, TicketCurrency> currencies = new LinkedHashMap<>();

	private TicketWalletData(boolean holder) {
		// A holder gets one pocket and a wallet gets POCKETS (20).
		this(holder, holder ? 1 : POCKETS);
	}

	private TicketWalletData(boolean holder, int capacity) {
		this.holder = holder;
		this.pockets = new Entry[capacity];
	}

	static TicketWalletData readRegister(CompoundTag tag) {
		// Register books get 64 non-holder pockets; an empty tag yields an empty book, while
		// legacy, oversized or malformed tags yield null.
		TicketWalletData book = new TicketWalletData(false, 16 * 4);
		if (tag.isEmpty())
			return book;
		try {
			if (tag.sizeInBytes() > MAX_NBT_BYTES || tag.getInt("format") != FORMAT || !book.readCurrent(tag))
				return null;
			return book;
		} catch (RuntimeException invalid) {
			return null;
		}
	}

	public static TicketWalletData read(ItemStack storage) {
		TicketWalletData result =
			new TicketWalletData(storage.getItem() instanceof TicketCardHolderItem);
		CompoundTag tag = storage.get(AFNDataComponents.TICKET_WALLET_DATA);
		try {
			if (tag == null) {
				// A holder with no wallet tag but a bare TICKET_DATA component is converted, so a
				// currency ticket becomes an account worth one note and a verify ticket becomes a
				// paper pocket.
				if (result.holder && storage.has(AFNDataComponents.TICKET_DATA)) {
					TicketData claim = TicketData.fromStack(storage).orElseThrow();
					if (!canEncase(claim))
						return null;
					if (claim.type() == TicketType.CURRENCY)
						result.importCurrency(0, claim, true, BigInteger.ONE);
					else
						result.pockets[0] = new Entry(claim, false, BigInteger.ONE, null, null, null, false);
				}
				return result;
			}
			if (tag.sizeInBytes() > MAX_NBT_BYTES || !tag.contains("pockets", Tag.TAG_LIST))
				return null;
			// Only format 2 is accepted for holders; the else branch rejects a holder outright.
			if (tag.getInt("format") == FORMAT) {
				if (!result.readCurrent(tag))
					return null;
			// Unversioned wallets hold only the pockets list
			} else if (result.holder || tag.size() != 1 || !result.readLegacy(tag))
				return null;
			return result;
		} catch (RuntimeException invalid) {
			return null;
		}
	}

	private boolean readCurrent(CompoundTag tag) {
		// Positional list of keys so that a pocket's integer "currency" field resolves to the same
		// account encode indexed.
		ArrayList<TicketCurrency.Key> accounts = new ArrayList<>();
		for (Tag raw : compounds(tag, "currencies")) {
			CompoundTag saved = (CompoundTag) raw;
			TicketData sample = claim(saved, "sample");
			if (sample == null || sample.type() != TicketType.CURRENCY)
				return false;
			TicketCurrency.Key key = TicketCurrency.Key.of(sample);
			// Notes are keyed by their stripped amount, so denominations 5 and 5.00 collide and
			// the duplicate makes the read fail.
			TreeMap<java.math.BigDecimal, TicketData> notes = new TreeMap<>();
			for (Tag noteTag : compounds(saved, "notes")) {
				TicketData note = TicketData.parse((CompoundTag) noteTag).orElseThrow();
				if (note.type() != TicketType.CURRENCY || !key.equals(TicketCurrency.Key.of(note)))
					return false;
				if (notes.put(TicketType.amount(note.value()).stripTrailingZeros(), note) != null)
					return false;
			}
			java.math.BigDecimal balance = TicketCurrency.parseAmount(saved.getString("balance"));
			if (currencies.put(key, new TicketCurrency(sample, balance, notes)) != null)
				return false;
			accounts.add(key);
		}
		for (Tag raw : compounds(tag, "pockets")) {
			CompoundTag saved = (CompoundTag) raw;
			int slot = checkedSlot(saved);
			if (saved.contains("currency", Tag.TAG_INT)) {
				// An out-of-range index throws here, which read or readRegister turns into null.
				TicketCurrency.Key key = accounts.get(saved.getInt("currency"));
				TicketCurrency account = currencies.get(key);
				// A currency pocket needs a positive balance, and each currency may occupy only
				// one pocket.
				if (account.balance().signum() <= 0 || findCurrency(key) >= 0)
					return false;
				pockets[slot] = currencyEntry(account);
				continue;
			}
			Entry entry = readPaper(saved);
			// Paper pockets may not hold currency tickets; in a holder they must also be non-card
			// verify tickets, since canEncase otherwise admits currency.
			if (entry.claim != null && entry.claim.type() == TicketType.CURRENCY
				|| holder && (entry.card || !canEncase(entry.claim)))
				return false;
			pockets[slot] = entry;
		}
		// Every positive account must have a pocket: two accounts with balances 3 and 0 pass with
		// one currency pocket, but balances 3 and 2 with one pocket fail.
		long occupiedCurrencies = Arrays.stream(pockets)
			.filter(pocket -> pocket != null && pocket.currency != null)
			.count();
		if (currencies.values()
			.stream()
			.filter(currency -> currency.balance()
				.signum() > 0)
			.count() != occupiedCurrencies)
			return false;
		// Wallets drop zero-balance accounts once validated; holders keep them so learned notes
		// survive an empty balance.
		if (!holder)
			currencies.values()
				.removeIf(currency -> currency.balance()
					.signum() == 0);
		return true;
	}

	private boolean readLegacy(CompoundTag tag) {
		// checkedSlot only sees pockets that are still filled, and a merged currency may land in
		// an earlier pocket and leave this slot empty, so repeated slots are tracked separately.
		boolean[] occupied = new boolean[this.pockets.length];
		for (Tag raw : compounds(tag, "pockets")) {
			CompoundTag saved = (CompoundTag) raw;
			int slot = checkedSlot(saved);
			if (occupied[slot])
				return false;
			occupied[slot] = true;
			Entry entry = readPaper(saved);
			if (entry.claim != null && entry.claim.type() == TicketType.CURRENCY) {
				// A currency card must hold exactly one ticket.
				if (entry.card && !entry.quantity.equals(BigInteger.ONE))
					return false;
				// Legacy stacks of the same currency merge into one account, placed in the first
				// pocket that held that currency.
				importCurrency(slot, entry.claim, entry.card, entry.quantity);
			} else
				pockets[slot] = entry;
		}
		return true;
	}

	private void importCurrency(int slot, TicketData claim, boolean card, BigInteger quantity) {
		TicketCurrency.Key key = TicketCurrency.Key.of(claim);
		TicketCurrency account = currencies.getOrDefault(key, TicketCurrency.empty(claim));
		// Only paper notes teach the account a denomination; a card adds value without a learned
		// note.
		if (!card)
			account = account.learn(claim);
		// Added value is denomination times quantity, so three 5-notes add 15.
		java.math.BigDecimal value = TicketType.amount(claim.value())
			.multiply(new java.math.BigDecimal(quantity));
		int existing = findCurrency(key);
		setCurrency(existing >= 0 ? existing : slot,
			account.withBalance(account.balance()
				.add(value)));
	}

	private int checkedSlot(CompoundTag saved) {
		int slot = saved.getInt("slot");
		// getInt returns 0 for a missing key, so presence and type are checked separately before
		// trusting slot 0.
		if (!saved.contains("slot", Tag.TAG_INT) || !validIndex(slot)
			|| this.pockets[slot] != null)
			throw new IllegalArgumentException("Invalid ticket pocket");
		return slot;
	}

	private static Entry readPaper(CompoundTag saved) {
		String quantity = saved.getString("quantity");
		// Quantity must be a positive decimal with no leading zero: "12" passes, "0" and "012" are
		// rejected.
		if (!saved.contains("card", Tag.TAG_BYTE) || quantity.isEmpty()
			|| quantity.charAt(0) == '0' || quantity.length() > MAX_QUANTITY_DIGITS
			|| !quantity.matches("[0-9]+"))
			throw new IllegalArgumentException("Invalid ticket quantity");
		TicketData claim = claim(saved, "ticket");
		boolean card = saved.getBoolean("card");
		if (card && !canEncase(claim))
			throw new IllegalArgumentException("Invalid case ticket");
		// History, colour and auto-verify apply only to cards; paper entries carrying history or
		// colour are rejected.
		CompoundTag history = null;
		if (saved.contains("history")) {
			if (!card || !(saved.get("history") instanceof CompoundTag data))
				throw new IllegalArgumentException("Invalid card history");
			history = data;
		}
		DyedItemColor color = null;
		if (saved.contains("card_color")) {
			if (!card)
				throw new IllegalArgumentException("Unexpected card color");
			color = DyedItemColor.CODEC
				.parse(NbtOps.INSTANCE, saved.get("card_color"))
				.getOrThrow();
		}
		return new Entry(claim, card, new BigInteger(quantity), null, history, color,
			card && saved.getBoolean("card_auto_verify"));
	}

	private static TicketData claim(CompoundTag tag, String name) {
		return tag.contains(name) ? TicketData.parse(tag.getCompound(name)).orElseThrow() : null;
	}

	/**
	 * A missing key or a list of non-compound elements throws; an empty list is accepted whatever
	 * its element type.
	 */
	private static ListTag compounds(CompoundTag tag, String name) {
		if (tag.get(name) instanceof ListTag list
			&& (list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND))
			return list;
		throw new IllegalArgumentException("Invalid ticket list");
	}

	public boolean validIndex(int index) {
		return index >= 0 && index < this.pockets.length;
	}

	public Entry get(int index) {
		return validIndex(index) ? this.pockets[index] : null;
	}

	public int occupied() {
		int occupied = 0;
		for (Entry pocket : this.pockets)
			if (pocket != null)
				occupied++;
		return occupied;
	}

	public static boolean canEncase(TicketData data) {
		return data != null && (data.type() == TicketType.VERIFY || data.type() == TicketType.CURRENCY);
	}

	public record NoteWithdrawal(ItemStack carrier, int notes, ItemStack sample) {}

	/**
	 * Works on a copy of the carrier and returns null whenever the carrier, wallet, account or
	 * learned note is unsuitable, leaving the original stack untouched.
	 */
	public static NoteWithdrawal planNoteWithdrawal(ItemStack carrier, TicketData note, int maximum) {
		if (maximum <= 0 || note.type() != TicketType.CURRENCY || carrier.getCount() != 1
			|| (!carrier.is(AFNItems.TICKET_WALLET.get())
				&& !(carrier.getItem() instanceof com.daltedex.item.TicketCardHolderItem)))
			return null;
		TicketWalletData book = read(carrier);
		if (book == null)
			return null;
		int pocket = book.findCurrency(TicketCurrency.Key.of(note));
		if (pocket < 0)
			return null;
		TicketCurrency account = book.get(pocket)
			.currency();
		java.math.BigDecimal denomination = TicketType.amount(note.value());
		TicketData sample = account.notes().get(denomination);
		if (sample == null)
			return null;
		// Note count is the whole number of denominations the balance covers, capped at maximum;
		// balance 17, note 5 and maximum 10 give 3, leaving 2.
		int count = account.balance()
			.divideToIntegralValue(denomination)
			.min(java.math.BigDecimal.valueOf(maximum))
			.intValueExact();
		if (count <= 0)
			return null;
		book.setCurrency(pocket, account.withBalance(account.balance()
			.subtract(denomination.multiply(java.math.BigDecimal.valueOf(count)))));
		ItemStack updated = carrier.copy();
		// The result carries the updated copy, the number of notes withdrawn and a single note
		// stack as a sample.
		return book.save(updated)
			? new NoteWithdrawal(updated, count, stack(sample, false))
			: null;
	}

	public TicketCurrency account(TicketData ticket) {
		TicketCurrency existing = currencies.get(TicketCurrency.Key.of(ticket));
		return existing != null ? existing : TicketCurrency.empty(ticket);
	}

	public Collection<TicketCurrency> currencyAccounts() {
		// Returns a snapshot, so later changes to the accounts do not show in it.
		return java.util.List.copyOf(currencies.values());
	}

	int findCurrency(TicketCurrency.Key key) {
		for (int i = 0; i < this.pockets.length; i++) {
			if (this.pockets[i] != null && this.pockets[i].currency != null
				&& key.equals(TicketCurrency.Key.of(this.pockets[i].claim)))
				return i;
		}
		return -1;
	}

	/**
	 * A paper pocket matches only if claim, card flag, history, colour and auto-verify all match,
	 * so stacks with differing card data never merge.
	 */
	int findPaper(TicketData claim, boolean card, CompoundTag history, DyedItemColor color,
		boolean cardAutoVerify) {
		for (int i = 0; i < this.pockets.length; i++) {
			Entry entry = this.pockets[i];
			if (entry != null && entry.currency == null && entry.card == card
				&& Objects.equals(entry.claim, claim)
				&& Objects.equals(entry.cardHistory, history)
				&& Objects.equals(entry.cardColor, color)
				&& entry.cardAutoVerify == cardAutoVerify)
				return i;
		}
		return -1;
	}

	int firstEmpty() {
		for (int i = 0; i < this.pockets.length; i++)
			if (this.pockets[i] == null)
				return i;
		return -1;
	}

	void setPaper(int index, TicketData claim, boolean card, BigInteger count,
		CompoundTag history, DyedItemColor color, boolean cardAutoVerify) {
		// A zero count clears the pocket rather than storing an empty entry.
		this.pockets[index] = count.signum() == 0
			? null
			: new Entry(claim, card, count, null, history, color, cardAutoVerify);
	}

	void setCurrency(int index, TicketCurrency account) {
		TicketCurrency.Key key = TicketCurrency.Key.of(account.sample());
		// At zero balance a wallet forgets the account while a holder keeps it; the pocket is
		// cleared in both cases.
		boolean empty = account.balance()
			.signum() == 0;
		if (empty && !this.holder)
			currencies.remove(key);
		else
			currencies.put(key, account);
		this.pockets[index] = empty ? null : currencyEntry(account);
	}

	private static Entry currencyEntry(TicketCurrency account) {
		return new Entry(account.sample(), false, BigInteger.ONE, account, null, null, false);
	}

	public boolean reorder(ItemStack storage, int from, int to) {
		// Swapping also moves an entry into an empty pocket; holders cannot reorder.
		if (this.holder || from == to || !validIndex(from) || !validIndex(to)
			|| this.pockets[from] == null)
			return false;
		Entry old = this.pockets[to];
		this.pockets[to] = this.pockets[from];
		this.pockets[from] = old;
		return save(storage);
	}

	/**
	 * When encode fails the item is left unchanged and false is returned.
	 */
	boolean save(ItemStack storage) {
		CompoundTag tag = encode();
		if (tag == null)
			return false;
		if (tag.isEmpty())
			storage.remove(AFNDataComponents.TICKET_WALLET_DATA);
		else
			storage.set(AFNDataComponents.TICKET_WALLET_DATA, tag);
		// A holder's ticket is mirrored into TICKET_DATA, which read uses when the wallet tag is
		// absent.
		if (this.holder) {
			if (this.pockets[0] == null)
				storage.remove(AFNDataComponents.TICKET_DATA);
			else
				storage.set(AFNDataComponents.TICKET_DATA, this.pockets[0].claim.toTag());
		}
		return true;
	}

	CompoundTag encode() {
		// Nothing to store encodes as an empty tag, which save turns into removal of the
		// component.
		if (this.currencies.isEmpty() && occupied() == 0)
			return new CompoundTag();
		ListTag accounts = new ListTag();
		LinkedHashMap<TicketCurrency.Key, Integer> indices = new LinkedHashMap<>();
		for (Map.Entry<TicketCurrency.Key, TicketCurrency> entry : this.currencies.entrySet()) {
			CompoundTag saved = new CompoundTag();
			TicketCurrency account = entry.getValue();
			String balance = TicketCurrency.format(account.balance());
			// A balance whose formatted text is longer than 12296 characters makes the whole
			// encode fail.
			if (balance.length() > 12296)
				return null;
			saved.putString("balance", balance);
			saved.put("sample", account.sample()
				.toTag());
			ListTag notes = new ListTag();
			for (TicketData note : account.notes()
				.values())
				notes.add(note.toTag());
			saved.put("notes", notes);
			// Records the account's list position so currency pockets below can refer to it.
			indices.put(entry.getKey(), accounts.size());
			accounts.add(saved);
		}
		ListTag entries = new ListTag();
		for (int i = 0; i < this.pockets.length; i++) {
			Entry pocket = this.pockets[i];
			if (pocket == null)
				continue;
			CompoundTag saved = new CompoundTag();
			saved.putInt("slot", i);
			if (pocket.currency != null)
				saved.putInt("currency", indices.get(TicketCurrency.Key.of(pocket.claim)));
			else {
				String quantity = pocket.quantity.toString();
				if (quantity.length() > MAX_QUANTITY_DIGITS)
					return null;
				saved.putString("quantity", quantity);
				saved.putBoolean("card", pocket.card);
				if (pocket.claim != null)
					saved.put("ticket", pocket.claim.toTag());
				if (pocket.cardHistory != null)
					saved.put("history", pocket.cardHistory.copy());
				if (pocket.cardColor != null)
					saved.put(
						"card_color",
						DyedItemColor.CODEC
							.encodeStart(NbtOps.INSTANCE, pocket.cardColor)
							.getOrThrow());
				if (pocket.cardAutoVerify)
					saved.putBoolean("card_auto_verify", true);
			}
			entries.add(saved);
		}
		CompoundTag tag = new CompoundTag();
		tag.putInt("format", FORMAT);
		tag.put("pockets", entries);
		tag.put("currencies", accounts);
		return tag.sizeInBytes() <= MAX_NBT_BYTES ? tag : null;
	}

	public record Entry(TicketData claim, boolean card, BigInteger quantity,
		TicketCurrency currency, CompoundTag cardHistory, DyedItemColor cardColor,
		boolean cardAutoVerify) {

		/**
		 * Only paper pockets show a stack count; cards and currency pockets do not.
		 */
		public boolean showsCount() {
			return this.currency == null && !this.card;
		}

		public ItemStack sample() {
			Map.Entry<java.math.BigDecimal, TicketData> note =
				this.currency == null ? null : this.currency.largestAffordableNote();
			ItemStack stack = stack(note == null ? this.claim : note.getValue(), this.card);
			if (this.cardHistory != null)
				stack.set(AFNDataComponents.TICKET_WALLET_DATA, this.cardHistory.copy());
			if (this.cardColor != null)
				stack.set(net.minecraft.core.component.DataComponents.DYED_COLOR, this.cardColor);
			if (this.cardAutoVerify)
				TicketService.setAutoVerification(stack, true);
			return stack;
		}
	}

	public static ItemStack currencySample(TicketData claim) {
		return stack(claim, false);
	}

	/**
	 * Cards become card holder items and everything else a ticket item, with the claim, if any,
	 * stored as TICKET_DATA.
	 */
	static ItemStack stack(TicketData claim, boolean card) {
		ItemStack stack =
			new ItemStack(card ? AFNItems.CARD_HOLDER.get() : AFNItems.TICKET.get());
		if (claim != null)
			stack.set(AFNDataComponents.TICKET_DATA, claim.toTag());
		return stack;
	}
}
