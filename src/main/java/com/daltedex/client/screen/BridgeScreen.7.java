package com.daltedex.client.screen;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeConfigurationScreen;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeScreenColorsPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final List<String> displayOrder = new ArrayList<>();
    private final List<Integer> computerWhitelist = new ArrayList<>();
    private BridgeSnapshotPayload snapshot;
    private int computerListOffset;
    private boolean screenEnabled = true;
    private boolean computerRead;
    private boolean computerActivate;
    private boolean computerConfigure;
    private boolean dirty;
    private boolean awaitingResponse;
    private int awaitingResponseTicks;
    private Component localStatus = Component.empty();
    private boolean localStatusWarning;
    private int savePressedTicks;
    private EditBox computerIdBox;
    private final BridgeScreenLayoutEditor screenLayoutEditor = new BridgeScreenLayoutEditor();
    private boolean screenLayoutDirty;
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();
    private boolean choosingBridgeFile;
    private String pendingRuleChannelId = "";

    private void addComputerId() {
        if (!canManageComputer() || computerIdBox == null) {
            return;
        }
        String value = computerIdBox.getValue().strip();
        if (value.isEmpty()) {
            setComputerStatus("gui.create_afn.bridge.computer.id_required");
            return;
        }
        int id;
        try {
            id = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            setComputerStatus("gui.create_afn.bridge.computer.id_invalid");
            return;
        }
        // Ids are non-negative; zero is accepted.
        if (id < 0) {
            setComputerStatus("gui.create_afn.bridge.computer.id_invalid");
            return;
        }
        if (computerWhitelist.contains(id)) {
            setComputerStatus("gui.create_afn.bridge.computer.id_duplicate");
            return;
        }
        // The whitelist holds at most 32 ids; export writes no more than that either.
        if (computerWhitelist.size() >= 32) {
            setComputerStatus("gui.create_afn.bridge.computer.whitelist_full");
            return;
        }
        computerWhitelist.add(id);
        // Scroll to the end so the newly added id, which is appended last, is visible.
        computerListOffset = maximumComputerListOffset();
        computerIdBox.setValue("");
        markDirty();
    }

    private void removeComputerId(int slot) {
        if (!canManageComputer()) {
            return;
        }
        // slot is a row on the visible page; adding the scroll offset gives the list index, and
        // out-of-range rows are ignored.
        int index = computerListOffset + slot;
        if (index < 0 || index >= computerWhitelist.size()) {
            return;
        }
        computerWhitelist.remove(index);
        // Removing an entry can make the old offset point past the end of the list, so it is
        // clamped back into range.
        computerListOffset = Mth.clamp(computerListOffset, 0, maximumComputerListOffset());
        markDirty();
    }

    private void setComputerStatus(String key) {
        localStatus = Component.translatable(key);
        localStatusWarning = true;
    }

    private void toggleDisplayed() {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (!editable() || channel == null) {
            return;
        }
        channel.displayed = !channel.displayed;
        if (channel.displayed) {
            // Checked so that toggling never adds the same id to the display order twice.
            if (!displayOrder.contains(channel.id)) {
                displayOrder.add(channel.id);
            }
        } else {
            displayOrder.remove(channel.id);
        }
        markDirty();
    }

    private void selectCurrentDisplay() {
        BridgeScreenDraft.DraftChannel channel = selected();
        // Selecting needs the saved state: with unsaved edits the server would switch to a display
        // that does not match the draft.
        if (!editable() || channel == null || dirty || !channel.displayed) {
            localStatus = Component.translatable(dirty ? "gui.create_afn.bridge.save_before_select"
                    : "gui.create_afn.bridge.display.unavailable");
            localStatusWarning = true;
            return;
        }
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        localStatus = Component.translatable("gui.create_afn.device.working");
        localStatusWarning = false;
        try {
            // The revision is sent so the server can refuse the selection if the bridge changed
            // since this snapshot.
            PacketDistributor.sendToServer(BridgeActionPayload.selectDisplay(snapshot.pos(), snapshot.sessionToken(),
                    snapshot.revision(), channel.id));
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            localStatusWarning = true;
        }
        rebuildWidgets();
    }

    private void togglePort(BridgeScreenDraft.DraggedPort drag) {
        BridgeScreenDraft.DraftChannel channel = selected();
        // Only the activation port exists on channels without Synaxis support; receive and publish
        // toggles are ignored there.
        if (!editable() || channel == null || drag == BridgeScreenDraft.DraggedPort.NONE
                || drag != BridgeScreenDraft.DraggedPort.ACTIVATION && !channel.supportsSynaxis()) {
            return;
        }
        BridgeScreenDraft.DraftPort port = channel.port(drag);
        port.enabled = !port.enabled;
        // A port at (0, 0) has never been placed, so it gets a default spot on row 56: activation
        // at x 16, receive at 48, publish at 82.
        if (port.x == 0 && port.y == 0) {
            port.x = switch (drag) {
                case ACTIVATION -> 16;
                case RECEIVE -> 48;
                case PUBLISH -> 82;
                default -> 0;
            };
            port.y = 56;
        }
        markDirty();
    }

    private void cyclePortKind(BridgeScreenDraft.DraggedPort drag) {
        BridgeScreenDraft.DraftChannel channel = selected();
        if (!editable() || channel == null || drag == BridgeScreenDraft.DraggedPort.NONE
                || drag != BridgeScreenDraft.DraggedPort.ACTIVATION && !channel.synaxisFormatEditable()) {
            return;
        }
        // Activation ports only cycle between REAL and BOOLEAN; other ports use the kinds the
        // channel allows.
        List<BridgeSnapshotPayload.SignalKind> kinds = drag == BridgeScreenDraft.DraggedPort.ACTIVATION
                ? List.of(BridgeSnapshotPayload.SignalKind.REAL, BridgeSnapshotPayload.SignalKind.BOOLEAN)
                : channel.allowedSignalKinds();
        if (kinds.isEmpty()) {
            return;
        }
        BridgeScreenDraft.DraftPort port = channel.port(drag);
        // When the current kind is not in the list, indexOf gives -1 and the cycle starts at the
        // first kind; otherwise it wraps, e.g. index 1 of 2 goes back to 0.
        int current = kinds.indexOf(port.signalKind);
        port.signalKind = kinds.get((current + 1) % kinds.size());
        markDirty();
    }

    private void saveAll() {
        // Board edits in the visible slots are copied into draftFrequencyBoards first so they are
        // part of the saved draft.
        captureVisibleFrequencyBoards();
        if (isRuleEditing()) {
            finishRuleEditing(true, true);
        }
        // A rule save is still in flight for some channel, so the whole save waits rather than
        // sending a draft that races it.
        if (!pendingRuleChannelId.isEmpty()) {
            localStatus = Component.translatable("gui.create_afn.bridge.rule.saving");
            localStatusWarning = false;
            return;
        }
        // Any rule draft still marked dirty after finishing edits means its save did not go
        // through; the full save is refused so the rule is not silently dropped.
        for (BridgeScreenDraft.DraftChannel unsaved : channels) {
            if (unsaved.ruleDraftDirty) {
                localStatus = Component.translatable("gui.create_afn.bridge.rule.save_failed");
                localStatusWarning = true;
                return;
            }
        }
        if (!editable()) {
            return;
        }
        Component error = validateDraft();
        if (error != null) {
            localStatus = error;
            localStatusWarning = true;
            return;
        }
        List<BridgeSnapshotPayload.ChannelDraft> networkChannels = new ArrayList<>(channels.size());
        List<BridgeFrequencyBoards> frequencyBoards = new ArrayList<>(channels.size());
        Map<String, Integer> order = new LinkedHashMap<>();
        for (int i = 0; i < displayOrder.size(); i++) {
            order.put(displayOrder.get(i), i);
        }
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // Channels absent from displayOrder get channels.size() as their order, which places
            // them after every displayed channel.
            networkChannels.add(channel.toNetwork(order.getOrDefault(channel.id, channels.size())));
            // Channels whose boards were never opened get ordinary boards built from their
            // frequency strings, so every channel always sends exactly two boards.
            List<ItemStack> boards = draftFrequencyBoards.computeIfAbsent(channel.id,
                    ignored -> List.of(makeOrdinaryBoard(channel.primaryFrequency),
                            makeOrdinaryBoard(channel.secondaryFrequency)));
            frequencyBoards.add(BridgeFrequencyBoards.fromStacks(minecraft.level.registryAccess(), boards.get(0),
                    boards.get(1)));
        }
        List<String> visibleOrder = List.copyOf(displayOrder);
        BridgeSnapshotPayload.BridgeDraft draft = new BridgeSnapshotPayload.BridgeDraft(List.copyOf(networkChannels),
                true, screenEnabled, visibleOrder, computerRead, computerActivate, computerConfigure,
                List.copyOf(computerWhitelist),
                screenLayoutDirty ? List.copyOf(screenLayoutEditor.placements()) : null, List.copyOf(frequencyBoards));
        awaitingResponse = true;
        awaitingResponseTicks = 0;
        // Holds the save button in its pressed look for four ticks.
        savePressedTicks = 4;
        localStatus = Component.translatable("gui.create_afn.device.working");
        localStatusWarning = false;
        try {
            PacketDistributor.sendToServer(BridgeActionPayload.save(snapshot.pos(), snapshot.sessionToken(),
                    snapshot.revision(), draft));
        } catch (RuntimeException | LinkageError exception) {
            awaitingResponse = false;
            awaitingResponseTicks = 0;
            localStatus = Component.translatable("message.create_afn.bridge.submit_failed");
            localStatusWarning = true;
        }
        // Colour updates go out even if the main save send failed just above, and a failed colour
        // send is ignored so the remaining channels still get theirs.
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            UUID id = parseChannelId(channel);
            // Channels whose id does not parse as a UUID have no server-side colour entry to
            // update, so they are skipped.
            if (id == null) {
                continue;
            }
            try {
                PacketDistributor.sendToServer(
                        new BridgeScreenColorsPayload.Update(snapshot.pos(), id, channel.screenColors));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        rebuildWidgets();
    }

    private Path bridgeConfigDirectory() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("bridge_exports");
    }

    private Path bridgeConfigPath() {
        // The file is named after the selected channel, but all channels are exported into it.
        String name = selected() == null ? "bridge" : selected().name;
        // Characters outside letters, digits, dot, underscore and hyphen become underscores; a
        // blank result falls back to "bridge".
        String safe = name == null ? "bridge" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isBlank()) {
            safe = "bridge";
        }
        return bridgeConfigDirectory()
                .resolve(safe + "-" + Integer.toUnsignedString(name == null ? 0 : name.hashCode(), 16) + ".bridge");
    }

    private void exportBridgeConfiguration() {
        if (selected() == null) {
            return;
        }
        try {
            Path output = bridgeConfigPath();
            Properties properties = new Properties();
            // This format tag is the first entry written to every exported file.
            properties.setProperty("format", "afn-bridge-1");
            BridgeConfigurationScreen.exportLayout(properties, menu.layoutWidth(), menu.layoutHeight(),
                    screenLayoutEditor.placements());
            properties.setProperty("count", Integer.toString(channels.size()));
            properties.setProperty("screenEnabled", Boolean.toString(screenEnabled));
            properties.setProperty("computerRead", Boolean.toString(computerRead));
            properties.setProperty("computerActivate", Boolean.toString(computerActivate));
            properties.setProperty("computerConfigure", Boolean.toString(computerConfigure));
            properties.setProperty("displayOrder", String.join(",", displayOrder));
            properties.setProperty("computerWhitelist.count",
                    Integer.toString(Math.min(computerWhitelist.size(), 32)));
            for (int i = 0; i < computerWhitelist.size() && i < 32; i++) {
                properties.setProperty("computerWhitelist." + i, Integer.toString(computerWhitelist.get(i)));
            }
            for (int index = 0; index < channels.size(); index++) {
                BridgeScreenDraft.DraftChannel channel = channels.get(index);
                String prefix = "channel." + index + ".";
                properties.setProperty(prefix + "id", channel.id);
                properties.setProperty(prefix + "name", channel.name);
                properties.setProperty(prefix + "primary", channel.primaryFrequency);
                properties.setProperty(prefix + "secondaryMode", channel.secondaryMode.name());
                properties.setProperty(prefix + "secondary", channel.secondaryFrequency);
                properties.setProperty(prefix + "receive", Boolean.toString(channel.receiveEnabled));
                properties.setProperty(prefix + "infinite", Boolean.toString(channel.infiniteRange));
                properties.setProperty(prefix + "displayed", Boolean.toString(channel.displayed));
                properties.setProperty(prefix + "value", channel.valueInput);
                properties.setProperty(prefix + "outputRule",
                        channel.outputRuleSource == null ? "" : channel.outputRuleSource);
                properties.setProperty(prefix + "appearance", channel.appearance);
                properties.setProperty(prefix + "barHorizontal", Boolean.toString(channel.barHorizontal));
                properties.setProperty(prefix + "minimum", Double.toString(channel.minimum));
                properties.setProperty(prefix + "maximum", Double.toString(channel.maximum));
                // A null charset is exported as "all" and a null rule as an empty string, because
                // Properties does not accept null values.
                properties.setProperty(prefix + "charset", channel.charset == null ? "all" : channel.charset);
                properties.setProperty(prefix + "booleanStrength", Integer.toString(channel.booleanStrength));
                properties.setProperty(prefix + "showName", Boolean.toString(channel.showName));
                properties.setProperty(prefix + "showIdle", Boolean.toString(channel.showIdle));
                properties.setProperty(prefix + "interaction", Boolean.toString(channel.interactionEnabled));
                properties.setProperty(prefix + "display_output_rule", Boolean.toString(channel.renderOutputRule));
                properties.setProperty(prefix + "confirm", Boolean.toString(channel.changeConfirmation));
                properties.setProperty(prefix + "integer", Boolean.toString(channel.integerAdjustment));
                properties.setProperty(prefix + "mapBackgroundHidden",
                        Boolean.toString(channel.mapBackgroundHidden));
                properties.setProperty(prefix + "mapSourceMask", Integer.toString(channel.mapSourceMask));

                properties.setProperty(prefix + "controlColor", Integer.toString(channel.controlColor));
                properties.setProperty(prefix + "backgroundColor", Integer.toString(channel.backgroundColor));
                properties.setProperty(prefix + "otherColor", Integer.toString(channel.otherColor));
                BridgeConfigurationScreen.exportColors(properties, prefix, channel.screenColors);
                properties.setProperty(prefix + "mapZoom", Integer.toString(channel.mapZoom));
                properties.setProperty(prefix + "mapRotation", Integer.toString(channel.mapRotation));
                properties.setProperty(prefix + "mapWorldSpan", Double.toString(channel.mapWorldSpan));
                properties.setProperty(prefix + "presets", channel.presetInput);
                properties.setProperty(prefix + "dialogueSendAvatar", channel.dialogueSendAvatar);
                properties.setProperty(prefix + "dialogueSendName", channel.dialogueSendName);
                properties.setProperty(prefix + "timedActivation", channel.timedActivationInput);
                properties.setProperty(prefix + "activateOnScreenEdit",
                        Boolean.toString(channel.activateOnScreenEdit));
                properties.setProperty(prefix + "activationCondition", channel.activationCondition);
                properties.setProperty(prefix + "continuousActivation",
                        Boolean.toString(channel.continuousActivation));
                properties.setProperty(prefix + "outputSignalStrength", channel.outputSignalStrength);
                // Counts are capped at the number of entries written, 112 bindings, 16 favourites
                // and 8 chart parts, so the count never names keys that are absent.
                properties.setProperty(prefix + "redstone.count",
                        Integer.toString(Math.min(channel.redstoneBindings.size(), 112)));
                for (int bindingIndex = 0;
                        bindingIndex < channel.redstoneBindings.size() && bindingIndex < 112;
                        bindingIndex++) {
                    BridgeScreenDraft.DraftRedstoneBinding binding = channel.redstoneBindings.get(bindingIndex);
                    properties.setProperty(prefix + "redstone." + bindingIndex + ".side", binding.side());
                    properties.setProperty(prefix + "redstone." + bindingIndex + ".strength",
                            Integer.toString(binding.strength()));
                }
                properties.setProperty(prefix + "favorite.count",
                        Integer.toString(Math.min(channel.mapFavorites.size(), 16)));
                for (int favoriteIndex = 0;
                        favoriteIndex < channel.mapFavorites.size() && favoriteIndex < 16;
                        favoriteIndex++) {
                    BridgeScreenDraft.DraftMapFavorite favorite = channel.mapFavorites.get(favoriteIndex);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".name", favorite.name);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".coordinates",
                            favorite.coordinates);
                    properties.setProperty(prefix + "favorite." + favoriteIndex + ".customName",
                            Boolean.toString(favorite.customName));
                }
                properties.setProperty(prefix + "chart.count",
                        Integer.toString(Math.min(channel.chartComponents.size(), 8)));
                for (int chartIndex = 0;
                        chartIndex < channel.chartComponents.size() && chartIndex < 8;
                        chartIndex++) {
                    BridgeScreenDraft.DraftChartComponent chart = channel.chartComponents.get(chartIndex);
                    properties.setProperty(prefix + "chart." + chartIndex + ".name", chart.name);
                    properties.setProperty(prefix + "chart." + chartIndex + ".minimum",
                            Double.toString(chart.minimum));
                    properties.setProperty(prefix + "chart." + chartIndex + ".maximum",
                            Double.toString(chart.maximum));
                }
                exportPort(properties, prefix + "activation", channel.activation);
                exportPort(properties, prefix + "receivePort", channel.receive);
                exportPort(properties, prefix + "publishPort", channel.publish);
            }
            // The file write runs on the IO pool so a slow disk cannot stall rendering; the
            // properties object is fully built before the task is submitted and is not touched
            // here afterwards.
            Util.ioPool().execute(() -> {
                boolean failed = false;
                try {
                    BridgeConfigurationFiles.write(output, properties);
                } catch (IOException | RuntimeException exception) {
                    failed = true;
                }
                boolean writeFailed = failed;
                // Runs on the client thread, so the status fields are only touched there; skip the
                // update if this screen was closed or replaced while the write was in flight.
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().screen != this) {
                        return;
                    }
                    localStatus = Component.translatable(writeFailed
                            ? "gui.create_afn.bridge.config.failed"
                            : "gui.create_afn.bridge.config.exported");
                    localStatusWarning = writeFailed;
                });
            });
        } catch (RuntimeException exception) {
            localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
            localStatusWarning = true;
        }
    }

    private void importBridgeConfiguration() {
        if (!editable() || choosingBridgeFile) {
            return;
        }
        choosingBridgeFile = true;
        String defaultPath = bridgeConfigDirectory().toAbsolutePath().toString() + File.separator;
        // The native file dialog blocks its calling thread until the user picks a file, so it runs
        // off the client thread; choosingBridgeFile stops a second dialog from opening in the
        // meantime.
        Util.ioPool().execute(() -> {
            String result = null;
            boolean failed = false;
            // The filter string and pointer buffer live on the LWJGL stack and are freed when this
            // block ends, so they are only valid for the dialog call inside it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.bridge")).flip();
                result = TinyFileDialogs.tinyfd_openFileDialog("AFN .bridge", defaultPath, filters,
                        "AFN bridge", false);
            } catch (RuntimeException | LinkageError exception) {
                failed = true;
            }
            String selected = result;
            boolean dialogFailed = failed;
            // The dialog result is handed back to the client thread; the flag is cleared first so
            // the import button works again even when the screen has changed meanwhile.
            Minecraft.getInstance().execute(() -> {
                choosingBridgeFile = false;
                // Editability is checked again because the snapshot may have changed while the
                // native dialog was open.
                if (Minecraft.getInstance().screen != this || !editable()) {
                    return;
                }
                if (dialogFailed) {
                    localStatus = Component.translatable("gui.create_afn.bridge.config.failed");
                    localStatusWarning = true;
                } else if (selected != null) {
                    importBridgeConfiguration(Path.of(selected));
                }
            });
        });
    }

}
