package com.daltedex.client.screen;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeConfigurationScreen;
import com.daltedex.bridge.model.BridgeDialogueSender;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    private final List<Integer> computerWhitelist = new ArrayList<>();
    private String selectedId = "";
    private boolean screenEnabled = true;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    private boolean screenLayoutDirty;
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private final Map<String, LongSignalCredential> longSignalCredentials = new HashMap<>();
    private final Map<String, String> importedRuleSources = new LinkedHashMap<>();
    private boolean choosingBridgeFile;
    private String frequencySlotsChannelId = "";
    private final Map<UUID, Map<BridgeScreenColorSlot, Integer>> channelScreenColors = new HashMap<>();

    private void importBridgeConfiguration(Path path) {
        if (!editable() || choosingBridgeFile) {
            return;
        }
        choosingBridgeFile = true;
        // The file is read on the I/O pool so a slow disk does not stall rendering. The
        // choosingBridgeFile flag blocks a second import until this one reports back.
        Util.ioPool().execute(() -> {
            Properties loaded = null;
            String failureKey = "gui.create_afn.bridge.config.failed";
            try {
                // Only files ending in ".bridge" (any case) are accepted. A missing file gets its
                // own message key; every other failure uses the generic one.
                if (path.getFileName() == null || !path.getFileName().toString().toLowerCase(Locale.ROOT)
                        .endsWith(".bridge")) throw new IOException("unsupported bridge extension");
                if (!Files.isRegularFile(path)) {
                    failureKey = "gui.create_afn.bridge.config.missing";
                    throw new IOException("missing bridge file");
                }
                loaded = BridgeConfigurationFiles.read(path);
            } catch (IOException | RuntimeException ignored) {
                // The error is sanitized; the absolute path and raw exception stay out of the GUI.
            }
            // These are effectively final copies, so the client-thread lambda can capture them.
            Properties properties = loaded;
            String errorKey = failureKey;
            // Everything after the file read runs back on the client thread, because it touches
            // screen and menu state that the I/O pool must not change.
            Minecraft.getInstance().execute(() -> {
                choosingBridgeFile = false;
                // The player may have closed or replaced this screen, or lost edit rights, while
                // the file was being read. The result is then dropped, but the busy flag above is
                // still cleared.
                if (Minecraft.getInstance().screen != this || !editable()) {
                    return;
                }
                if (properties == null) {
                    localStatus = Component.translatable(errorKey);
                    localStatusWarning = true;
                } else {
                    applyBridgeConfiguration(properties);
                }
            });
        });
    }

    /**
     * All per-channel parsing and the layout import run into local collections before the screen's
     * own lists are touched. A file that fails any check therefore leaves the current draft as it
     * was and only sets a warning status.
     */
    private void applyBridgeConfiguration(Properties properties) {
        try {
            if (!"afn-bridge-1".equals(properties.getProperty("format"))) {
                throw new IOException("unsupported bridge format");
            }
            // A non-numeric count throws NumberFormatException, which the catch below turns into
            // the generic failure. Valid files hold 1 to 64 channels.
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            if (count < 1 || count > 64) {
                throw new IOException("invalid bridge channel count");
            }
            List<BridgeScreenDraft.DraftChannel> imported = new ArrayList<>();
            Map<String, List<ItemStack>> importedFrequencyBoards = new LinkedHashMap<>();
            Map<String, String> importedIds = new LinkedHashMap<>();
            Set<String> importedNames = new HashSet<>();
            Map<String, String> pendingImportedRuleSources = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String prefix = "channel." + index + ".";
                // A missing name defaults to a 1-based label, for example index 0 gives "Channel
                // 1". A blank name, a name over 16 code points, or a case-insensitive duplicate
                // rejects the whole file.
                String name = properties.getProperty(prefix + "name", "Channel " + (index + 1));
                if (name.isBlank() || name.codePointCount(0, name.length()) > 16
                        || !importedNames.add(name.toLowerCase(Locale.ROOT))) {
                    throw new IOException("invalid or duplicate bridge channel name");
                }
                // A channel whose name matches an existing one, ignoring case, keeps that
                // channel's id, value revision, screen colors and frequency boards. The import
                // then updates that channel instead of adding a new one.
                BridgeScreenDraft.DraftChannel existing = channels.stream()
                        .filter(candidate -> candidate.name.equalsIgnoreCase(name)).findFirst().orElse(null);
                BridgeScreenDraft.DraftChannel channel = BridgeScreenDraft.DraftChannel.empty(
                        existing == null ? UUID.randomUUID().toString() : existing.id, name);
                channel.valueRevision = existing == null ? 0L : existing.valueRevision;
                channel.screenColors = BridgeConfigurationScreen.importColors(properties, prefix,
                        existing == null ? Map.of() : existing.screenColors);
                // The id stored in the file is mapped to the local id, so the layout and
                // displayOrder entries written under the old ids can be remapped.
                String exportedId = properties.getProperty(prefix + "id", "");
                if (!exportedId.isBlank()) importedIds.put(exportedId, channel.id);
                channel.primaryFrequency = boundedProperty(properties, prefix + "primary", 128);
                channel.secondaryFrequency = boundedProperty(properties, prefix + "secondary", 128);
                try {
                    // An unknown secondary mode falls back to NONE instead of failing the import.
                    channel.secondaryMode = SecondaryMode.valueOf(properties.getProperty(prefix +
                            "secondaryMode", SecondaryMode.NONE.name()));
                } catch (IllegalArgumentException ignored) {
                    channel.secondaryMode = SecondaryMode.NONE;
                }
                // New channels start from empty boards. Existing channels use their draft boards,
                // or ordinary boards built from their current frequencies when there is no draft.
                List<ItemStack> previousBoards = existing == null
                        ? List.of(ItemStack.EMPTY, ItemStack.EMPTY)
                        : draftFrequencyBoards.getOrDefault(existing.id, List.of(
                                makeOrdinaryBoard(existing.primaryFrequency),
                                makeOrdinaryBoard(existing.secondaryFrequency)));
                importedFrequencyBoards.put(channel.id, List.of(
                        importedFrequencyBoard(previousBoards.get(0), channel.primaryFrequency),
                        importedFrequencyBoard(previousBoards.get(1), channel.secondaryFrequency)));
                channel.receiveEnabled = Boolean.parseBoolean(properties.getProperty(prefix + "receive", "true"));
                channel.infiniteRange = Boolean.parseBoolean(properties.getProperty(prefix + "infinite", "false"));
                channel.displayed = Boolean.parseBoolean(properties.getProperty(prefix + "displayed", "true"));
                channel.valueInput = boundedProperty(properties, prefix + "value",
                        Math.max(4096, ChannelTextLimits.maximumUtf16Length()));
                channel.outputRuleSource = boundedProperty(properties, prefix + "outputRule", 1024);
                channel.ruleDraft = channel.outputRuleSource;
                channel.ruleDraftDirty = false;
                pendingImportedRuleSources.put(channel.id, channel.outputRuleSource);
                channel.appearance = boundedProperty(properties, prefix + "appearance", 32);
                // The value "bar_horizontal" is read as appearance "bar" with the horizontal flag
                // set.
                channel.barHorizontal = Boolean.parseBoolean(properties.getProperty(prefix + "barHorizontal", "false"))
                        || "bar_horizontal".equals(channel.appearance);
                if ("bar_horizontal".equals(channel.appearance)) channel.appearance = "bar";
                channel.minimum = parseDouble(properties.getProperty(prefix + "minimum"), 0.0D);
                channel.maximum = parseDouble(properties.getProperty(prefix + "maximum"), 15.0D);
                channel.charset = boundedProperty(properties, prefix + "charset", 32);
                // Boolean strength is kept within 1..15 and defaults to 15.
                channel.booleanStrength = Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix +
                        "booleanStrength"), 15), 1, 15);
                channel.showName = Boolean.parseBoolean(properties.getProperty(prefix + "showName", "true"));
                channel.showIdle = Boolean.parseBoolean(properties.getProperty(prefix + "showIdle", "true"));
                channel.interactionEnabled = Boolean.parseBoolean(properties.getProperty(prefix + "interaction", "true"));
                channel.renderOutputRule = Boolean.parseBoolean(properties.getProperty(prefix +
                        "display_output_rule", "false"));
                channel.changeConfirmation = Boolean.parseBoolean(properties.getProperty(prefix + "confirm", "true"));
                channel.integerAdjustment = Boolean.parseBoolean(properties.getProperty(prefix + "integer", "false"));
                channel.mapBackgroundHidden = Boolean.parseBoolean(properties.getProperty(prefix +
                        "mapBackgroundHidden", "false"));
                channel.mapSourceMask = BridgeChannel.clampMapSourceMask(BridgeScreenDraft.parseInt(
                        properties.getProperty(prefix + "mapSourceMask"), 4194311));
                // An explicit display_output_rule key overrides bit 0x1000 of the mask.
                // renderOutputRule is then read back from the mask, so the flag and the bit agree
                // even when the key is absent.
                if (properties.containsKey(prefix + "display_output_rule")) {
                    channel.mapSourceMask = channel.renderOutputRule
                            ? channel.mapSourceMask | 0x1000
                            : channel.mapSourceMask & ~0x1000;
                }
                // A set bit hides the avatar, sender or message; a clear bit shows it.
                channel.dialogueShowAvatar =
                        (channel.mapSourceMask & 0x4000) == 0;
                channel.dialogueShowSender =
                        (channel.mapSourceMask & 0x8000) == 0;
                channel.dialogueShowMessage =
                        (channel.mapSourceMask & 0x10000) == 0;
                channel.renderOutputRule =
                        (channel.mapSourceMask & 0x1000) != 0;
                // A channel that renders its output rule never keeps interaction enabled.
                if (channel.renderOutputRule) channel.interactionEnabled = false;
                // Colors default to -1. Integer.parseInt is strict, so a non-numeric color fails
                // the whole import.
                channel.controlColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "controlColor", "-1")));
                channel.backgroundColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "backgroundColor", "-1")));
                channel.otherColor = BridgeDisplayColors.requireRgbOrInherited(Integer.parseInt(properties.getProperty(prefix + "otherColor", "-1")));
                channel.mapZoom = BridgeChannel.clampMapZoom(BridgeScreenDraft.parseInt(properties.getProperty(prefix + "mapZoom"), 1));
                channel.mapRotation = BridgeChannel.clampMapRotation(
                        BridgeScreenDraft.parseInt(properties.getProperty(prefix + "mapRotation"), 0));
                // A negative or non-finite span becomes 0.
                channel.mapWorldSpan = Math.max(0.0D, parseDouble(properties.getProperty(prefix + "mapWorldSpan"), 0.0D));
                // The preset budget depends on the appearance, so it must be read after the
                // appearance is normalized.
                channel.presetInput = boundedProperty(properties, prefix + "presets",
                        BridgeDisplayPresets.budget(channel.appearance));
                BridgeDialogueSender dialogueSender = new BridgeDialogueSender(
                        boundedProperty(properties, prefix + "dialogueSendAvatar", 160),
                        boundedProperty(properties, prefix + "dialogueSendName", 64));
                channel.dialogueSendAvatar = dialogueSender.avatar();
                channel.dialogueSendName = dialogueSender.name();
                channel.logisticsGroups = null;
                channel.displayPresets();
                channel.timedActivationInput = boundedProperty(properties, prefix + "timedActivation", 8);
                channel.activateOnScreenEdit = Boolean.parseBoolean(
                        properties.getProperty(prefix + "activateOnScreenEdit", "false"));
                channel.continuousActivation = Boolean.parseBoolean(
                        properties.getProperty(prefix + "continuousActivation", "false"));
                channel.activationCondition = BridgeChannel.requireActivationCondition(
                        boundedProperty(properties, prefix + "activationCondition", 4096));
                channel.validateActivationCondition();
                channel.outputSignalStrength = BridgeChannel.requireOutputSignalStrength(
                        boundedProperty(properties, prefix + "outputSignalStrength", 4096));
                channel.validateOutputSignalStrength();
                importChannelCollections(properties, prefix, channel);
                // The value is marked dirty so imported values are sent even if they match the
                // current ones.
                channel.valueDirty = true; imported.add(channel);
            }
            Set<UUID> retainedIds = new HashSet<>();
            for (BridgeScreenDraft.DraftChannel channel : imported) retainedIds.add(UUID.fromString(channel.id));
            List<BridgeScreenPlacement> importedLayout = BridgeConfigurationScreen.importLayout(properties, importedIds,
                    retainedIds, screenLayoutEditor.placements(), menu.layoutWidth(), menu.layoutHeight());
            channels.clear();
            channels.addAll(imported);
            if (!screenLayoutEditor.placements().equals(importedLayout)) {
                screenLayoutEditor.accept(menu.layoutWidth(), menu.layoutHeight(), importedLayout);
                screenLayoutDirty = true;
            }
            // Colors for channels that were not imported are dropped, and imported channels
            // overwrite their entries.
            channelScreenColors.keySet().retainAll(retainedIds);
            for (BridgeScreenDraft.DraftChannel channel : imported)
                channelScreenColors.put(UUID.fromString(channel.id), channel.screenColors);
            // Boards and long-signal credentials belonged to the previous draft, so they are
            // replaced. The frequency slots are emptied until a channel is opened again.
            draftFrequencyBoards.clear();
            longSignalCredentials.clear();
            draftFrequencyBoards.putAll(importedFrequencyBoards);
            frequencySlotsChannelId = "";
            menu.showFrequencyBoards(ItemStack.EMPTY, ItemStack.EMPTY);
            selectedId = channels.get(0).id;
            displayOrder.clear();
            // Saved ids are remapped to local ids. Duplicates and ids of channels that were not
            // imported are skipped. Channels still missing are then appended in import order.
            String savedOrder = properties.getProperty("displayOrder", "");
            if (!savedOrder.isBlank()) {
                for (String id : savedOrder.split(",")) {
                    String remapped = importedIds.getOrDefault(id, id);
                    if (!displayOrder.contains(remapped) && imported.stream().anyMatch(channel -> channel.id.equals(remapped)))
                        displayOrder.add(remapped);
                }
            }
            channels.forEach(channel -> { if (!displayOrder.contains(channel.id)) displayOrder.add(channel.id); });
            screenEnabled = Boolean.parseBoolean(properties.getProperty("screenEnabled", "true"));
            computerRead = Boolean.parseBoolean(properties.getProperty("computerRead", "false"));
            computerActivate = Boolean.parseBoolean(properties.getProperty("computerActivate", "false"));
            computerConfigure = Boolean.parseBoolean(properties.getProperty("computerConfigure", "false"));
            computerWhitelist.clear();
            // At most 32 whitelist rows are read. Negative, malformed and duplicate ids are
            // skipped.
            int whitelistCount = Math.max(0, Math.min(32,
                    BridgeScreenDraft.parseInt(properties.getProperty("computerWhitelist.count"), 0)));
            for (int index = 0; index < whitelistCount; index++) {
                int computerId = BridgeScreenDraft.parseInt(properties.getProperty(
                        "computerWhitelist." + index), -1);
                if (computerId >= 0 && !computerWhitelist.contains(computerId)) computerWhitelist.add(computerId);
            }
            importedRuleSources.clear();
            importedRuleSources.putAll(pendingImportedRuleSources);
            markDirty(); rebuildWidgets();
            localStatus = Component.translatable("gui.create_afn.bridge.config.imported");
            localStatusWarning = false;
        } catch (IOException | RuntimeException exception) {
            localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
            localStatusWarning = true;
        }
    }

    /**
     * An unchanged frequency keeps the previous board, including any authentication. An
     * authenticated board whose frequency would change cannot be rebuilt here, so the whole import
     * fails.
     */
    private ItemStack importedFrequencyBoard(ItemStack previous, String frequency) throws IOException {
        if (boardFrequency(previous).equals(FrequencyExpression.normalize(frequency))) return previous.copy();
        if (AFNItems.isAuthBoard(previous))
            throw new IOException("Edit authenticated frequencies in the board editor");
        return makeOrdinaryBoard(frequency);
    }

    /**
     * The length is counted in code points, not UTF-16 units. A missing key gives "". An
     * over-budget value throws, which fails the whole import.
     */
    private static String boundedProperty(Properties properties, String key, int maximum) {
        String value = properties.getProperty(key, "");
        if (value.codePointCount(0, value.length()) > maximum) throw new IllegalArgumentException(
                "Bridge property exceeds budget: " + key);
        return value;
    }

    /**
     * A null, malformed, NaN or infinite value gives the fallback.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            double result = Double.parseDouble(value);
            return Double.isFinite(result) ? result : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A null port writes nothing, and a null kind is written as REAL. The key suffixes match the
     * ones importPort reads.
     */
    private static void exportPort(Properties properties, String prefix, BridgeScreenDraft.DraftPort port) {
        if (port == null) return;
        properties.setProperty(prefix + ".enabled", Boolean.toString(port.enabled));
        properties.setProperty(prefix + ".kind", (port.signalKind == null
                ? BridgeSnapshotPayload.SignalKind.REAL : port.signalKind).name());
        properties.setProperty(prefix + ".x", Integer.toString(port.x));
        properties.setProperty(prefix + ".y", Integer.toString(port.y));
    }

    /**
     * Each collection is cleared and then rebuilt from its count key. Counts are clamped to 0..112
     * bindings, 0..16 favorites and 0..8 chart components, so a missing or negative count yields
     * an empty list.
     */
    private static void importChannelCollections(Properties properties, String prefix,
                                                 BridgeScreenDraft.DraftChannel channel) {
        channel.redstoneBindings.clear();
        int bindingCount = Math.max(0, Math.min(112,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "redstone.count"), 0)));
        for (int index = 0; index < bindingCount; index++) {
            String row = prefix + "redstone." + index + ".";
            channel.redstoneBindings.add(new BridgeScreenDraft.DraftRedstoneBinding(
                    properties.getProperty(row + "side", "all"),
                    Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(row + "strength"), 0), 0, 15)));
        }
        channel.mapFavorites.clear();
        int favoriteCount = Math.max(0, Math.min(16,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "favorite.count"), 0)));
        for (int index = 0; index < favoriteCount; index++) {
            String row = prefix + "favorite." + index + ".";
            channel.mapFavorites.add(new BridgeScreenDraft.DraftMapFavorite(
                    boundedProperty(properties, row + "name", 16),
                    boundedProperty(properties, row + "coordinates", 128),
                    Boolean.parseBoolean(properties.getProperty(row + "customName", "false"))));
        }
        channel.chartComponents.clear();
        int chartCount = Math.max(0, Math.min(8,
                BridgeScreenDraft.parseInt(properties.getProperty(prefix + "chart.count"), 0)));
        for (int index = 0; index < chartCount; index++) {
            String row = prefix + "chart." + index + ".";
            // A chart component without its own bounds inherits the channel's minimum and maximum.
            channel.chartComponents.add(new BridgeScreenDraft.DraftChartComponent(
                    boundedProperty(properties, row + "name", 16),
                    parseDouble(properties.getProperty(row + "minimum"), channel.minimum),
                    parseDouble(properties.getProperty(row + "maximum"),
                            channel.maximum)));
        }
        // The ports are updated in place rather than replaced. When the file has no keys for a
        // port, importPort returns the same object and the copy changes nothing.
        copyPort(channel.activation, importPort(properties, prefix + "activation",
                channel.activation, BridgeSnapshotPayload.SignalKind.REAL));
        copyPort(channel.receive, importPort(properties, prefix + "receivePort", channel.receive,
                channel.defaultSignalKind()));
        copyPort(channel.publish, importPort(properties, prefix + "publishPort", channel.publish,
                channel.defaultSignalKind()));
    }

    /**
     * If either side is null, nothing is copied.
     */
    private static void copyPort(BridgeScreenDraft.DraftPort target, BridgeScreenDraft.DraftPort source) {
        if (target == null || source == null) return;
        target.enabled = source.enabled; target.signalKind = source.signalKind;
        target.x = source.x; target.y = source.y;
    }

    private static BridgeScreenDraft.DraftPort importPort(Properties properties, String prefix,
                                                          BridgeScreenDraft.DraftPort fallback,
                                                          BridgeSnapshotPayload.SignalKind defaultKind) {
        // When none of the four keys exist, the current port is kept as is.
        if (!properties.containsKey(prefix + ".enabled") && !properties.containsKey(prefix + ".kind")
                && !properties.containsKey(prefix + ".x") && !properties.containsKey(prefix + ".y"))
            return fallback;
        BridgeSnapshotPayload.SignalKind kind = defaultKind == null ? BridgeSnapshotPayload.SignalKind.REAL : defaultKind;
        // An unknown kind keeps the default kind instead of failing.
        try { kind = BridgeSnapshotPayload.SignalKind.valueOf(properties.getProperty(prefix + ".kind", kind.name())); }
        catch (IllegalArgumentException ignored) {}
        // Once any key is present, a missing "enabled" means disabled. Coordinates default to the
        // fallback's and are clamped to 0..112.
        return new BridgeScreenDraft.DraftPort(Boolean.parseBoolean(properties.getProperty(prefix + ".enabled", "false")),
                kind,
                Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix + ".x"),
                        fallback == null ? 0 : fallback.x), 0, 112),
                Mth.clamp(BridgeScreenDraft.parseInt(properties.getProperty(prefix + ".y"),
                        fallback == null ? 0 : fallback.y), 0, 112));
    }
}
