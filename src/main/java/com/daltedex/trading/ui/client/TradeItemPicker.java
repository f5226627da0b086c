/*
 * Item-search popup, layered over a trade counter screen, that hands the chosen stack to a
 * callback. The entry list starts with distinct component-carrying variants from the seed stacks
 * and the player's inventory, followed by a cached registry index of default stacks. Typing
 * filters entries by lowercase substring on a precomputed text. The grid scrolls by a pixel
 * offset, driven by the wheel or by dragging the rail thumb. Each tick the popup checks that the
 * host's menu is still open and the picker still available, and closes if not.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketWalletData;
import com.daltedex.trading.counter.TradeCounterBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class TradeItemPicker extends Screen {
	private static final int COLUMNS = 9;
	private static final int CELL = 18;
	/**
	 * Grid width in pixels: 9 columns of 18 make 162.
	 */
	private static final int GRID = COLUMNS * CELL;
	private static final int WIDTH = 192;
	/**
	 * Panel height outside the item grid: the search row, the inventory block and the padding. The
	 * grid adds rows * CELL to it.
	 */
	private static final int CHROME_HEIGHT = 128;
	private static final ResourceLocation PANEL = vanilla("popup/background");
	private static final ResourceLocation CHEST = vanilla("textures/gui/container/generic_54.png");
	private static final ResourceLocation THUMB = vanilla("container/creative_inventory/scroller");
	private static final ResourceLocation DISABLED_THUMB = vanilla("container/creative_inventory/scroller_disabled");

	private final AbstractContainerScreen<?> host;
	/**
	 * Checked when an item is picked and on every tick; when it turns false the popup closes.
	 */
	private final BooleanSupplier available;
	private final Consumer<ItemStack> selected;
	private final Inventory inventory;
	private final List<Entry> entries;
	/**
	 * Either the entries list itself, for an empty query, or a filtered copy of it. Rendering, hit
	 * tests and scroll limits all index into it.
	 */
	private List<Entry> matches;
	private EditBox query;

	private int gridX;
	private int gridY;
	private int rows;
	private int inventoryY;
	private int railX;
	/**
	 * Scroll position in pixels from the top of the match grid, from 0 to maxOffset().
	 */
	private double offset;
	/**
	 * Distance from the thumb's top to the point the mouse grabbed it, so the thumb does not jump
	 * under the cursor while dragging.
	 */
	private double grab;
	private boolean scrolling;

	public TradeItemPicker(AbstractContainerScreen<?> host, List<ItemStack> seeds, BooleanSupplier available,
		Consumer<ItemStack> selected) {
		super(TradingScreen.tr("search"));
		this.host = host;
		this.available = available;
		this.selected = selected;
		this.inventory = Minecraft.getInstance().player.getInventory();

		// Variants come first in the list, so customised stacks such as tickets show ahead of the
		// sorted registry items.
		ArrayList<ItemStack> variants = new ArrayList<>();
		for (ItemStack seed : seeds) {
			addVariant(variants, seed);
		}
		for (ItemStack stack : inventory.items) {
			addVariant(variants, stack);
		}
		for (ItemStack stack : inventory.offhand) {
			addVariant(variants, stack);
		}
		List<Entry> source = itemIndex();
		ArrayList<Entry> merged = new ArrayList<>(source.size() + variants.size());
		for (ItemStack variant : variants) {
			String id = BuiltInRegistries.ITEM.getKey(variant.getItem()).toString();
			String name = variant.getHoverName().getString();
			// For tickets the search text also gets the title, the owner name and a type keyword
			// in both English and Chinese.
			String ticket = TicketData.fromStack(variant)
				.map(data -> data.title() + " " + data.ownerName() + ' ' + switch (data.type()) {
					case FUTURE -> "futures 期货";
					case CURRENCY -> "currency 货币";
					default -> "";
				}).orElse("");
			merged.add(new Entry(variant, id, name, (id + ' ' + name + ' ' + ticket).toLowerCase(Locale.ROOT)));
		}
		merged.addAll(source);
		entries = merged;
		matches = merged;
	}

	private static void addVariant(List<ItemStack> variants, ItemStack source) {
		// Default stacks are skipped because the registry index already lists each item's default
		// instance.
		if (source.isEmpty() || ItemStack.isSameItemSameComponents(source, source.getItem().getDefaultInstance())) {
			return;
		}
		for (ItemStack existing : variants) {
			if (ItemStack.isSameItemSameComponents(existing, source)) {
				return;
			}
		}
		// A copy with count 1 is kept, so later changes to the inventory stack don't alter the
		// entry.
		variants.add(source.copyWithCount(1));
	}

	/**
	 * Builds one sample stack for each currency that TradeCounterBlockEntity reports available to
	 * the player, suitable as picker seeds.
	 */
	public static List<ItemStack> currencySamples(Player player) {
		return TradeCounterBlockEntity.availableCurrencies(player).values().stream()
			.map(TicketWalletData::currencySample).toList();
	}

	private static ResourceLocation vanilla(String path) {
		return ResourceLocation.withDefaultNamespace(path);
	}

	private record Entry(ItemStack stack, String id, String name, String searchable) {}

	/**
	 * The registry index is cached statically, keyed on the Language instance and the enabled
	 * feature flags, and reused across pickers until either changes.
	 */
	private static Language indexedLanguage;
	private static FeatureFlagSet indexedFeatures;
	private static List<Entry> indexedEntries = List.of();

	private static List<Entry> itemIndex() {
		Minecraft minecraft = Minecraft.getInstance();
		Language language = Language.getInstance();
		FeatureFlagSet features = minecraft.level.enabledFeatures();
		if (indexedLanguage == language && features.equals(indexedFeatures)) {
			return indexedEntries;
		}
		ResourceManager resources = minecraft.getResourceManager();
		// The English and Chinese names are loaded beside the current language, so searches in
		// either language match whatever language the client uses.
		ClientLanguage english = ClientLanguage.loadFrom(resources, List.of("en_us"), false);
		ClientLanguage chinese = ClientLanguage.loadFrom(resources, List.of("zh_cn"), false);
		indexedEntries = BuiltInRegistries.ITEM.stream()
			.filter(item -> item != Items.AIR && item.isEnabled(features))
			.map(item -> {
				ItemStack stack = item.getDefaultInstance();
				String id = BuiltInRegistries.ITEM.getKey(item).toString();
				String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
				String key = item.getDescriptionId(stack);
				return new Entry(stack, id, name, (name + '\n' + id + '\n'
					+ english.getOrDefault(key, "") + '\n'
					+ chinese.getOrDefault(key, "")).toLowerCase(Locale.ROOT));
			})
			.sorted(Comparator.comparing(Entry::name).thenComparing(Entry::id))
			.toList();
		indexedLanguage = language;
		indexedFeatures = features;
		return indexedEntries;
	}

	@Override
	protected void init() {
		// Fits as many rows as the screen allows, from 1 to 6. For example, height 240 gives (240
		// - 136) / 18 = 5 rows and a panel height of 128 + 90 = 218.
		rows = Math.clamp((height - CHROME_HEIGHT - 8) / CELL, 1, 6);
		int left = (width - WIDTH) / 2;
		int top = (height - panelHeight()) / 2;
		gridX = left + 8;
		gridY = top + 29;
		railX = gridX + GRID + 2;
		inventoryY = gridY + rows * CELL + 16;
		// init runs again on resize, so the offset is clamped to the new row count and the typed
		// query is carried over into the new EditBox.
		offset = Math.clamp(offset, 0.0, maxOffset());
		scrolling = false;

		String value = query == null ? "" : query.getValue();
		query = addRenderableWidget(new EditBox(font, gridX, top + 7, 157, 16, title));
		query.setMaxLength(80);
		query.setFilter(TradingScreen::printable);
		query.setValue(value);
		// With an empty query the title shows as grey placeholder text.
		query.setSuggestion(value.isEmpty() ? title.getString() : null);
		query.setResponder(this::match);
		setInitialFocus(query);
		addRenderableWidget(Button.builder(Component.literal("×"), button -> onClose())
			.bounds(railX - 2, top + 6, 18, 18).tooltip(Tooltip.create(CommonComponents.GUI_BACK)).build());
	}

	private void match(String value) {
		query.setSuggestion(value.isEmpty() ? title.getString() : null);
		String query = value.strip().toLowerCase(Locale.ROOT);
		// An empty or whitespace-only query shows every entry without filtering.
		matches = query.isEmpty() ? entries : entries.stream().filter(entry -> entry.searchable.contains(query)).toList();
		// The offset resets to the top, since the old offset may exceed the new list's scroll
		// range.
		offset = 0.0;
	}

	private int panelHeight() {
		return CHROME_HEIGHT + rows * CELL;
	}

	private int maxOffset() {
		// Pixel height of the match rows that don't fit. For example, 50 matches fill ceilDiv(50,
		// 9) = 6 rows; with 5 visible rows the limit is 18.
		return Math.max(0, (Math.ceilDiv(matches.size(), COLUMNS) - rows) * CELL);
	}

	private static final int THUMB_HEIGHT = 15;

	private int thumbTravel() {
		return rows * CELL - THUMB_HEIGHT;
	}

	private int thumbY() {
		// Maps the offset to a thumb position in proportion. With no scroll range the thumb stays
		// at the top.
		return gridY + (maxOffset() == 0 ? 0 : (int) Math.round(offset / maxOffset() * thumbTravel()));
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderTransparentBackground(graphics);
		graphics.blitSprite(PANEL, (width - WIDTH) / 2, (height - panelHeight()) / 2, WIDTH, panelHeight());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		int gridBottom = gridY + rows * CELL;
		graphics.enableScissor(gridX, gridY, gridX + GRID, gridBottom);
		// Starts at the first row the offset touches and draws one extra row for the partly
		// visible bottom row. The scissor clips both edges.
		for (int row = (int) offset / CELL; row <= (int) offset / CELL + rows; row++) {
			int y = gridY + row * CELL - (int) offset;
			if (y >= gridBottom) {
				break;
			}
			for (int column = 0; column < COLUMNS; column++) {
				int index = row * COLUMNS + column;
				slot(graphics, gridX + column * CELL, y, index < matches.size() ? matches.get(index).stack : ItemStack.EMPTY,
					mouseX, mouseY);
			}
		}
		graphics.disableScissor();
		if (matches.isEmpty()) {
			int centerY = (gridY + gridBottom) / 2;
			MutableComponent empty = TradingScreen.tr("item_search_empty");
			int radius = font.width(empty) / 2 + 5;
			graphics.fill(gridX + GRID / 2 - radius, centerY - 7, gridX + GRID / 2 + radius, centerY + 7, 0xDF303030);
			graphics.drawCenteredString(font, empty, gridX + GRID / 2, centerY - 4, 0xFFFFFFFF);
		}
		graphics.fill(railX, gridY - 1, railX + 14, gridBottom + 1, 0xFFEEEEEE);
		graphics.fill(railX, gridY - 1, railX + 13, gridBottom, 0xFF555555);
		graphics.fill(railX + 1, gridY, railX + 13, gridBottom, 0xFF888888);
		graphics.blitSprite(maxOffset() > 0 ? THUMB : DISABLED_THUMB, railX + 1, thumbY(), 12, THUMB_HEIGHT);
		graphics.drawString(font, Component.translatable("container.inventory"), gridX, inventoryY - 11, 0xFFDDDDDD, false);
		// Inventory slots 9 to 35 fill three rows from inventoryY, and hotbar slots 0 to 8 sit 4
		// px below them. stackAt uses the same layout.
		for (int slot = 0; slot < 36; slot++) {
			int row = slot / COLUMNS;
			int y = slot < COLUMNS ? inventoryY + 54 + 4 : inventoryY + (row - 1) * CELL;
			slot(graphics, gridX + slot % COLUMNS * CELL, y, inventory.getItem(slot), mouseX, mouseY);
		}
		ItemStack stack = stackAt(mouseX, mouseY);
		if (!stack.isEmpty()) {
			graphics.renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
		}
	}

	private void slot(GuiGraphics graphics, int x, int y, ItemStack stack, int mouseX, int mouseY) {
		graphics.blit(CHEST, x, y, 7, 17, CELL, CELL);
		if (stack.isEmpty()) {
			return;
		}
		graphics.renderItem(stack, x + 1, y + 1);
		if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) {
			// Drawn at z 200 so the highlight covers the rendered item.
			graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, 200, 0x80FFFFFF);
		}
	}

	private ItemStack stackAt(double mouseX, double mouseY) {
		if (mouseX < gridX || mouseX >= gridX + GRID) {
			return ItemStack.EMPTY;
		}
		int column = (int) (mouseX - gridX) / CELL;
		if (mouseY >= gridY && mouseY < gridY + rows * CELL) {
			// The offset is added before dividing by CELL, so a partly scrolled grid still maps
			// the cursor to the row under it.
			int index = ((int) (mouseY - gridY) + (int) offset) / CELL * COLUMNS + column;
			return index < matches.size() ? matches.get(index).stack : ItemStack.EMPTY;
		}
		if (mouseY >= inventoryY && mouseY < inventoryY + 54) {
			// Row r of the main inventory block maps to slot 9 + r * 9 + column.
			return inventory.getItem(9 + (int) (mouseY - inventoryY) / CELL * COLUMNS + column);
		}
		int hotbar = inventoryY + 54 + 4;
		return mouseY >= hotbar && mouseY < hotbar + CELL ? inventory.getItem(column) : ItemStack.EMPTY;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button == 0) {
			ItemStack stack = stackAt(mouseX, mouseY);
			if (!stack.isEmpty()) {
				// Any picked stack, from the grid or the inventory, is passed on as a count-1 copy
				// only while the host menu is open and the picker available; the popup closes
				// either way.
				if (valid()) {
					selected.accept(stack.copyWithCount(1));
				}
				onClose();
				return true;
			}
			if (maxOffset() > 0 && mouseX >= railX && mouseX < railX + 14 && mouseY >= gridY && mouseY < gridY + rows * CELL) {
				scrolling = true;
				// Clicking the thumb keeps the grab point. Clicking elsewhere on the rail centres
				// the thumb on the cursor, and the first drag step jumps there.
				grab = mouseY >= thumbY() && mouseY < thumbY() + THUMB_HEIGHT ? mouseY - thumbY() : THUMB_HEIGHT / 2.0;
				dragThumb(mouseY);
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	private void dragThumb(double mouseY) {
		// Turns the thumb's top into a fraction of its travel. For example, with 5 rows the travel
		// is 75; a thumb top 37.5 px below gridY gives 0.5, and a max offset of 18 gives 9.
		offset = Math.clamp((mouseY - grab - gridY) / thumbTravel(), 0.0, 1.0) * maxOffset();
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (scrolling && button == 0) {
			dragThumb(mouseY);
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		scrolling = false;
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (mouseX >= gridX && mouseX < railX + 14 && mouseY >= gridY && mouseY < gridY + rows * CELL) {
			// One wheel notch scrolls one row of 18 px. The scroll area includes the rail as well
			// as the grid.
			offset = Math.clamp(offset - scrollY * CELL, 0.0, maxOffset());
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	private boolean valid() {
		return minecraft.player != null && minecraft.player.containerMenu == host.getMenu() && available.getAsBoolean();
	}

	@Override
	public void tick() {
		// If the host's menu is gone, every screen is closed, not just this popup.
		if (minecraft.player == null || minecraft.player.containerMenu != host.getMenu()) {
			minecraft.setScreen(null);
			return;
		}
		// The host is ticked by hand while the popup is on top, so the counter screen keeps
		// updating.
		host.tick();
		// The screen check matters because host.tick may already have changed the current screen.
		if (minecraft.screen == this && !available.getAsBoolean()) {
			onClose();
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// The popup is only removed while it is the current screen; popGuiLayer then shows the
		// screen layered beneath it.
		if (minecraft.screen == this) {
			minecraft.popGuiLayer();
		}
	}
}
