/*
 * Connects the receiver feature to Xaero and FTB map screens on the client. Login checks whether a
 * supported map mod is loaded, resets all cached state and installs the packet handlers, or clears
 * them when no map mod is present. The tick loop sends a hello Request to the server and expires a
 * pending open. A button injected into map screens sends an open Request and records its screen in
 * OPEN, and the opening hook then shows the server's receiver screen as an overlay on that map.
 * Snapshots and display settings received from the server drive the renderer and a visibility
 * popup drawn beside the button.
 */
package com.daltedex.client.xaero;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.DalteDex;
import com.daltedex.xaero.XaeroReceiverMenu;
import com.daltedex.xaero.XaeroReceiverPackets;
import com.daltedex.xaero.XaeroReceiverPackets.Action;
import com.daltedex.xaero.XaeroReceiverPackets.Configuration;
import com.daltedex.xaero.XaeroReceiverPackets.DisplayChannel;
import com.daltedex.xaero.XaeroReceiverPackets.DisplaySettings;
import com.daltedex.xaero.XaeroReceiverPackets.EntryAlerts;
import com.daltedex.xaero.XaeroReceiverPackets.Request;
import com.daltedex.xaero.XaeroReceiverPackets.SetDisplay;
import com.daltedex.xaero.XaeroReceiverPackets.SetEntryAlert;
import com.daltedex.xaero.XaeroReceiverPackets.Snapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class XaeroReceiverClient {
    /**
     * Holds the map screen that asked the server to open the receiver, for 8 000 ms of
     * Util.getMillis time.
     */
    private static final PendingOpen<Screen> OPEN = new PendingOpen<>(8_000);
    private static final XaeroAreaEntryAlerts AREA_ALERTS = new XaeroAreaEntryAlerts();
    /**
     * Decided once per login; when false, the handlers are uninstalled and most hooks return
     * early.
     */
    private static boolean present;
    private static boolean helloPending;
    /**
     * Ticks left before the next hello attempt; decremented each client tick while a hello is
     * pending.
     */
    private static int helloRetryTicks;
    private static int helloAttempts;
    /**
     * Latest snapshot per channel id, keeping insertion order and holding at most 16 channels.
     */
    private static final Map<UUID, Snapshot> STATES = new LinkedHashMap<>();
    private static final Map<UUID, DisplayChannel> DISPLAY_BY_ID = new LinkedHashMap<>();
    /**
     * Stays empty until the server sends display settings; while empty, visibleOn falls back to
     * the snapshot's own flags and the popup is not shown.
     */
    private static List<DisplayChannel> displayChannels = List.of();
    private static Set<UUID> entryAlerts = Set.of();
    /**
     * Becomes true only once an EntryAlerts packet arrives, and is passed to the popup with each
     * update.
     */
    private static boolean entryAlertsSupported;

    private XaeroReceiverClient() {}

    /**
     * Clears the pending open in every case, so the parent is returned at most once, and only
     * while that same screen is still showing and the timeout has not passed.
     */
    public static Screen takeParent() { return OPEN.take(Minecraft.getInstance().screen, Util.getMillis()); }
    public static Snapshot state(UUID id) { return STATES.get(id); }
    /**
     * An empty name becomes a translated label with a 1-based number, so index 0 shows as channel
     * 1.
     */
    static Component channelName(String value, int index) {
        return value.isEmpty() ? Component.translatable("gui.create_afn.xaero.channel", index + 1)
                : Component.literal(value);
    }
    static boolean visibleOn(Snapshot state, boolean minimap) {
        if(displayChannels.isEmpty()) return minimap ? state.minimap() : state.worldMap();
        // Once display settings exist, a channel missing from them counts as hidden on both maps.
        DisplayChannel channel = DISPLAY_BY_ID.get(state.channelId());
        return channel != null && channel.visibleOn(minimap);
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        // Every cache is reset here so nothing from a previous server carries over into this
        // session.
        present = ModList.get().isLoaded("xaeroworldmap") || FtbMapOverlay.available();
        helloPending = present;
        STATES.clear();
        OPEN.clear();
        clearDisplay();
        helloAttempts = 0;
        helloRetryTicks = 0;
        XaeroReceiverRenderer.clear();
        // A null handler is installed when no map mod is loaded, so packets arriving from the
        // server are not passed to this class.
        XaeroReceiverPackets.install(present ? XaeroReceiverClient::accept : null);
        XaeroReceiverPackets.installMenu(present ? XaeroReceiverClient::acceptMenu : null);
        XaeroReceiverPackets.installDisplay(present ? XaeroReceiverClient::acceptDisplay : null);
        XaeroReceiverPackets.installEntryAlerts(present ? XaeroReceiverClient::acceptEntryAlerts : null);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        XaeroReceiverPackets.install(null);
        XaeroReceiverPackets.installMenu(null);
        present = false;
        helloPending = false;
        STATES.clear();
        OPEN.clear();
        XaeroReceiverPackets.installDisplay(null);
        clearDisplay();
        XaeroReceiverPackets.installEntryAlerts(null);
        XaeroReceiverRenderer.clear();
    }

    /**
     * The server counts as supporting the feature only if it has registered all four receiver
     * packet channels.
     */
    private static boolean supported(Minecraft minecraft) {
        ClientPacketListener connection = minecraft.getConnection();
        return connection != null && connection.hasChannel(Request.TYPE)
                && connection.hasChannel(Snapshot.TYPE) && connection.hasChannel(Action.TYPE)
                && connection.hasChannel(Configuration.TYPE);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if(!present) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Runs before the null checks below, so area alerts are ticked even when there is no
        // player or level.
        AREA_ALERTS.tick(minecraft.player, entryAlerts);
        if(minecraft.player == null || minecraft.level == null || minecraft.getConnection() == null) return;
        // The counter is post-decremented, so with the initial 0 the first tick sends at once. If
        // the channels are missing it waits 20 more ticks. After a send it waits 100 ticks, and
        // after the third send it gives up. An incoming snapshot or display settings packet also
        // stops the retries.
        if(helloPending && helloRetryTicks-- <= 0) {
            helloRetryTicks = 20;
            if(supported(minecraft)) {
                PacketDistributor.sendToServer(new Request(0));
                helloRetryTicks = 100;
                if(++helloAttempts >= 3) helloPending = false;
                trace("hello", -1);
            }
        }
        // Shows the timeout message only when the map screen that asked is still open. A request
        // whose screen has since closed is dropped without a message.
        if(OPEN.expire(minecraft.screen, Util.getMillis())) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "message.create_afn.xaero.open_timeout"), true);
            trace("open-timeout", -1);
        }
    }

    @SubscribeEvent
    public static void renderAreaAlert(RenderGuiEvent.Post event) {
        AREA_ALERTS.render(Minecraft.getInstance(), event.getGuiGraphics());
    }

    private static void accept(Snapshot state) {
        if(!present) return;
        // Any snapshot proves the server answered, so hello retries stop.
        helloPending = false;
        Snapshot before = STATES.get(state.channelId());
        // Logs only new channels, removals and changes to visibility, activity, dimension or value
        // emptiness, not every repeated snapshot.
        if(AFNDiagnosticsConfig.enabled() && (before == null || state.removed()
                || before.active() != state.active() || before.worldMap() != state.worldMap()
                || before.minimap() != state.minimap()
                || !before.dimension().equals(state.dimension())
                || before.value().isEmpty() != state.value().isEmpty())) {
            DalteDex.LOGGER.info("[AFN Xaero] client snapshot channel={} removed={} worldMap={} "
                            + "minimap={} active={} dimension={} chars={}",
                    state.channelId(), state.removed(), state.worldMap(), state.minimap(),
                    state.active(), state.dimension(), state.value().length());
        }
        // Once 16 channels are cached, snapshots for new channel ids are not stored. The renderer
        // below still receives them.
        if(state.removed()) STATES.remove(state.channelId());
        else if(STATES.containsKey(state.channelId()) || STATES.size() < 16)
            STATES.put(state.channelId(), state);
        XaeroReceiverRenderer.scene(state);
    }

    private static void acceptMenu(Configuration state) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Drops configurations whose container id no longer matches the menu that is open, such as
        // one arriving after the menu has closed.
        if(player != null && player.containerMenu instanceof XaeroReceiverMenu menu
                && menu.containerId == state.containerId()) {
            menu.accept(state);
        }
    }

    private static void acceptDisplay(DisplaySettings settings) {
        // Replaces the whole list and rebuilds the id index from it, so any channel missing from
        // the new settings disappears from both.
        displayChannels = settings.channels();
        DISPLAY_BY_ID.clear();
        for(DisplayChannel channel : displayChannels) DISPLAY_BY_ID.put(channel.id(), channel);
        helloPending = false;
    }
    private static void acceptEntryAlerts(EntryAlerts settings) {
        entryAlerts = settings.enabled();
        entryAlertsSupported = true;
    }
    private static void clearDisplay() {
        DISPLAY_BY_ID.clear();
        displayChannels = List.of();
        entryAlerts = Set.of();
        entryAlertsSupported = false;
        AREA_ALERTS.clear();
    }
    /**
     * Requests the opposite of the current visibility for one map. Local state is left unchanged
     * until the server sends new settings.
     */
    private static void setDisplay(DisplayChannel channel, boolean minimap) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if(connection == null || !connection.hasChannel(SetDisplay.TYPE)) return;
        PacketDistributor.sendToServer(new SetDisplay(channel.id(), minimap, !channel.visibleOn(minimap)));
    }
    private static void toggleEntryAlert(UUID channel) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if(connection == null || !connection.hasChannel(SetEntryAlert.TYPE)) return;
        // Requests the opposite of the channel's current entry alert setting.
        PacketDistributor.sendToServer(new SetEntryAlert(channel, !entryAlerts.contains(channel)));
    }

    private static void open(Screen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignores presses from a screen that is no longer the current one.
        if(minecraft.player == null || minecraft.screen != parent) return;
        if(!supported(minecraft)) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "message.create_afn.xaero.server_required"), true);
            trace("server-unsupported", -1);
            return;
        }
        // Rejects a second press while an earlier request is still within its timeout, so only one
        // Request is in flight.
        if(!OPEN.begin(parent, Util.getMillis())) return;
        PacketDistributor.sendToServer(new Request(1));
        trace("open-request", -1);
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // The normal screen switch is always cancelled. The receiver is either layered over its
        // map or discarded.
        if(!(event.getNewScreen() instanceof XaeroReceiverScreen receiver)) return;
        event.setCanceled(true);
        Minecraft minecraft = Minecraft.getInstance();
        // The overlay is shown only if the receiver's parent is still the current map screen. Drag
        // state and held keys are released first so no input stays stuck on the map underneath.
        if(present && minecraft.level != null && receiver.parent() != null
                && receiver.parent() == event.getCurrentScreen()) {
            receiver.parent().setDragging(false);
            KeyMapping.releaseAll();
            minecraft.pushGuiLayer(receiver);
            trace("open-overlay", receiver.getMenu().containerId);
        } else if(minecraft.player != null
                && minecraft.player.containerMenu == receiver.getMenu()) {
            releaseMenu(receiver);
            receiver.getMenu().removed(minecraft.player);
            trace("discard-stale-open", receiver.getMenu().containerId);
        }
    }

    /**
     * Does nothing unless this screen's menu is still the player's open container. It then tells
     * the server the menu closed and falls back to the inventory menu.
     */
    static void releaseMenu(XaeroReceiverScreen screen) {
        LocalPlayer player = Minecraft.getInstance().player;
        if(player == null || player.containerMenu != screen.getMenu()) return;
        player.connection.send(new ServerboundContainerClosePacket(screen.getMenu().containerId));
        player.containerMenu = player.inventoryMenu;
    }

    private static void trace(String action, int menu) {
        if(AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info("[AFN Xaero] client {} menu={}", action, menu);
        }
    }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if(!mapScreen(screen)) return;
        if(FtbMapOverlay.isLargeMap(screen)) {
            // On FTB large maps the button sits at (1, 91) when the screen is at least 162 tall,
            // otherwise at (19, 1).
            int y = screen.height >= 162 ? 91 : 1;
            event.addListener(new MapButton(y == 91 ? 1 : 19, y, 16, 16, true,
                    button -> open(screen)));
            return;
        }
        Button anchor = null;
        // Picks the highest button in the left column (x at most 24) below the top third of the
        // screen, to be used as a size and position anchor.
        for(GuiEventListener child : screen.children()) {
            if(child instanceof Button button && button.getX() <= 24
                    && button.getY() > screen.height / 3
                    && (anchor == null || button.getY() < anchor.getY())) anchor = button;
        }
        int width = anchor == null ? 20 : anchor.getWidth();
        int height = anchor == null ? 20 : anchor.getHeight();
        int x = anchor == null ? 0 : anchor.getX();
        // The new button sits just above the anchor with a 2-pixel gap. An anchor at y 200 with
        // height 20 gives y 178, and the result is raised to at least 30.
        int y = anchor == null ? screen.height - 140 : anchor.getY() - height - 2;
        event.addListener(new MapButton(x, Math.max(30, y), width, height, false,
                button -> open(screen)));
    }

    private static boolean mapScreen(Screen screen) {
        // Xaero's world map is recognised by its exact class name, because no type from that mod
        // is referenced.
        return present && (screen.getClass().getName().equals("xaero.map.gui.GuiMap")
                || FtbMapOverlay.isLargeMap(screen));
    }

    private static MapButton mapButton(Screen screen) {
        // Returns the first visible MapButton, and only while this screen is the current one.
        // Otherwise the popup hooks do nothing.
        if(!mapScreen(screen) || Minecraft.getInstance().screen != screen) return null;
        for(GuiEventListener child : screen.children()) {
            if(child instanceof MapButton button && button.visible) return button;
        }
        return null;
    }

    @SubscribeEvent
    public static void renderDisplay(ScreenEvent.Render.Post event) {
        MapButton button = mapButton(event.getScreen());
        if(button == null) return;
        // The FTB button is drawn again at z 450 so it appears above content drawn at lower depth.
        // The finally block keeps the pose stack balanced if rendering throws.
        if(button.ftb) {
            GuiGraphics graphics = event.getGuiGraphics();
            graphics.pose().pushPose();
            graphics.pose().translate(0F, 0F, 450F);
            try {
                button.render(graphics, event.getMouseX(), event.getMouseY(), event.getPartialTick());
            } finally {
                graphics.pose().popPose();
            }
        }
        if(displayChannels.isEmpty()) return;
        // The popup works out its bounds again on every frame from the button, row count and mouse
        // position, and may return null when there is nothing to show.
        XaeroVisibilityPopup.Bounds bounds = button.popup.update(event.getScreen(), button,
                displayChannels.size(), entryAlertsSupported, event.getMouseX(), event.getMouseY());
        if(bounds != null) {
            button.popup.render(event.getGuiGraphics(), bounds, displayChannels, entryAlerts,
                    event.getMouseX(), event.getMouseY());
        }
    }

    @SubscribeEvent
    public static void clickDisplay(ScreenEvent.MouseButtonPressed.Pre event) {
        MapButton button = mapButton(event.getScreen());
        if(button == null) return;
        // On FTB maps left clicks on the button are passed to it by hand, and the event is
        // cancelled when the button takes the click.
        if(button.ftb && event.getButton() == 0
                && button.mouseClicked(event.getMouseX(), event.getMouseY(), 0)) {
            event.setCanceled(true);
            return;
        }
        if(displayChannels.isEmpty()) return;
        XaeroVisibilityPopup.Bounds bounds = button.popup.update(event.getScreen(), button,
                displayChannels.size(), entryAlertsSupported, event.getMouseX(), event.getMouseY());
        // Clicks outside the popup reach the map unchanged. Clicks inside are consumed, and
        // dragging is cleared so the map does not pan.
        if(bounds == null || !bounds.contains(event.getMouseX(), event.getMouseY())) return;
        event.setCanceled(true);
        event.getScreen().setDragging(false);
        // Only the left button acts. Other buttons are swallowed so they do nothing to the map.
        if(event.getButton() != 0) return;
        int row = button.popup.rowAt(bounds, event.getMouseY());
        // Columns run left to right: clicks left of worldStart do nothing, from worldStart the
        // world map is toggled, from minimapStart the minimap is toggled, and from entryStart
        // entry alerts are toggled when that column exists.
        if(row < 0 || row >= displayChannels.size() || event.getMouseX() < bounds.worldStart()) return;
        DisplayChannel channel = displayChannels.get(row);
        if(bounds.entryAlerts() && event.getMouseX() >= bounds.entryStart())
            toggleEntryAlert(channel.id());
        else setDisplay(channel, event.getMouseX() >= bounds.minimapStart());
    }

    @SubscribeEvent
    public static void scrollDisplay(ScreenEvent.MouseScrolled.Pre event) {
        MapButton button = mapButton(event.getScreen());
        if(button == null || displayChannels.isEmpty()) return;
        XaeroVisibilityPopup.Bounds bounds = button.popup.update(event.getScreen(), button,
                displayChannels.size(), entryAlertsSupported, event.getMouseX(), event.getMouseY());
        if(bounds == null || !bounds.contains(event.getMouseX(), event.getMouseY())) return;
        // Scrolling over the popup scrolls its rows instead of zooming the map.
        event.setCanceled(true);
        button.popup.scroll(bounds, displayChannels.size(), event.getScrollDeltaY());
    }

    /** Tracks a single pending open request and its parent screen until it is taken or times out. */
    public static final class PendingOpen<T> {
        /**
         * Length of a pending request in the same time unit as the now values passed in,
         * milliseconds here.
         */
        private final long timeout;
        /**
         * Null means no request is pending.
         */
        private T parent;
        private long started;

        public PendingOpen(long timeout) {
            if(timeout <= 0) throw new IllegalArgumentException("Invalid open timeout");
            this.timeout = timeout;
        }

        public boolean begin(T current, long now) {
            // A null screen is refused. A pending request blocks a new one until it expires, so
            // with a timeout of 8000 and a start at 1000, begin at 5000 fails and begin at 9000
            // succeeds.
            if(current == null || parent != null && now - started < timeout) return false;
            parent = current;
            started = now;
            return true;
        }

        public T take(T current, long now) {
            // Matches by identity, not equals, because the parent must be the very same screen
            // object.
            T found = parent == current && now - started < timeout ? parent : null;
            clear();
            return found;
        }

        /** Returns whether the map screen must be told the request expired. */
        public boolean expire(T current, long now) {
            if(parent == null) return false;
            // Three outcomes are possible. A request on the same screen that has not yet expired
            // is kept. A request whose screen has changed is cleared silently. A request on the
            // same screen that has expired, for example started at 1000 and checked at 9000, is
            // cleared and returns true.
            boolean expired = now - started >= timeout;
            if(parent == current && !expired) return false;
            boolean notify = parent == current && expired;
            clear();
            return notify;
        }

        public void clear() {
            parent = null;
            started = 0L;
        }
    }

    /** Map screen button drawn as a pixel-art icon; on FTB maps it also gets a framed background. */
    private static final class MapButton extends Button {
        /**
         * A 9 by 9 icon mask in which each '#' cell is filled with the icon colour.
         */
        private static final List<String> PIXELS = List.of(
                "...###...",
                "..#...#..",
                ".#..#..#.",
                "....#....",
                "....#....",
                "..#####..",
                "..#.#.#..",
                "..#####..",
                ".........");
        private final XaeroVisibilityPopup popup = new XaeroVisibilityPopup();
        private final boolean ftb;

        private MapButton(int x, int y, int width, int height, boolean ftb, OnPress press) {
            super(x, y, width, height, Component.translatable("gui.create_afn.xaero.title"),
                    press, DEFAULT_NARRATION);
            this.ftb = ftb;
        }

        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // FTB buttons get a one-pixel border and a darker fill, both lighter while hovered.
            if(ftb) {
                int x = getX();
                int y = getY();
                g.fill(x, y, x + getWidth(), y + getHeight(),
                        isHovered ? 0xFF88C0D0 : 0xFF4C566A);
                g.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1,
                        isHovered ? 0xFF434C5E : 0xFF2E3440);
            }
            // Cell size is a tenth of the smaller side, at least 1. A 16 by 16 button gives
            // 1-pixel cells and a 9-pixel icon offset by 3, while 20 by 20 gives 2-pixel cells
            // offset by 1. Hovering lifts the icon by one pixel.
            int pixel = Math.max(1, Math.min(getWidth(), getHeight()) / 10);
            int left = getX() + (getWidth() - pixel * 9) / 2;
            int top = getY() + (getHeight() - pixel * 9) / 2 - (isHovered ? 1 : 0);
            int colour = isHovered ? 0xFFE6E6E6 : 0xFFFCFCFC;
            for(int y = 0; y < PIXELS.size(); y++) {
                for(int x = 0; x < 9; x++) {
                    if(PIXELS.get(y).charAt(x) == '#') {
                        g.fill(left + x * pixel, top + y * pixel,
                                left + (x + 1) * pixel, top + (y + 1) * pixel, colour);
                    }
                }
            }
        }
    }
}
