package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChannelValueMerge;
import com.daltedex.bridge.model.BridgeFrequencyBoards;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.RedstoneBinding;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private BridgeState state = new BridgeState();

    private static final class DraftValueConflictException extends RuntimeException {
    }

    /**
     * Returns an immutable set in channel order; a null state or no infinite-range channels gives
     * an empty set without allocating.
     */
    private static Set<UUID> infiniteRangeChannelIds(BridgeState source) {
        if (source == null) {
            return Set.of();
        }
        Set<UUID> result = null;
        for (BridgeChannel channel : source.channels()) {
            if (channel.infiniteRange()) {
                if (result == null) {
                    result = new LinkedHashSet<>();
                }
                result.add(channel.id());
            }
        }
        return result == null ? Set.of() : Set.copyOf(result);
    }

    /**
     * A null generation maps to the all-zero UUID, so callers never receive null.
     */
    private static UUID safeRemoteOwnerGeneration(UUID generation) {
        return generation == null ? NIL_UUID : generation;
    }

    private boolean clearInfiniteRangeChannels() {
        boolean changed = false;
        // Iterates over a copy because replace changes the channel list during the loop.
        for (var channel : List.copyOf(state.channels())) {
            if (!channel.infiniteRange()) {
                continue;
            }
            var result = state.replace(channel.toBuilder().infiniteRange(false).build());
            // Only successful replacements count as a change; rejected ones are skipped silently.
            if (result == BridgeState.MutationResult.OK) {
                changed = true;
            }
        }
        return changed;
    }

    private BridgeChannel channelFromDraft(UUID player, UUID id, BridgeSnapshotPayload.ChannelDraft row,
            BridgeFrequencyBoards requested) {
        BridgeChannel previous = state.find(id).orElse(null);
        InformationValue requestedValue = null;
        // The value is parsed only when the draft marks it dirty and present; a clean draft leaves
        // the merge to keep the previous value.
        if (row.valueDirty() && row.valuePresent()) {
            requestedValue = draftInformationValue(row);
        }
        var valueMerge = BridgeChannelValueMerge.merge(
                previous, row.valueDirty(), row.valueRevision(), row.valuePresent(), requestedValue);
        // A rejected merge aborts the whole channel build through a private exception, letting the
        // caller tell a value conflict apart from invalid input.
        if (!valueMerge.accepted()) {
            throw new DraftValueConflictException();
        }
        // A hidden board view arrives without its frequency; keep the installed board's frequency for it.
        String primary = row.primaryFrequency();
        String secondary = row.secondaryFrequency();
        // Hidden-frequency recovery needs both an existing channel and requested boards; a new
        // channel takes the draft frequencies as they are.
        if (previous != null && requested != null) {
            RegistryAccess registries = level.registryAccess();
            BridgeFrequencyBoards current = frequencyBoardsFor(previous);
            primary = keepHiddenFrequency(
                    player,
                    primary,
                    requested.primary(registries),
                    current.primary(registries));
            secondary = keepHiddenFrequency(
                    player,
                    secondary,
                    requested.secondary(registries),
                    current.secondary(registries));
        }
        String primaryFrequency = normalizedOptionalFrequency(primary);
        SecondaryMode secondaryMode = row.secondaryMode() == null ? SecondaryMode.NONE : row.secondaryMode();
        // Secondary frequency is stored only in MANUAL mode and must then be non-empty; every
        // other mode stores an empty string.
        String secondaryFrequency = secondaryMode == SecondaryMode.MANUAL
                ? normalizedRequiredFrequency(secondary)
                : "";
        BridgeSnapshotPayload.SignalKind receiveSignal = row.receivePort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.receivePort().signalKind();
        BridgeSnapshotPayload.SignalKind publishSignal = row.publishPort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.publishPort().signalKind();
        BridgeSnapshotPayload.SignalKind activationSignal = row.activationPort() == null
                ? BridgeSnapshotPayload.SignalKind.REAL : row.activationPort().signalKind();
        SynaxisFormat receiveFormat = toSynaxisFormat(receiveSignal);
        SynaxisFormat publishFormat = toSynaxisFormat(publishSignal);
        SynaxisFormat activationFormat = toSynaxisFormat(activationSignal);
        // Activation ports accept only REAL or BOOLEAN, while receive and publish ports are
        // checked separately against retired formats.
        if (activationFormat != SynaxisFormat.REAL && activationFormat != SynaxisFormat.BOOLEAN) {
            throw new IllegalArgumentException("Activation ports require real or boolean");
        }
        requireNetworkPortFormat(previous, receiveFormat, true);
        requireNetworkPortFormat(previous, publishFormat, false);
        String interactionMode = BridgeChannel.canonicalInteractionMode(row.appearance());
        // The world span is kept from the previous channel, never taken from the draft.
        double mapWorldSpan = previous == null ? 0.0 : previous.mapWorldSpan();
        BridgeChannel.Builder builder = BridgeChannel.builder(id, row.name())
                .receiveEnabled(row.receiveEnabled())
                .displayEnabled(row.displayed())
                .infiniteRange(row.infiniteRange())
                .primaryFrequency(primaryFrequency)
                .secondaryMode(secondaryMode)
                .secondaryFrequency(secondaryFrequency)
                .synaxisReceiveFormat(receiveFormat)
                .synaxisPublishFormat(publishFormat)
                .synaxisActivationFormat(activationFormat)
                .synaxisReceive(row.receivePort() != null && row.receivePort().enabled())
                .synaxisPublish(row.publishPort() != null && row.publishPort().enabled())
                .synaxisActivation(row.activationPort() != null && row.activationPort().enabled())
                .synaxisReceivePosition(toPosition(row.receivePort()))
                .synaxisPublishPosition(toPosition(row.publishPort()))
                .synaxisActivationPosition(toPosition(row.activationPort()))
                .booleanStrength(row.booleanStrength())
                .redstoneBindings(toRedstoneBindings(row.redstoneBindings()))
                .timedActivationSeconds(row.timedActivationSeconds())
                .activateOnScreenEdit(row.activateOnScreenEdit())
                .continuousActivation(row.continuousActivation())
                .activationCondition(row.activationCondition())
                .outputSignalStrength(row.outputSignalStrength())
                .dialogueSender(row.dialogueSender())
                .displaySensitivity(row.sensitivity())
                .displayRange(row.minimum(), row.maximum())
                .displayCharset(row.charset())
                .displayAppearance(interactionMode)
                .chartComponents(row.chartComponents().stream()
                        .map(BridgeSnapshotPayload.ChartComponentView::toModel).toList())
                .changeConfirmation(row.changeConfirmation())
                .interactionEnabled(row.interactionEnabled())
                .showName(row.showName())
                .showIdle(row.showIdle())
                .integerAdjustment(row.integerAdjustment())
                .mapBackgroundHidden(row.mapBackgroundHidden())
                .mapSourceMask(row.mapSourceMask())
                .controlPalette(com.daltedex.bridge.model.BridgeChannel.controlPaletteFromMask(row.mapSourceMask()))
                .backgroundPalette(com.daltedex.bridge.model.BridgeChannel.backgroundPaletteFromMask(row.mapSourceMask()))
                .displayColors(row.controlColor(), row.backgroundColor())
                .otherColor(row.otherColor())
                .displayPresets(row.displayPresets())
                .mapZoom(row.mapZoom())
                .mapRotation(row.mapRotation())
                .mapWorldSpan(mapWorldSpan)
                .mapFavoriteEntries(java.util.stream.IntStream.range(0, row.mapFavorites().size())
                        .mapToObj(index -> row.mapFavorites().get(index).toFavorite(index))
                        .toList());
        // Output rule source and revision are never taken from the draft; a new channel keeps the
        // builder defaults.
        if (previous != null) {
            builder.outputRuleSource(previous.outputRuleSource())
                    .outputRuleRevision(previous.outputRuleRevision());
        }
        // Keep the legacy activation flag unless the draft enables the activation port.
        if (previous != null && previous.legacySynaxisActivation()
                && (row.activationPort() == null || !row.activationPort().enabled())) {
            builder.legacySynaxisActivation(true);
        }
        // The merged value is applied last so it sits on top of every draft field set above.
        valueMerge.apply(builder);
        return builder.build();
    }

    /**
     * Channels without stored boards get boards rebuilt from their frequencies; the secondary
     * board is empty unless the mode is MANUAL.
     */
    public BridgeFrequencyBoards frequencyBoardsFor(BridgeChannel channel) {
        if (channel.frequencyBoards() != null) {
            return channel.frequencyBoards();
        }
        return BridgeFrequencyBoards.fromStacks(
                level.registryAccess(),
                legacyFrequencyBoard(channel.primaryFrequency()),
                channel.secondaryMode() == SecondaryMode.MANUAL
                        ? legacyFrequencyBoard(channel.secondaryFrequency())
                        : ItemStack.EMPTY);
    }

    private BridgeFrequencyBoards validateFrequencyBoards(
            ServerPlayer player, BridgeChannel previous, BridgeChannel next, BridgeFrequencyBoards requested) {
        // A new channel compares against two empty boards, so any installed board counts as a
        // replacement.
        BridgeFrequencyBoards old = previous == null
                ? BridgeFrequencyBoards.fromStacks(level.registryAccess(), ItemStack.EMPTY, ItemStack.EMPTY)
                : frequencyBoardsFor(previous);
        ItemStack oldPrimary = old.primary(level.registryAccess());
        ItemStack oldSecondary = old.secondary(level.registryAccess());
        ItemStack primary;
        ItemStack secondary;
        if (requested == null) {
            // Without requested boards, derive them from the frequencies; authentication boards
            // may not be replaced this way.
            primary = previous != null && next.primaryFrequency().equals(previous.primaryFrequency())
                    ? oldPrimary : legacyFrequencyBoard(next.primaryFrequency());
            secondary = previous != null && next.secondaryMode() == previous.secondaryMode()
                    && next.secondaryFrequency().equals(previous.secondaryFrequency())
                    ? oldSecondary : next.secondaryMode() == SecondaryMode.MANUAL
                            ? legacyFrequencyBoard(next.secondaryFrequency()) : ItemStack.EMPTY;
            // A derived board differing from an installed authentication board is refused, so
            // frequency-only saves can never remove a credential.
            if ((!sameBoard(oldPrimary, primary) && AFNItems.isAuthBoard(oldPrimary))
                    || (!sameBoard(oldSecondary, secondary) && AFNItems.isAuthBoard(oldSecondary))) {
                throw new IllegalArgumentException("Legacy save cannot replace authentication boards");
            }
        } else {
            // Requested boards are resolved through the player's open menu for this bridge.
            if (!(player.containerMenu instanceof BridgeMenu menu)
                    || !menu.snapshot().pos().equals(worldPosition)) {
                throw new IllegalArgumentException("Missing authoritative bridge menu");
            }
            primary = resolveBoardSelection(menu, player.getUUID(), requested.primary(level.registryAccess()), oldPrimary);
            secondary = resolveBoardSelection(menu, player.getUUID(), requested.secondary(level.registryAccess()), oldSecondary);
        }
        // The channel's frequencies must match the chosen boards.
        if (!BoardData.from(primary).frequency().equals(next.primaryFrequency())
                || next.secondaryMode() == SecondaryMode.MANUAL
                && !BoardData.from(secondary).frequency().equals(next.secondaryFrequency())
                || next.secondaryMode() != SecondaryMode.MANUAL
                && !BoardData.from(secondary).frequency().isEmpty()) {
            throw new IllegalArgumentException("Bridge board and frequency disagree");
        }
        BridgeMenu editor = player.containerMenu instanceof BridgeMenu menu ? menu : null;
        validatePlayerBoardReplacement(player.getUUID(), oldPrimary, primary, editor);
        validatePlayerBoardReplacement(player.getUUID(), oldSecondary, secondary, editor);
        return BridgeFrequencyBoards.fromStacks(level.registryAccess(), primary, secondary);
    }

    private static String keepHiddenFrequency(UUID player, String value, ItemStack view, ItemStack current) {
        // Only a blank draft frequency is filled in, and only when the view is hidden and matches
        // the current board's view for this player; a typed value always wins.
        if ((value == null || value.isBlank())
                && BoardData.from(view).hiddenConfiguration()
                && sameBoard(view, BoardData.configurationView(current, player))) {
            return BoardData.from(current).frequency();
        }
        return value;
    }

    private static ItemStack resolveBoardSelection(BridgeMenu menu, UUID player, ItemStack requested, ItemStack current) {
        if (sameBoard(requested, current)) {
            return current.copy();
        }
        // A hidden-configuration view stands for the installed board only when it matches that
        // board's view for this player; the real installed stack is returned, never the view.
        if (BoardData.from(requested).hiddenConfiguration()) {
            if (sameBoard(requested, BoardData.configurationView(current, player))) {
                return current.copy();
            }
            throw new IllegalArgumentException("Board view does not match the installed slot");
        }
        ItemStack selected = menu.resolveFrequencyBoard(requested);
        // An unresolved board is accepted only if it is an ordinary board equal, item and
        // components and count, to a fresh board built from its own frequency, so a client cannot
        // invent board data.
        if (selected == null && AFNItems.isBoard(requested) && !AFNItems.isAuthBoard(requested)) {
            // Accept an ordinary frequency board only if it rebuilds exactly from its own frequency.
            ItemStack ordinary = legacyFrequencyBoard(BoardData.from(requested).frequency());
            if (sameBoard(ordinary, requested)) {
                selected = ordinary;
            }
        }
        if (selected == null) {
            throw new IllegalArgumentException("Unproven bridge frequency board");
        }
        return selected;
    }

    private static boolean sameBoard(ItemStack first, ItemStack second) {
        // Count is compared too, because isSameItemSameComponents ignores stack size.
        return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
    }

    private static void validatePlayerBoardReplacement(UUID player, ItemStack previous, ItemStack next, BridgeMenu editor) {
        if (sameBoard(previous, next)) {
            return;
        }
        // An in-place edit bypasses the installation lock, but editing an authentication board
        // this way still requires write access.
        boolean edited = editor != null && editor.wasEditedInPlace(previous, next);
        if (BoardData.isInstallationLocked(previous) && !edited) {
            throw new IllegalArgumentException("Bridge frequency board is fixed");
        }
        // An in-place edit of an authentication board needs write access to it.
        if (edited && AFNItems.isAuthBoard(previous) && !BoardData.from(previous).canWrite(player)) {
            throw new IllegalArgumentException("Protected bridge frequency board");
        }
    }

    static void validateBoardReplacement(UUID player, ItemStack previous, ItemStack next) {
        validateBoardReplacement(player, previous, next, null);
    }

    private static void validateBoardReplacement(UUID player, ItemStack previous, ItemStack next, BridgeMenu editor) {
        if (sameBoard(previous, next)) {
            return;
        }
        // A locked board may change only through an in-place edit seen by the editor menu;
        // clearing it or swapping it without an editor is always refused, and the static overload
        // passes no editor.
        if (BoardData.isInstallationLocked(previous) && (next.isEmpty()
                || editor == null || !editor.wasEditedInPlace(previous, next))) {
            throw new IllegalArgumentException("Bridge frequency board is fixed");
        }
        BoardData old = BoardData.from(previous);
        BoardData incoming = BoardData.from(next);
        // An owned authentication board cannot be replaced by a null player, and any
        // authentication board needs write access from the player before it is swapped out.
        if (AFNItems.isAuthBoard(previous) && (old.owner().isPresent() && player == null || !old.canWrite(player))) {
            throw new IllegalArgumentException("Protected bridge frequency board");
        }
        // Installing an authentication board with a different owner needs ACL management rights on it.
        boolean retainedIdentity = AFNItems.isAuthBoard(previous) && AFNItems.isAuthBoard(next)
                && old.owner().equals(incoming.owner());
        if (AFNItems.isAuthBoard(next)
                && incoming.owner().isPresent()
                && !retainedIdentity
                && (player == null || !incoming.canManageAcl(player))) {
            throw new IllegalArgumentException("Cannot install another owner's bridge credential");
        }
    }

    /**
     * A blank expression gives an empty stack rather than a board; an invalid expression throws
     * rather than producing a half-built board.
     */
    private static ItemStack legacyFrequencyBoard(String expression) {
        if (expression == null || expression.isBlank()) {
            return ItemStack.EMPTY;
        }
        BoardSettings.Validation validation = BoardSettings.validate(expression, false, List.of());
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid legacy bridge frequency");
        }
        ItemStack stack = new ItemStack(AFNItems.FREQUENCY_BOARD.get());
        return BoardData.empty().withSettings(validation.settings()).applyTo(stack);
    }

    private static InformationValue draftInformationValue(BridgeSnapshotPayload.ChannelDraft row) {
        return switch (row.kind()) {
            // A non-blank text form takes priority over the numeric field when parsing a real
            // value.
            case REAL -> row.textValue() != null && !row.textValue().isBlank()
                    ? InformationValue.RealValue.parseText(row.textValue())
                    : new InformationValue.RealValue(row.realValue());
            case TEXT -> new InformationValue.TextValue(row.textValue());
            case BOOLEAN -> new InformationValue.BooleanValue(row.booleanValue());
            // FREQUENCY cannot carry a present value, and coordinate and player kinds can be shown
            // but no longer written.
            case FREQUENCY -> throw new IllegalArgumentException("A present value requires a value kind");
            case COORDINATE, PLAYER -> throw new IllegalArgumentException("Retired channel values are read only");
        };
    }

    private static String normalizedOptionalFrequency(String raw) {
        // Null is treated as the empty expression, so an absent frequency normalises to empty
        // instead of failing.
        BoardSettings.Validation validation = BoardSettings.validate(raw == null ? "" : raw, false, List.of());
        if (!validation.valid()) {
            throw new IllegalArgumentException("Invalid frequency");
        }
        return validation.settings().frequency();
    }

    private static String normalizedRequiredFrequency(String raw) {
        String normalized = normalizedOptionalFrequency(raw);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("A manual secondary frequency is required");
        }
        return normalized;
    }

    private static void requireNetworkPortFormat(BridgeChannel previous, SynaxisFormat requested, boolean receive) {
        SynaxisFormat existing = previous == null
                ? null
                : receive ? previous.synaxisReceiveFormat() : previous.synaxisPublishFormat();
        // A retired format is only accepted when it is the format the channel already has, so an
        // existing retired port can be re-saved unchanged but not newly chosen.
        if (!requested.configurable() && requested != existing) {
            throw new IllegalArgumentException("Retired Synaxis format cannot be configured");
        }
    }

    private static PortPosition toPosition(BridgeSnapshotPayload.PortDraft port) {
        return port == null ? PortPosition.CENTRE : new PortPosition(port.x(), port.y());
    }

    private static List<RedstoneBinding> toRedstoneBindings(List<BridgeSnapshotPayload.RedstoneBindingDraft> rows) {
        // At most 112 bindings; a null list is rejected rather than treated as empty.
        if (rows == null || rows.size() > 112) {
            throw new IllegalArgumentException("Invalid redstone binding count");
        }
        List<RedstoneBinding> result = new ArrayList<>(rows.size());
        Set<RedstoneBinding> unique = new HashSet<>();
        for (BridgeSnapshotPayload.RedstoneBindingDraft row : rows) {
            // Strength must be a redstone level from 0 to 15 inclusive.
            if (row == null || !RedstoneBinding.isValidSideName(row.side())
                    || row.strength() < 0 || row.strength() > 15) {
                throw new IllegalArgumentException("Invalid redstone binding");
            }
            RedstoneBinding.LocalSide side = RedstoneBinding.sideFromName(row.side());
            RedstoneBinding binding = new RedstoneBinding(side, row.strength());
            // Duplicates are judged on side and strength together, so one side may carry several
            // strengths.
            if (!unique.add(binding)) {
                throw new IllegalArgumentException("Duplicate redstone binding");
            }
            result.add(binding);
        }
        // Returns an immutable copy in the draft's order.
        return List.copyOf(result);
    }

    private static String errorFor(BridgeState.MutationResult result) {
        return switch (result) {
            case CHANNEL_LIMIT -> "message.create_afn.bridge.channel_limit";
            case SYNAXIS_PORT_LIMIT -> "message.create_afn.bridge.port_limit";
            case DUPLICATE_ID, DUPLICATE_NAME -> "message.create_afn.bridge.duplicate";
            // Every other mutation result shares the generic invalid-channel message key.
            default -> "message.create_afn.bridge.invalid_channel";
        };
    }

    private BridgeSnapshotPayload.ChannelView toView(BridgeChannel channel, long now, int displayIndex,
            String primaryFrequency, String secondaryFrequency) {
        int strength = effectiveStrength(channel, now);
        InformationValue value = channel.informationValue();
        // The text field always gets a string: empty when no value is held, and booleans are sent
        // only through the boolean field.
        String text = !channel.hasInformationValue() ? ""
                : value instanceof InformationValue.TextValue textValue ? textValue.value()
                : value instanceof InformationValue.RealValue realValue ? realValue.asText()
                : value instanceof InformationValue.CoordinateValue coordinate
                ? coordinate.dimension() + " " + coordinate.x() + " " + coordinate.y() + " " + coordinate.z()
                : value instanceof InformationValue.PlayerValue player ? player.cachedName() : "";
        double real = value instanceof InformationValue.RealValue realValue ? realValue.value() : 0.0D;
        boolean bool = value instanceof InformationValue.BooleanValue booleanValue && booleanValue.value();
        return new BridgeSnapshotPayload.ChannelView(
                channel.id().toString(), channel.name(), kindOf(channel),
                channel.receiveEnabled(), strength > 0, strength,
                text, real, bool, primaryFrequency, channel.secondaryMode(), secondaryFrequency,
                channel.hasInformationValue(), channel.informationRevision(), channel.displayEnabled(), displayIndex,
                channel.displaySensitivity(), channel.displayMinimum(), channel.displayMaximum(),
                channel.displayCharset(), channel.chartInteractionAppearance(), channel.changeConfirmation(),
                channel.integerAdjustment(), channel.mapBackgroundHidden(), channel.attachAuth(),
                portView(channel.synaxisReceive(), channel.synaxisReceiveFormat(), channel.synaxisReceivePosition()),
                portView(channel.synaxisPublish(), channel.synaxisPublishFormat(), channel.synaxisPublishPosition()),
                channel.booleanStrength(),
                channel.redstoneBindings().stream()
                        .map(binding -> new BridgeSnapshotPayload.RedstoneBindingView(binding.sideName(), binding.strength()))
                        .toList(),
                channel.mapZoom(), channel.mapRotation(),
                channel.mapWorldSpan(),
                channel.mapFavoriteEntries().stream().map(BridgeSnapshotPayload.MapPointView::from).toList(),
                portView(channel.synaxisActivation(), channel.synaxisActivationFormat(), channel.synaxisActivationPosition()),
                channel.chartComponents().stream().map(BridgeSnapshotPayload.ChartComponentView::from).toList())
                .withInfiniteRange(channel.infiniteRange())
                .withOutputRule(channel.outputRuleSource(), channel.outputRuleRevision(),
                        outputRuleDiagnostic(channel.id()), outputRuleDetail(channel.id()),
                        outputRulePreviewText(channel.id()))
                .withTimedActivationSeconds(channel.timedActivationSeconds())
                .withActivateOnScreenEdit(channel.activateOnScreenEdit())
                .withContinuousActivation(channel.continuousActivation())
                .withActivationCondition(channel.activationCondition())
                .withOutputSignalStrength(channel.outputSignalStrength())
                .withDialogueSender(channel.dialogueSender())
                .withInteractionEnabled(channel.interactionEnabled())
                .withShowName(channel.showName())
                .withMapSourceMask(channel.mapSourceMask())
                .withDisplayPresets(channel.displayPresets())
                .withShowIdle(channel.showIdle())
                .withDisplayColors(channel.controlColor(), channel.backgroundColor())
                .withOtherColor(channel.otherColor())
                .withDisplayOutputSyntax(channel.displayOutputSyntax());
    }
}
