/*
 * Holds the client-side editable copy of a bridge's channels, kept between the snapshot the server
 * sends and the draft sent back. A DraftChannel is built from a server ChannelView or as a blank
 * default. It keeps editor text with local validation results, and toNetwork turns it back into a
 * ChannelDraft carrying its ports, map favorites, chart components and redstone bindings. Later
 * snapshots are merged through acceptServerValue and acceptServerRule, which overwrite
 * server-owned fields. Logistics groups are decoded lazily from the display presets, and
 * storeLogisticsGroups writes them back into presetInput, which displayPresets then reads.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeDialogueSender;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.render.UnifiedChannelPresentation;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.util.Mth;

final class BridgeScreenDraft {
    private BridgeScreenDraft() {}

    /**
     * Allowed redstone side names; DraftRedstoneBinding replaces any other side with "all", the
     * first entry.
     */
    static final String[] REDSTONE_SIDES = {"all", "front", "back", "left", "right", "up", "down"};
    /**
     * Editor tabs, each carrying the translation key of its title.
     */
    enum Page {
        CHANNELS("screen.create_afn.bridge.tab.channels"),
        DISPLAY("screen.create_afn.bridge.tab.display"),
        SYNAXIS("screen.create_afn.bridge.tab.synaxis"),
        COMPUTER("screen.create_afn.bridge.tab.computer");
        final String key;
        Page(String key) { this.key = key; }
    }
    /**
     * Which Synaxis port is being dragged; NONE means no drag, and DraftChannel.port throws for
     * it, so callers must check before asking for a port.
     */
    enum DraggedPort { NONE, ACTIVATION, RECEIVE, PUBLISH }

    /**
     * Mutable position, signal kind and enabled flag of one channel port, as edited on the Synaxis
     * page.
     */
    static final class DraftPort {
        boolean enabled;
        BridgeSnapshotPayload.SignalKind signalKind;
        int x;
        int y;

        /**
         * Clamps both coordinates to 0..112 (56 * 2 for y), so x 130 becomes 112 and y -4 becomes
         * 0, and turns a null signal kind into REAL.
         */
        DraftPort(boolean enabled, BridgeSnapshotPayload.SignalKind signalKind, int x, int y) {
            this.enabled = enabled;
            this.signalKind = signalKind == null ? BridgeSnapshotPayload.SignalKind.REAL : signalKind;
            this.x = Mth.clamp(x, 0, 112);
            this.y = Mth.clamp(y, 0, 56 * 2);
        }

        /**
         * The fallback kind is used only when the whole view is missing, giving a disabled port at
         * 0,0; a present view with a null kind still becomes REAL through the constructor.
         */
        static DraftPort from(BridgeSnapshotPayload.PortView view, BridgeSnapshotPayload.SignalKind fallback) {
            return view == null ? new DraftPort(false, fallback, 0, 0)
                    : new DraftPort(view.enabled(), view.signalKind(), view.x(), view.y());
        }

        BridgeSnapshotPayload.PortDraft toNetwork() {
            return new BridgeSnapshotPayload.PortDraft(enabled, signalKind, x, y);
        }
    }

    /**
     * Editable state of one channel: server-owned value and rule copies, editor text for the
     * value, rules and presets, display settings, and ports. Validation results are cached next to
     * the text they were computed from.
     */
    static final class DraftChannel {
        final String id;
        String name;
        BridgeSnapshotPayload.ChannelKind kind;
        boolean receiveEnabled;
        boolean active;
        int strength;
        String primaryFrequency;
        SecondaryMode secondaryMode;
        String secondaryFrequency;
        boolean valuePresent;
        long valueRevision;
        /**
         * When set, toNetwork parses valueInput instead of resending the stored server value;
         * acceptServerValue clears it.
         */
        boolean valueDirty;
        String valueInput;
        int valueEditorLines = 1;
        int ruleEditorLines = 1;
        int activationConditionEditorLines = 1;
        int outputSignalStrengthEditorLines = 1;
        int presetEditorLines = 1;
        /**
         * True for a present COORDINATE or PLAYER value; toNetwork then keeps the stored value
         * even if valueInput was edited.
         */
        boolean legacyValueReadOnly;
        /**
         * outputRule fields mirror the rule the server last reported, while ruleDraft and the
         * localRule fields track the text being edited.
         */
        String outputRuleSource;
        long outputRuleRevision;
        StructuredDiagnostic outputRuleDiagnostic;
        String outputRuleDetail;
        String outputRulePreview;
        String ruleDraft;
        boolean ruleDraftDirty;
        boolean localRuleSyntaxValid;
        StructuredDiagnostic localRuleDiagnostic;
        String localRuleDetail;
        String localRulePreview;
        String textValue;
        double realValue;
        boolean booleanValue;
        boolean displayed;
        boolean infiniteRange;
        double minimum;
        double maximum;
        String charset;
        String appearance;
        /**
         * The wire appearance "bar_horizontal" is split into appearance "bar" plus this flag, and
         * toNetwork joins them again.
         */
        boolean barHorizontal;
        boolean changeConfirmation;
        boolean interactionEnabled;
        boolean renderOutputRule;
        boolean showName;
        boolean showIdle;
        boolean dialogueShowAvatar;
        boolean dialogueShowSender;
        boolean dialogueShowMessage;
        String dialogueSendAvatar = "";
        String dialogueSendName = "";
        boolean integerAdjustment;
        boolean mapBackgroundHidden;
        /**
         * Besides map sources, the constructor reads display flags from bits 0x1000, 0x4000,
         * 0x8000 and 0x10000 of this mask.
         */
        int mapSourceMask;
        int controlColor = 0xffffffff;
        int backgroundColor = 0xffffffff;
        int otherColor = 0xffffffff;
        Map<BridgeScreenColorSlot, Integer> screenColors = Map.of();
        String presetInput;

        /**
         * Snapshot of the preset editor text and list as received; displayPresets returns
         * initialPresets untouched while presetInput still equals initialPresetInput.
         */
        final String initialPresetInput;
        final List<String> initialPresets;
        int booleanStrength;
        int mapZoom;
        int mapRotation;
        double mapWorldSpan;
        final List<DraftMapFavorite> mapFavorites;
        final List<DraftChartComponent> chartComponents;
        final List<DraftRedstoneBinding> redstoneBindings;
        String timedActivationInput;
        boolean activateOnScreenEdit;
        boolean continuousActivation;
        String activationCondition = "";


        /**
         * Text that the cached activation-condition result belongs to; it starts null, so the
         * first validate call always runs, even for an empty condition.
         */
        String validatedActivationCondition;
        boolean activationConditionValid = true;
        StructuredDiagnostic activationConditionDiagnostic = StructuredDiagnostic.NONE;
        String activationConditionDetail = "";

        final DraftPort activation;
        final DraftPort receive;
        final DraftPort publish;

        /**
         * Field order matters: acceptServerValue sets kind before defaultSignalKind picks the port
         * fallback, and validation runs only after the text fields are assigned.
         */
        DraftChannel(BridgeSnapshotPayload.ChannelView view) {
            id = view.id();
            name = view.name();
            kind = view.kind();
            receiveEnabled = view.receiveEnabled();
            active = view.active();
            strength = view.strength();
            primaryFrequency = view.primaryFrequency();
            secondaryMode = view.secondaryMode();
            secondaryFrequency = view.secondaryFrequency();
            acceptServerValue(view);
            acceptServerRule(view, false);
            displayed = view.displayed();
            infiniteRange = view.infiniteRange();
            minimum = view.minimum();
            maximum = view.maximum();
            charset = view.charset();
            // Example: appearance "bar_horizontal" gives barHorizontal true and appearance "bar";
            // any other value is kept as is with the flag false.
            barHorizontal = "bar_horizontal".equals(view.appearance());
            appearance = barHorizontal ? "bar" : view.appearance();
            changeConfirmation = view.changeConfirmation();
            interactionEnabled = view.interactionEnabled();
            // Display flags are packed into the map source mask
            renderOutputRule = (view.mapSourceMask() & 0x1000) != 0;
            // A channel that renders its output rule is made non-interactive whatever the view
            // says.
            if (renderOutputRule) interactionEnabled = false;
            showName = view.showName();
            showIdle = view.showIdle();
            // The dialogue bits have the opposite sense to 0x1000: a set bit hides the avatar,
            // sender or message.
            dialogueShowAvatar = (view.mapSourceMask() & 0x4000) == 0;
            dialogueShowSender = (view.mapSourceMask() & 0x8000) == 0;
            dialogueShowMessage = (view.mapSourceMask() & 0x10000) == 0;
            dialogueSendAvatar = view.dialogueSender().avatar();
            dialogueSendName = view.dialogueSender().name();
            integerAdjustment = view.integerAdjustment();
            mapBackgroundHidden = view.mapBackgroundHidden();
            mapSourceMask = view.mapSourceMask();
            controlColor = view.controlColor();
            backgroundColor = view.backgroundColor();
            otherColor = view.otherColor();
            presetInput = BridgeDisplayPresets.toEditor(view.displayPresets(), view.appearance());
            initialPresetInput = presetInput;
            initialPresets = view.displayPresets();
            booleanStrength = view.booleanStrength();
            mapZoom = view.mapZoom();
            mapRotation = view.mapRotation();
            mapWorldSpan = view.mapWorldSpan();
            mapFavorites = new ArrayList<>();
            // Favorites keep the server's order, and toNetwork later numbers them by list
            // position.
            for (int i = 0; i < view.mapFavorites().size(); i++) {
                mapFavorites.add(DraftMapFavorite.from(view.mapFavorites().get(i), i));
            }
            chartComponents = new ArrayList<>();
            for (BridgeSnapshotPayload.ChartComponentView component : view.chartComponents()) {
                chartComponents.add(DraftChartComponent.from(component));
            }
            redstoneBindings = new ArrayList<>();
            for (BridgeSnapshotPayload.RedstoneBindingView binding : view.redstoneBindings()) {
                DraftRedstoneBinding converted = new DraftRedstoneBinding(binding.side(), binding.strength());
                // Record equality works on the normalised side and clamped strength, so views
                // ("ALL", 20) and ("all", 15) collapse into a single binding.
                if (!redstoneBindings.contains(converted)) redstoneBindings.add(converted);
            }
            // Held as text so the editor can show partial input; parseTimedActivation converts it
            // back when the draft is sent.
            timedActivationInput = Integer.toString(view.timedActivationSeconds());
            activateOnScreenEdit = view.activateOnScreenEdit();
            continuousActivation = view.continuousActivation();
            activationCondition = view.activationCondition();
            validateActivationCondition();
            outputSignalStrength = view.outputSignalStrength();
            validateOutputSignalStrength();
            // Receive and publish ports with no view default to BOOLEAN signals on boolean
            // channels and REAL otherwise; the activation port always falls back to REAL.
            receive = DraftPort.from(view.receivePort(), defaultSignalKind());
            publish = DraftPort.from(view.publishPort(), defaultSignalKind());
            activation = DraftPort.from(view.activationPort(), BridgeSnapshotPayload.SignalKind.REAL);
        }

        /**
         * Blank frequency channel with no value, no rules, empty collections and all three ports
         * disabled on one row at y 56.
         */
        DraftChannel(String id, String defaultName) {
            this.id = id;
            this.name = defaultName;
            this.kind = BridgeSnapshotPayload.ChannelKind.FREQUENCY;
            this.receiveEnabled = true;
            this.displayed = true;
            this.infiniteRange = false;
            this.primaryFrequency = "";
            this.secondaryMode = SecondaryMode.NONE;
            this.secondaryFrequency = "";
            this.valuePresent = false;
            this.valueRevision = 0L;
            this.valueDirty = false;
            this.valueInput = "";
            this.outputRuleSource = "";
            this.outputRuleRevision = 0L;
            this.outputRuleDiagnostic = StructuredDiagnostic.NONE;
            this.outputRuleDetail = "";
            this.outputRulePreview = "";
            this.ruleDraft = "";
            this.ruleDraftDirty = false;
            this.localRuleSyntaxValid = false;
            this.localRuleDiagnostic = StructuredDiagnostic.NONE;
            this.localRuleDetail = "";
            this.localRulePreview = "";
            this.textValue = "";
            this.minimum = 0;
            this.maximum = 15;
            this.charset = "all";
            this.appearance = "default";
            this.barHorizontal = false;
            this.changeConfirmation = true;
            this.interactionEnabled = true;
            this.renderOutputRule = false;
            this.showName = true;
            this.showIdle = true;
            this.dialogueShowAvatar = true;
            this.dialogueShowSender = true;
            this.dialogueShowMessage = true;
            this.integerAdjustment = false;
            this.mapBackgroundHidden = false;
            this.mapSourceMask = 4194311;
            this.presetInput = "";
            this.initialPresetInput = "";
            this.initialPresets = List.of();
            this.booleanStrength = 15;
            this.mapZoom = 1;
            this.mapRotation = 0;
            this.mapWorldSpan = 0.0D;
            this.mapFavorites = new ArrayList<>();
            this.chartComponents = new ArrayList<>();
            this.redstoneBindings = new ArrayList<>();
            this.timedActivationInput = "0";
            this.activateOnScreenEdit = false;
            this.receive = new DraftPort(false, BridgeSnapshotPayload.SignalKind.REAL, 36, 56);
            this.publish = new DraftPort(false, BridgeSnapshotPayload.SignalKind.REAL, 76, 56);
            this.activation = new DraftPort(false, BridgeSnapshotPayload.SignalKind.REAL, 16, 56);
        }

        static DraftChannel from(BridgeSnapshotPayload.ChannelView view) { return new DraftChannel(view); }
        static DraftChannel empty(String id, String defaultName) { return new DraftChannel(id, defaultName); }

        /**
         * Validation is skipped when the text matches the last validated text, so calling it after
         * every edit keeps the earlier result for unchanged input. Blank text counts as valid.
         * Otherwise the condition must pass BridgeChannel's check and then compile under the
         * snapshot limits. Any RuntimeException from either step marks it invalid with
         * INVALID_EXPRESSION and the exception message, or "" if there is none.
         */
        void validateActivationCondition() {
            if (java.util.Objects.equals(validatedActivationCondition, activationCondition)) return;
            validatedActivationCondition = activationCondition;
            activationConditionValid = true;
            activationConditionDiagnostic = StructuredDiagnostic.NONE;
            activationConditionDetail = "";
            // Reset comes first, so a condition cleared to blank drops any earlier error.
            if (activationCondition == null || activationCondition.isBlank()) return;
            try {
                BridgeChannel.requireActivationCondition(activationCondition);
                CompiledRule compiled = StructuredRuleCompiler
                        .compileBridgeCondition(activationCondition, StructuredRulesConfig.snapshotLimits());
                activationConditionValid = compiled.valid();
                activationConditionDiagnostic = compiled.diagnostic();
                activationConditionDetail = compiled.detail();
            } catch (RuntimeException exception) {
                activationConditionValid = false;
                activationConditionDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
                activationConditionDetail = exception.getMessage() == null ? "" : exception.getMessage();
            }
        }

        String outputSignalStrength = "";
        String validatedOutputSignalStrength;
        boolean outputSignalStrengthValid = true;
        StructuredDiagnostic outputSignalStrengthDiagnostic = StructuredDiagnostic.NONE;
        String outputSignalStrengthDetail = "";

        /**
         * Same caching and error handling as validateActivationCondition, applied to the output
         * signal strength expression and compiled as a signal-strength rule.
         */
        void validateOutputSignalStrength() {
            if (java.util.Objects.equals(validatedOutputSignalStrength, outputSignalStrength)) return;
            validatedOutputSignalStrength = outputSignalStrength;
            outputSignalStrengthValid = true;
            outputSignalStrengthDiagnostic = StructuredDiagnostic.NONE;
            outputSignalStrengthDetail = "";
            if (outputSignalStrength == null || outputSignalStrength.isBlank()) return;
            try {
                BridgeChannel.requireOutputSignalStrength(outputSignalStrength);
                CompiledRule compiled = StructuredRuleCompiler
                        .compileBridgeSignalStrength(outputSignalStrength,
                                StructuredRulesConfig.snapshotLimits());
                outputSignalStrengthValid = compiled.valid();
                outputSignalStrengthDiagnostic = compiled.diagnostic();
                outputSignalStrengthDetail = compiled.detail();
            } catch (RuntimeException exception) {
                outputSignalStrengthValid = false;
                outputSignalStrengthDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
                outputSignalStrengthDetail = exception.getMessage() == null ? "" : exception.getMessage();
            }
        }

        /**
         * Maps a drag target to its port object; NONE throws IllegalArgumentException instead of
         * returning null.
         */
        DraftPort port(DraggedPort side) {
            return switch (side) {
                case ACTIVATION -> activation;
                case RECEIVE -> receive;
                case PUBLISH -> publish;
                case NONE -> throw new IllegalArgumentException("No Synaxis port selected");
            };
        }

        /**
         * Overwrites the value fields and kind from the snapshot and reformats valueInput from
         * them, so an unsent local edit of the value is discarded and valueDirty goes back to
         * false.
         */
        void acceptServerValue(BridgeSnapshotPayload.ChannelView view) {
            kind = view.kind();
            valuePresent = view.valuePresent();
            valueRevision = view.valueRevision();
            textValue = view.textValue();
            realValue = view.realValue();
            booleanValue = view.booleanValue();
            legacyValueReadOnly = valuePresent && (kind == BridgeSnapshotPayload.ChannelKind.COORDINATE
                    || kind == BridgeSnapshotPayload.ChannelKind.PLAYER);
            valueInput = formatViewValue(view);
            valueDirty = false;
        }

        /**
         * With preserveDraft the server's rule, diagnostic and preview are refreshed while
         * ruleDraft and the local results stay as edited. Without it the draft is reset to the
         * server source, and it counts as syntactically valid only when that source is non-blank
         * and has no diagnostic.
         */
        void acceptServerRule(BridgeSnapshotPayload.ChannelView view, boolean preserveDraft) {
            outputRuleSource = view.outputRuleSource();
            outputRuleRevision = view.outputRuleRevision();
            outputRuleDiagnostic = view.outputRuleDiagnostic();
            outputRuleDetail = view.outputRuleDetail();
            outputRulePreview = view.outputRulePreview();
            if (!preserveDraft) {
                ruleDraft = outputRuleSource;
                ruleDraftDirty = false;
                localRuleSyntaxValid = !outputRuleSource.isBlank() && outputRuleDiagnostic == StructuredDiagnostic.NONE;
                localRuleDiagnostic = outputRuleDiagnostic;
                localRuleDetail = outputRuleDetail;
                localRulePreview = outputRulePreview;
            }
        }

        /**
         * An absent value formats as "". REAL prefers parsing its text form when one is present
         * and otherwise uses the number. COORDINATE and PLAYER are shown as raw text, and any
         * IllegalArgumentException while formatting also falls back to the raw text.
         */
        static String formatViewValue(BridgeSnapshotPayload.ChannelView view) {
            if (!view.valuePresent()) return "";
            try {
                return switch (view.kind()) {
                    case REAL -> UnifiedChannelValueInput.format(view.textValue().isBlank()
                            ? new InformationValue.RealValue(view.realValue())
                            : InformationValue.RealValue.parseText(view.textValue()));
                    case BOOLEAN -> UnifiedChannelValueInput.format(new InformationValue.BooleanValue(view.booleanValue()));
                    case TEXT, FREQUENCY -> UnifiedChannelValueInput.format(new InformationValue.TextValue(view.textValue()));
                    case COORDINATE, PLAYER -> view.textValue();
                };
            } catch (IllegalArgumentException ignored) { return view.textValue(); }
        }

        UnifiedChannelValueInput.Parsed parsedValue() { return UnifiedChannelValueInput.parse(valueInput); }

        boolean supportsSynaxis() { return true; }

        BridgeSnapshotPayload.SignalKind defaultSignalKind() {
            return kind == BridgeSnapshotPayload.ChannelKind.BOOLEAN
                    ? BridgeSnapshotPayload.SignalKind.BOOLEAN
                    : BridgeSnapshotPayload.SignalKind.REAL;
        }

        boolean synaxisFormatEditable() { return true; }

        /**
         * Resolves the parsed editor value through the "map" presentation; an
         * IllegalArgumentException while parsing or resolving gives an empty result instead of an
         * error.
         */
        Optional<BridgeMapPoint> mapTarget() {
            try {
                UnifiedChannelValueInput.Parsed parsed = parsedValue();
                return UnifiedChannelPresentation.resolve(parsed.optional(), "map").mapTarget();
            } catch (IllegalArgumentException ignored) { return Optional.empty(); }
        }

        /**
         * The same four signal kinds are offered for every channel kind.
         */
        List<BridgeSnapshotPayload.SignalKind> allowedSignalKinds() {
            return List.of(BridgeSnapshotPayload.SignalKind.REAL, BridgeSnapshotPayload.SignalKind.BOOLEAN,
                    BridgeSnapshotPayload.SignalKind.VEC3, BridgeSnapshotPayload.SignalKind.QUATERNION);
        }

        /**
         * Starts from the stored server value. Only when the value was edited and is not read-only
         * is valueInput parsed, and its type sets the sent kind. Example: input parsing to
         * RealValue 3.5 sends REAL with real 3.5 and its text form; a Boolean sends BOOLEAN; Text
         * sends TEXT; an absent value sends FREQUENCY with present false. Errors from parsing,
         * from favorite coordinates or from the timed-activation text are not caught here and
         * reach the caller.
         */
        BridgeSnapshotPayload.ChannelDraft toNetwork(int displayOrder) {
            List<BridgeSnapshotPayload.RedstoneBindingDraft> bindings = redstoneBindings.stream()
                    .map(binding -> new BridgeSnapshotPayload.RedstoneBindingDraft(binding.side, binding.strength))
                    .toList();
            BridgeSnapshotPayload.ChannelKind networkKind = kind;
            String networkText = textValue;
            double networkReal = realValue;
            boolean networkBoolean = booleanValue;
            boolean networkPresent = valuePresent;
            if (valueDirty && !legacyValueReadOnly) {
                UnifiedChannelValueInput.Parsed parsed = parsedValue();
                networkPresent = parsed.present();
                // Cleared first so fields that do not belong to the parsed type are sent as empty,
                // zero or false.
                networkText = "";
                networkReal = 0.0D;
                networkBoolean = false;
                if (!parsed.present()) {
                    networkKind = BridgeSnapshotPayload.ChannelKind.FREQUENCY;
                } else if (parsed.value() instanceof InformationValue.RealValue real) {
                    networkKind = BridgeSnapshotPayload.ChannelKind.REAL;
                    networkText = real.asText();
                    networkReal = real.value();
                } else if (parsed.value() instanceof InformationValue.BooleanValue bool) {
                    networkKind = BridgeSnapshotPayload.ChannelKind.BOOLEAN;
                    networkBoolean = bool.value();
                } else if (parsed.value() instanceof InformationValue.TextValue text) {
                    networkKind = BridgeSnapshotPayload.ChannelKind.TEXT;
                    networkText = text.value();
                }
            }
            // The name is trimmed, and the horizontal flag is applied only to the "bar"
            // appearance; secondaryMode AUTH supplies the boolean argument directly.
            return new BridgeSnapshotPayload.ChannelDraft(id, name.trim(), networkKind,
                    receiveEnabled, networkText, networkReal, networkBoolean, primaryFrequency,
                    secondaryMode, secondaryFrequency, networkPresent, valueRevision, valueDirty,
                    displayed, displayOrder, 1.0, minimum, maximum, charset,
                    barHorizontal && "bar".equals(appearance) ? "bar_horizontal" : appearance,
                    changeConfirmation, integerAdjustment, mapBackgroundHidden,
                    secondaryMode == SecondaryMode.AUTH, receive.toNetwork(), publish.toNetwork(),
                    booleanStrength, bindings, mapZoom, mapRotation, mapWorldSpan,
                    IntStream.range(0, mapFavorites.size()).mapToObj(index -> mapFavorites.get(index).toNetwork(index)).toList())
                    .withActivationPort(activation.toNetwork())
                    .withChartComponents(chartComponents.stream().map(DraftChartComponent::toNetwork).toList())
                    .withInfiniteRange(infiniteRange)
                    .withInteractionEnabled(interactionEnabled)
                    .withShowName(showName)
                    .withShowIdle(showIdle)
                    .withMapSourceMask(mapSourceMask)
                    .withDisplayPresets(displayPresets())
                    .withDisplayColors(controlColor, backgroundColor)
                    .withOtherColor(otherColor)
                    .withTimedActivationSeconds(parseTimedActivation(timedActivationInput))
                    .withActivateOnScreenEdit(activateOnScreenEdit)
                    .withContinuousActivation(continuousActivation)
                    .withActivationCondition(activationCondition)
                    .withOutputSignalStrength(outputSignalStrength)
                    .withDialogueSender(new BridgeDialogueSender(dialogueSendAvatar, dialogueSendName));
        }

        /**
         * Unchanged editor text returns the received list as is; otherwise the text is parsed
         * again using the current appearance.
         */
        List<String> displayPresets() {
            return java.util.Objects.equals(presetInput, initialPresetInput)
                    ? initialPresets : BridgeDisplayPresets.fromEditor(presetInput, appearance);
        }

        /**
         * Cache built on first call to logisticsGroups and not rebuilt when presetInput changes;
         * edits go into these groups and are written back by storeLogisticsGroups.
         */
        List<DraftLogisticsGroup> logisticsGroups;

        List<DraftLogisticsGroup> logisticsGroups() {
            if (logisticsGroups == null) {
                logisticsGroups = new ArrayList<>();
                for (String source : displayPresets()) {
                    // A preset that does not decode becomes a group named by its source with no
                    // items. Any group with no items keeps its source as legacyStatement, so it is
                    // written back unchanged.
                    BridgeLogisticsPresets.Preset group = BridgeLogisticsPresets.decode(source)
                            .orElse(new BridgeLogisticsPresets.Preset(source, List.of(), source));
                    List<DraftLogisticsItem> items = new ArrayList<>();
                    for (LogisticsMailboxData.Entry item : group.items()) {
                        items.add(new DraftLogisticsItem(item.item(), Integer.toString(item.count()), item.address()));
                    }
                    logisticsGroups.add(new DraftLogisticsGroup(group.name(), items,
                            items.isEmpty() ? source : null));
                }
            }
            return logisticsGroups;
        }

        /**
         * Writes one line per group: a legacy statement as is, otherwise a JSON object with name
         * and items rows of item, count and address. Counts are read with fallback 0, so "12"
         * becomes 12 and "abc" becomes 0. Once presetInput differs from initialPresetInput,
         * displayPresets parses it again.
         */
        void storeLogisticsGroups() {
            List<String> encoded = new ArrayList<>();
            for (DraftLogisticsGroup group : logisticsGroups()) {
                if (group.legacyStatement != null) {
                    encoded.add(group.legacyStatement);
                    continue;
                }
                com.google.gson.JsonObject object = new com.google.gson.JsonObject();
                object.addProperty("name", group.name);
                com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
                for (DraftLogisticsItem item : group.items) {
                    com.google.gson.JsonObject row = new com.google.gson.JsonObject();
                    row.addProperty("item", item.item);
                    row.addProperty("count", parseInt(item.count, 0));
                    row.addProperty("address", item.address);
                    rows.add(row);
                }
                object.add("items", rows);
                encoded.add(object.toString());
            }
            presetInput = String.join("\n", encoded);
        }
    }

    /**
     * One logistics preset as edited; a non-null legacyStatement means the group is stored as that
     * text instead of being encoded from its items.
     */
    static final class DraftLogisticsGroup {
        String name;
        final List<DraftLogisticsItem> items;
        String legacyStatement;

        DraftLogisticsGroup(String name, List<DraftLogisticsItem> items, String statement) {
            this.name = name;
            this.items = items;
            this.legacyStatement = statement;
        }
    }

    /**
     * One row of a logistics group; count stays text while editing and becomes an integer only in
     * storeLogisticsGroups.
     */
    static final class DraftLogisticsItem {
        String item;
        String count;
        String address;

        DraftLogisticsItem(String item, String count, String address) {
            this.item = item;
            this.count = count;
            this.address = address;
        }
    }

    /**
     * Editable map favorite holding its coordinates as text; null name or coordinates become "".
     */
    static final class DraftMapFavorite {
        String name;
        String coordinates;
        boolean customName;

        DraftMapFavorite(String name, String coordinates, boolean customName) {
            this.name = name == null ? "" : name;
            this.coordinates = coordinates == null ? "" : coordinates;
            this.customName = customName;
        }

        /**
         * A server name is kept only when it was marked custom, so automatic names are not stored
         * as edited text.
         */
        static DraftMapFavorite from(BridgeSnapshotPayload.MapPointView view, int index) {
            String name = view.customName() ? view.name() : "";
            return new DraftMapFavorite(name, view.toModel().asText(), view.customName());
        }

        /**
         * Favorite built from a point with no custom name; toNetwork later supplies the default
         * name for its position.
         */
        static DraftMapFavorite automatic(BridgeMapPoint point, int index) {
            return new DraftMapFavorite("", point.asText(), false);
        }

        Optional<BridgeMapPoint> point() { return BridgeMapPoint.parseText(coordinates); }

        /**
         * Throws IllegalArgumentException when the coordinate text does not parse. A cleaned name
         * that is blank is replaced by the default name for this index, and such a favorite is
         * sent with custom false even if it was marked custom.
         */
        BridgeSnapshotPayload.MapPointView toNetwork(int index) {
            BridgeMapPoint point = point().orElseThrow(() ->
                    new IllegalArgumentException("Invalid map favourite coordinates"));
            String safeName = BridgeMapFavorite.cleanName(name);
            if (safeName.isBlank()) safeName = BridgeMapFavorite.defaultName(index);
            return new BridgeSnapshotPayload.MapPointView(point.x(), point.y(), point.z(),
                    safeName, customName && !BridgeMapFavorite.cleanName(name).isBlank());
        }
    }

    /**
     * Editable chart component range; a null name becomes "", and minimum and maximum are passed
     * through without checks.
     */
    static final class DraftChartComponent {
        String name;
        double minimum;
        double maximum;

        DraftChartComponent(String name, double minimum, double maximum) {
            this.name = name == null ? "" : name;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        static DraftChartComponent from(BridgeSnapshotPayload.ChartComponentView view) {
            return new DraftChartComponent(view.name(), view.minimum(), view.maximum());
        }

        BridgeSnapshotPayload.ChartComponentView toNetwork() {
            return new BridgeSnapshotPayload.ChartComponentView(name, minimum, maximum);
        }
    }

    record DraftRedstoneBinding(String side, int strength) {
        DraftRedstoneBinding {
            // Example: ("FRONT", -3) becomes ("front", 0), and an unknown side such as "north"
            // becomes "all"; strength is clamped to 0..15.
            side = side == null ? "all" : side.toLowerCase(java.util.Locale.ROOT);
            if (!java.util.Arrays.asList(REDSTONE_SIDES).contains(side)) side = "all";
            strength = net.minecraft.util.Mth.clamp(strength, 0, 15);
        }
    }

    /**
     * Null or blank text gives 0; any other text goes to Integer.parseInt, which throws
     * NumberFormatException for input such as "5s".
     */
    static int parseTimedActivation(String value) {
        return value == null || value.isBlank() ? 0 : Integer.parseInt(value);
    }

    /**
     * Any RuntimeException while parsing, including a null value or non-numeric text, returns the
     * fallback.
     */
    static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (RuntimeException ignored) { return fallback; }
    }
}
