/*
 * Works out what a Create table cloth shop charges when it takes ticket notes as payment, and
 * records that charge on a shopping list item. isMoney, tender and currency sort payment stacks by
 * their ticket data. amount gives the price of one sale, taken from a price string stored on the
 * note or from the note's face value. quote walks each purchase on a list, checks its cloth and
 * optionally its stock ticker, and totals goods, item payments and money per currency key. Callers
 * can quote, store the result with remember, then quote again and compare with matches.
 */
package com.daltedex.compat.create;

import com.daltedex.AFNDataComponents;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.logistics.tableCloth.ShoppingListItem;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.LevelAccessor;

/** Prices and quotes for Create table cloth shops that take tickets as payment. */
public final class TableClothPrices {
	private static final String PRICE = "AfnShopPrice";
	private static final String QUOTE = "AfnShopQuote";
	/**
	 * Parsed results keyed by the ticket data tag; weakKeys makes lookups compare keys by
	 * identity, so only the very same tag instance hits, and empty results are cached too, so a
	 * tag that fails to parse is not parsed again.
	 */
	private static final Cache<CompoundTag, Optional<TicketData>> TENDERS = CacheBuilder.newBuilder()
		.weakKeys()
		.maximumSize(512)
		.build();

	private TableClothPrices() {
	}

	public static boolean isMoney(ItemStack stack) {
		CompoundTag data = stack.get(AFNDataComponents.TICKET_DATA);
		// Reads the raw print type without parsing; a missing compound or key reads as empty and
		// gives false.
		return stack.getItem() instanceof TicketItem && data != null
			&& data.getCompound("print").getString("type").equals(TicketType.CURRENCY.id());
	}

	public static boolean accepts(ItemStack stack) {
		// Any non-ticket item is accepted as an ordinary item payment; a ticket only when it
		// parses as a currency or future ticket.
		return !(stack.getItem() instanceof TicketItem) || tender(stack) != null;
	}

	public static TicketData tender(ItemStack stack) {
		if (!(stack.getItem() instanceof TicketItem)) return null;
		CompoundTag tag = stack.get(AFNDataComponents.TICKET_DATA);
		if (tag == null) return null;
		TicketData ticket = TENDERS.asMap().computeIfAbsent(tag, TicketData::parse).orElse(null);
		return ticket != null && (ticket.type() == TicketType.CURRENCY || ticket.type() == TicketType.FUTURE)
			? ticket : null;
	}

	public static TicketData currency(ItemStack stack) {
		// Needs both the raw print type check and a successful parse, so a ticket can pass tender
		// yet give null here.
		return isMoney(stack) ? tender(stack) : null;
	}

	/** An explicit price on the note wins; otherwise the note's face value times the count. */
	public static BigDecimal amount(ItemStack stack, int originalCount) {
		String explicit = displayAmount(stack);
		// A stored price always wins, even when it is invalid: a stored "0" gives null instead of
		// falling back to the face value.
		if (explicit != null) return positiveAmount(explicit);
		TicketData data = currency(stack);
		if (data == null || data.type() != TicketType.CURRENCY || originalCount <= 0) return null;
		BigDecimal per = TicketType.amount(data.value());
		// If TicketType.amount gives 5 per note and the cloth asks for 3 notes, the unit price is
		// 15.
		return per.multiply(BigDecimal.valueOf(originalCount));
	}

	public static BigDecimal positiveAmount(String text) {
		try {
			BigDecimal amount = TicketCurrency.parseAmount(text.strip());
			// Zero, negative and unparseable text all become null, so callers have a single "no
			// price" result.
			return amount.signum() > 0 ? amount : null;
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	/** The price string stored on a currency note, if any. */
	public static String displayAmount(ItemStack stack) {
		if (!isMoney(stack)) return null;
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data == null || !data.contains(PRICE) ? null : data.copyTag().getString(PRICE);
	}

	public static String compactAmount(String amount) {
		// Longer strings keep 13 characters plus an ellipsis, so the text before the symbol never
		// exceeds 14 characters.
		return TicketCurrency.withSymbol(amount.length() <= 14
			? amount : amount.substring(0, 13) + '…');
	}

	public static ItemStack priced(ItemStack note, BigDecimal amount) {
		// Works on a one-item copy, so the caller's stack keeps its count and data; displayAmount
		// reads the stored string back.
		ItemStack result = note.copyWithCount(1);
		CustomData.update(DataComponents.CUSTOM_DATA, result,
			tag -> tag.putString(PRICE, TicketCurrency.format(amount)));
		return result;
	}

	/** The total charged in one currency, with the note used to show it. */
	public record Cost(ItemStack note, TicketData currency, BigDecimal amount) {
		public ItemStack displayStack() {
			return priced(note, amount);
		}
	}

	public record Quote(InventorySummary goods, InventorySummary items, List<Cost> money) {
	}

	/**
	 * Validates a shopping list against its shop's table cloths and totals the goods, item payments
	 * and money per currency. Returns null if any entry is invalid.
	 */
	public static Quote quote(LevelAccessor level, ShoppingListItem.ShoppingList list, boolean validateNetwork) {
		// Missing input and an empty list give null, the same result as an invalid entry.
		if (level == null || list == null || list.purchases().isEmpty()) return null;
		InventorySummary goods = new InventorySummary();
		InventorySummary items = new InventorySummary();
		LinkedHashMap<TicketCurrency.Key, Cost> money = new LinkedHashMap<>();
		for (IntAttached<BlockPos> entry : list.purchases()) {
			int quantity = entry.getFirst();
			BlockPos pos = entry.getValue();
			// Shifting by 4 gives chunk coordinates; an unloaded chunk, a block that is not a shop
			// cloth, or a different owner rejects the whole list.
			if (quantity <= 0 || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
				|| !(level.getBlockEntity(pos) instanceof TableClothBlockEntity cloth)
				|| !cloth.isShop() || !Objects.equals(list.shopOwner(), cloth.owner)) return null;
			if (validateNetwork) {
				// The ticker sits at the cloth's stored offset from it and must be on the list's
				// network frequency.
				BlockPos source = cloth.requestData.targetOffset().offset(pos);
				if (!level.hasChunk(source.getX() >> 4, source.getZ() >> 4)
					|| !(level.getBlockEntity(source) instanceof StockTickerBlockEntity ticker)
					|| !list.shopNetwork().equals(ticker.behaviour.freqId)) return null;
			}
			ItemStack sample = cloth.getPaymentItem();
			if (sample.isEmpty() || !accepts(sample)) return null;
			if (isMoney(sample)) {
				TicketData currency = currency(sample);
				BigDecimal unit = amount(sample, cloth.getPaymentAmount());
				if (unit == null) return null;
				TicketCurrency.Key key = TicketCurrency.Key.of(currency);
				// A unit of 15 bought 3 times adds 45 to any earlier total for the same currency
				// key.
				BigDecimal charge = unit.multiply(BigDecimal.valueOf(quantity));
				Cost previous = money.get(key);
				// The first cloth seen for a currency fixes the note and currency shown; later
				// cloths only add to the amount.
				Cost cost = previous == null ? new Cost(sample, currency, charge)
					: new Cost(previous.note, previous.currency, previous.amount.add(charge));
				if (TicketCurrency.format(cost.amount).length() > 12296) return null;
				money.put(key, cost);
			} else if (!add(items, sample, cloth.getPaymentAmount(), quantity))
				return null;
			// Each product stack of the cloth's request counts once per purchase.
			for (BigItemStack product : cloth.requestData.encodedRequest().stacks())
				if (!add(goods, product.stack, product.count, quantity)) return null;
		}
		// The LinkedHashMap keeps currencies in first-seen order, and snapshot and matches compare
		// in that order.
		return new Quote(goods, items, List.copyOf(money.values()));
	}

	private static boolean add(InventorySummary summary, ItemStack sample, int count, int quantity) {
		// The long product cannot overflow. The 1,000,000,000 cap keeps the int cast and the
		// summary total in range: 64 per purchase times 20,000,000 purchases is rejected.
		long total = (long) count * quantity;
		if (sample.isEmpty() || count <= 0 || total + summary.getTotalCount() >= 1000000000L) return false;
		summary.add(sample, (int) total);
		return true;
	}

	public static void remember(ItemStack list, Quote quote) {
		// A quote with no money leaves the list untouched, and matches then accepts any later
		// quote.
		if (quote == null || quote.money.isEmpty()) return;
		CustomData.update(DataComponents.CUSTOM_DATA, list,
			tag -> tag.put(QUOTE, snapshot(quote)));
	}

	public static ListTag quotedMoney(ItemStack list) {
		CustomData data = list.get(DataComponents.CUSTOM_DATA);
		return data == null || !data.contains(QUOTE) ? null
			: data.copyTag().getList(QUOTE, 10);
	}

	public static boolean matches(ItemStack list, Quote quote) {
		ListTag recorded = quotedMoney(list);
		// With nothing recorded any quote matches; otherwise currencies, amounts and their order
		// must all be equal.
		return recorded == null || recorded.equals(snapshot(quote));
	}

	public static ListTag snapshot(Quote quote) {
		ListTag result = new ListTag();
		for (Cost cost : quote.money) {
			CompoundTag data = cost.currency.toTag();
			// The print subtag is dropped so it plays no part in the comparison.
			data.remove("print");
			data.putString("amount", TicketCurrency.format(cost.amount));
			result.add(data);
		}
		return result;
	}

	public static Component label(CompoundTag entry) {
		// Reads the entry fields written by snapshot; a blank title falls back to the generic
		// ticket name.
		String name = entry.getString("title");
		return Component.translatable("gui.create_afn.cloth_trade.cost",
			TicketCurrency.withSymbol(entry.getString("amount")),
			name.isBlank() ? Component.translatable("item.create_afn.ticket") : Component.literal(name),
			entry.getString("owner_name"));
	}
}
