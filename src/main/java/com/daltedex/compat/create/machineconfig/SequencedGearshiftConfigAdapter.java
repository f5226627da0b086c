/*
 * Parses a sequencer program given as plain text or JSON and writes it onto a Create Sequenced
 * Gearshift block entity. Both validate and apply run the same world checks in guard and then
 * parse with parseSteps; only apply goes on to change the block entity. Parsing normalizes
 * full-width characters, picks the JSON or text path by the first character, and ends in
 * finalizeSteps, which enforces the step cap and the trailing END. Apply maps each parsed step to
 * a Create Instruction by enum constant name and swaps the contents of the gearshift's own
 * instruction list in place. afterWrite then marks the block entity changed and sends its data.
 */
package com.daltedex.compat.create.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.transmission.sequencer.Instruction;
import com.simibubi.create.content.kinetics.transmission.sequencer.InstructionSpeedModifiers;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencedGearshiftBlockEntity;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencerInstructions;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Structured sequencer programs for Create's native Sequenced Gearshift.
 *
 * The program is one newline/semicolon separated string (or JSON) in the `steps` field.
 * Apply replaces the whole program, appending an END instruction when the caller omitted one.
 * Gearshifts with an attached computer are rejected.
 */
public final class SequencedGearshiftConfigAdapter implements MachineConfigAdapter {
    /**
     * Returned by id() and passed as the adapter id in every result this class builds.
     */
    public static final String ADAPTER_ID = "create.sequenced_gearshift";
    public static final String FIELD_STEPS = "steps";
    /**
     * Caps the finished program, counting the END that finalizeSteps may append, so at most four
     * real steps fit when END is implied.
     */
    public static final int MAX_STEPS = 5;
    /**
     * Passed with the field name to MachineConfigField.primaryText when the single steps field is
     * built.
     */
    public static final int MAX_STEPS_CODE_POINTS = 400;

    private static final MachineConfigField STEPS = MachineConfigField.primaryText(FIELD_STEPS, MAX_STEPS_CODE_POINTS);
    private static final List<MachineConfigField> FIELDS = List.of(STEPS);

    /**
     * apply converts these with SequencerInstructions.valueOf(name()), so each constant name must
     * match a Create constant exactly or Enum.valueOf throws IllegalArgumentException.
     */
    public enum StepKind {
        TURN_ANGLE,
        TURN_DISTANCE,
        DELAY,
        AWAIT,
        END
    }

    /**
     * Converted through InstructionSpeedModifiers.valueOf(name()) in apply, so these names must
     * stay identical to Create's constants.
     */
    public enum StepDirection {
        FORWARD_FAST,
        FORWARD,
        BACK,
        BACK_FAST
    }

    @Override public String id() { return ADAPTER_ID; }
    @Override public boolean matches(BlockEntity blockEntity) { return blockEntity instanceof SequencedGearshiftBlockEntity; }
    @Override public List<MachineConfigField> fields() { return FIELDS; }

    /**
     * Binds one shared adapter instance to the Sequenced Gearshift block entity type in the
     * registry.
     */
    public static void register() {
        MachineConfigRegistry.registerForType(AllBlockEntityTypes.SEQUENCED_GEARSHIFT.get(), new SequencedGearshiftConfigAdapter());
    }

    /**
     * Runs the same checks and parse as apply but changes nothing, and it skips the
     * attached-computer check. The count includes any appended END, so "turn 90" reports steps=2.
     */
    @Override
    public MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        MachineConfigResult preflight = guard(level, blockEntity);
        if (preflight != null) return preflight;
        if (!(blockEntity instanceof SequencedGearshiftBlockEntity)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "not_a_sequenced_gearshift");
        }
        // An absent value and a value of the wrong type are reported with distinct reasons,
        // MISSING_VALUE and BAD_TYPE.
        MachineConfigValue raw = command.get(FIELD_STEPS);
        if (raw == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, "steps is required");
        }
        if (!(raw instanceof MachineConfigValue.TextValue text)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "steps expects text");
        }
        // Every parse failure is reported as UNKNOWN_VALUE, with the parser's error code such as
        // line_2_unknown_step:foo as the message.
        ParseResult parsed = parseSteps(text.text());
        if (!parsed.ok()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_VALUE, parsed.error());
        }
        return MachineConfigResult.accepted(ADAPTER_ID, "steps=" + parsed.steps().size());
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        MachineConfigResult preflight = guard(level, blockEntity);
        if (preflight != null) return preflight;
        if (!(blockEntity instanceof SequencedGearshiftBlockEntity gearshift)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.CORRUPT_STATE, "not_a_sequenced_gearshift");
        }
        // Gearshifts controlled by an attached computer are left alone.
        if (gearshift.computerBehaviour != null && gearshift.computerBehaviour.hasAttachedComputer()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "computer_attached");
        }

        MachineConfigValue raw = command.get(FIELD_STEPS);
        if (raw == null) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.MISSING_VALUE, "steps is required");
        }
        if (!(raw instanceof MachineConfigValue.TextValue text)) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.BAD_TYPE, "steps expects text");
        }
        ParseResult parsed = parseSteps(text.text());
        if (!parsed.ok()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNKNOWN_VALUE, parsed.error());
        }
        // The whole new list is built before the gearshift is touched, so a failure here cannot
        // leave a half-written program.
        Vector<Instruction> nextInstructions = new Vector<>(parsed.steps().size());
        for (ParsedStep step : parsed.steps()) {
            // AWAIT and END steps carry FORWARD and 0, so they still map to a valid speed modifier
            // and value.
            SequencerInstructions instruction = SequencerInstructions.valueOf(step.kind().name());
            InstructionSpeedModifiers direction = InstructionSpeedModifiers.valueOf(step.direction().name());
            nextInstructions.add(new Instruction(instruction, direction, step.value()));
        }
        // Comparing the serialized tag lists detects an identical program, which returns unchanged
        // without stopping a sequence that is already running.
        ListTag currentTag = Instruction.serializeAll(gearshift.getInstructions());
        ListTag nextTag = Instruction.serializeAll(nextInstructions);
        if (currentTag.equals(nextTag)) {
            return MachineConfigResult.unchanged(ADAPTER_ID, "sequence is unchanged");
        }
        // Stop any running sequence before replacing the instruction list.
        gearshift.run(-1);
        // The existing Vector is cleared and refilled rather than replaced, so the block entity
        // keeps the same list object.
        Vector<Instruction> instructions = gearshift.getInstructions();
        instructions.clear();
        instructions.addAll(nextInstructions);
        return MachineConfigResult.accepted(ADAPTER_ID, "steps=" + nextInstructions.size());
    }

    /**
     * Only SmartBlockEntity instances get this: setChanged flags the block entity for saving and
     * sendData pushes its data to clients.
     */
    @Override
    public void afterWrite(ServerLevel level, BlockEntity blockEntity) {
        if (blockEntity instanceof SmartBlockEntity smart) {
            smart.setChanged();
            smart.sendData();
        }
    }

    /**
     * Returns null when the target may be written, otherwise a rejection. The null and removed
     * checks come first so that later checks never read a missing block entity.
     */
    private static MachineConfigResult guard(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (level.isClientSide) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.INTERNAL_ERROR, "client_side_write");
        }
        // Rejects the write when MachineConfigTarget.sameLevel returns false for the given level
        // and the block entity's own level.
        if (!MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return MachineConfigResult.rejected(ADAPTER_ID, MachineConfigResult.Reason.UNSUPPORTED_TARGET, "physical_structure");
        }
        return null;
    }

    /** Parses a Create sequence string without touching world state. */
    public static ParseResult parseSteps(String raw) {
        // Null and blank input stop here, so normalize is never called with null.
        if (raw == null || raw.isBlank()) {
            return new ParseResult(List.of(), "steps_required");
        }
        // Normalizing first turns ideographic spaces and byte-order marks into ASCII spaces, so
        // trim can remove them before the first character is checked.
        String normalized = normalize(raw).trim();
        ParseResult parsed;
        if (normalized.startsWith("{") || normalized.startsWith("[")) {
            parsed = parseJsonProgram(normalized);
        } else {
            parsed = parseTextBody(normalized);
        }
        // Only a successful parse reaches finalizeSteps, so text and JSON programs follow the same
        // END and size rules.
        if (!parsed.ok()) return parsed;
        return finalizeSteps(parsed.steps());
    }

    /**
     * Examples: four steps with no END become five; five steps with no END fail as
     * too_many_steps:6; five steps ending in END pass unchanged.
     */
    private static ParseResult finalizeSteps(List<ParsedStep> steps) {
        if (steps.isEmpty()) return new ParseResult(List.of(), "steps_required");
        if (steps.get(steps.size() - 1).kind() == StepKind.END) {
            // A program already ending in END is kept as is, provided it fits within MAX_STEPS.
            if (steps.size() > MAX_STEPS) return new ParseResult(List.of(), "too_many_steps:" + steps.size());
            return new ParseResult(List.copyOf(steps), null);
        }
        // A program without a trailing END gets one appended, which must still fit within MAX_STEPS.
        if (steps.size() >= MAX_STEPS) {
            return new ParseResult(List.of(), "too_many_steps:" + (steps.size() + 1));
        }
        List<ParsedStep> finalized = new ArrayList<>(steps.size() + 1);
        finalized.addAll(steps);
        // The appended END uses FORWARD and 0, the same shape the parse paths give an explicit
        // END.
        finalized.add(new ParsedStep(StepKind.END, StepDirection.FORWARD, 0));
        return new ParseResult(List.copyOf(finalized), null);
    }

    /**
     * The line cap is checked on raw step lines before any parsing, and finalizeSteps checks the
     * count again after END may be added.
     */
    private static ParseResult parseTextBody(String normalized) {
        List<String> lines = splitSteps(normalized);
        if (lines.size() > MAX_STEPS) return new ParseResult(List.of(), "too_many_steps:" + lines.size());
        List<ParsedStep> parsed = new ArrayList<>(lines.size() + 1);
        for (int index = 0; index < lines.size(); index++) {
            int lineNumber = index + 1;
            String line = lines.get(index);
            // Lines are already trimmed and non-empty, so the first token is the keyword and is
            // never empty.
            String keyword = line.split("\\s+")[0];
            StepKind kind = keyword(keyword);
            if (kind == null) return new ParseResult(List.of(), "line_" + lineNumber + "_unknown_step:" + keyword);
            // An END on any line but the last is rejected, so within one text body an END can only
            // close the program.
            if (kind == StepKind.END && index != lines.size() - 1) return new ParseResult(List.of(), "line_" + lineNumber + "_steps_after_end");
            ParseResult error = parseTextStep(kind, line, lineNumber, parsed);
            if (error != null) return error;
        }
        return new ParseResult(List.copyOf(parsed), null);
    }

    /**
     * Returns null on success after appending one step to parsed, otherwise an error result. After
     * the keyword, the number and the direction may come in either order: "drive back 10" and
     * "drive 10 back" both give TURN_DISTANCE, BACK, 10.
     */
    private static ParseResult parseTextStep(StepKind kind, String line, int lineNumber, List<ParsedStep> parsed) {
        String[] words = line.split("\\s+");
        if (kind == StepKind.AWAIT || kind == StepKind.END) {
            if (words.length > 1) return new ParseResult(List.of(), "line_" + lineNumber + "_unexpected_parameter");
            if (kind == StepKind.END && !parsed.isEmpty() && parsed.get(parsed.size() - 1).kind() == StepKind.END) {
                return new ParseResult(List.of(), "line_" + lineNumber + "_duplicate_end");
            }
            parsed.add(new ParsedStep(kind, StepDirection.FORWARD, 0));
            return null;
        }
        // -1 marks that no value was given. Negative numbers are rejected below, so any accepted
        // value is at least zero.
        int value = -1;
        StepDirection direction = null;
        for (int index = 1; index < words.length; index++) {
            String token = words[index];
            Integer number = parseNumber(token);
            if (number != null) {
                if (value >= 0) return new ParseResult(List.of(), "line_" + lineNumber + "_duplicate_value");
                if (number < 0) return new ParseResult(List.of(), "line_" + lineNumber + "_value_out_of_range");
                value = number;
                continue;
            }
            // A token that does not parse as a number is treated as a direction. An overflowing
            // number such as 99999999999 therefore fails as unknown_parameter.
            StepDirection stepDirection = direction(token);
            if (stepDirection == null) return new ParseResult(List.of(), "line_" + lineNumber + "_unknown_parameter:" + token);
            if (direction != null) return new ParseResult(List.of(), "line_" + lineNumber + "_duplicate_direction");
            direction = stepDirection;
        }
        // Error codes from the shared check get a prefix such as line_3_.
        return validateStep(kind, direction, value, "line_" + lineNumber + "_", parsed);
    }

    /**
     * Accepts three JSON shapes: an array of steps, an object whose steps member is a string or an
     * array, or one object describing a single step.
     */
    private static ParseResult parseJsonProgram(String text) {
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (JsonParseException | IllegalStateException exception) {
            return new ParseResult(List.of(), "invalid_json");
        }
        if (root.isJsonArray()) return fromJsonSteps(root.getAsJsonArray());
        if (!root.isJsonObject()) return new ParseResult(List.of(), "json_object_required");
        JsonObject object = root.getAsJsonObject();
        if (object.has(FIELD_STEPS)) {
            JsonElement steps = object.get(FIELD_STEPS);
            if (steps.isJsonPrimitive() && steps.getAsJsonPrimitive().isString()) {
                // A string steps member goes straight to the text parser and is not examined as
                // JSON again.
                return parseTextBody(normalize(steps.getAsString()).trim());
            }
            if (steps.isJsonArray()) return fromJsonSteps(steps.getAsJsonArray());
            return new ParseResult(List.of(), "steps_must_be_array_or_text");
        }
        // An object with neither steps nor an instruction key fails by naming its first key, and
        // "{}" fails as steps_required.
        if (!looksLikeSingleStep(object)) {
            for (String key : object.keySet()) {
                return new ParseResult(List.of(), "unknown_key:" + key);
            }
            return new ParseResult(List.of(), "steps_required");
        }
        ParseResult one = fromJsonStep(object, 1);
        return one.ok() ? new ParseResult(List.copyOf(one.steps()), null) : one;
    }

    private static boolean looksLikeSingleStep(JsonObject object) {
        for (String key : object.keySet()) {
            if (isInstructionKey(key)) return true;
        }
        return false;
    }

    /**
     * Each element is either a step object or a text string that may hold several ;-separated
     * steps. Errors in an object use its 1-based position, as in step_2_..., while errors inside a
     * string use line numbers within that string. The combined length is checked later by
     * finalizeSteps.
     */
    private static ParseResult fromJsonSteps(JsonArray array) {
        if (array.isEmpty()) return new ParseResult(List.of(), "steps_required");
        List<ParsedStep> parsed = new ArrayList<>(array.size() + 1);
        for (int index = 0; index < array.size(); index++) {
            JsonElement element = array.get(index);
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                ParseResult parsedText = parseTextBody(normalize(element.getAsString()).trim());
                if (!parsedText.ok()) return parsedText;
                parsed.addAll(parsedText.steps());
                continue;
            }
            if (!element.isJsonObject()) return new ParseResult(List.of(), "step_" + (index + 1) + "_must_be_object_or_text");
            ParseResult one = fromJsonStep(element.getAsJsonObject(), index + 1);
            if (!one.ok()) return one;
            parsed.addAll(one.steps());
        }
        return new ParseResult(List.copyOf(parsed), null);
    }

    /**
     * Lowercasing with Locale.ROOT keeps matching the same whatever the server's default locale
     * is.
     */
    private static boolean isInstructionKey(String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        return normalized.equals("instruction")
            || normalized.equals("op")
            || normalized.equals("step")
            || normalized.equals("指令")
            || normalized.equals("动作")
            || normalized.equals("类型");
    }

    /**
     * Reads one step object key by key. A second value key fails as duplicate_value, and an
     * unrecognized key fails the whole step.
     */
    private static ParseResult fromJsonStep(JsonObject object, int ordinal) {
        String prefix = "step_" + ordinal + "_";
        StepKind kind = null;
        int value = -1;
        StepDirection direction = null;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            String normalized = key.toLowerCase(Locale.ROOT);
            JsonElement element = entry.getValue();
            if (isInstructionKey(key)) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    return new ParseResult(List.of(), prefix + "instruction_must_be_string");
                }
                kind = keyword(element.getAsString());
                if (kind == null) return new ParseResult(List.of(), prefix + "unknown_step:" + element.getAsString());
                continue;
            }
            // Any JSON primitive is accepted and read as a string, so 90 and "20t" both work,
            // while 90.5 or true fail as value_must_be_number.
            if (normalized.equals("value") || normalized.equals("角度") || normalized.equals("距离") || normalized.equals("delay") || normalized.equals("duration") || normalized.equals("时间") || normalized.equals("数值")) {
                if (!element.isJsonPrimitive()) return new ParseResult(List.of(), prefix + "value_must_be_number");
                Integer number = parseNumber(element.getAsString());
                if (number == null) return new ParseResult(List.of(), prefix + "value_must_be_number");
                if (value >= 0) return new ParseResult(List.of(), prefix + "duplicate_value");
                if (number < 0) return new ParseResult(List.of(), prefix + "value_out_of_range");
                value = number;
                continue;
            }
            // The speed key is an alias for direction and takes the same direction tokens.
            if (normalized.equals("direction") || normalized.equals("dir") || normalized.equals("方向") || normalized.equals("speed")) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    return new ParseResult(List.of(), prefix + "direction_must_be_string");
                }
                direction = direction(element.getAsString());
                if (direction == null) return new ParseResult(List.of(), prefix + "unknown_direction:" + element.getAsString());
                continue;
            }
            return new ParseResult(List.of(), prefix + "unknown_key:" + key);
        }
        // An instruction is the only required key. A missing value falls back to the default in
        // validateStep.
        if (kind == null) return new ParseResult(List.of(), prefix + "instruction_required");
        List<ParsedStep> parsed = new ArrayList<>(1);
        ParseResult error = validateStep(kind, direction, value, prefix, parsed);
        return error != null ? error : new ParseResult(List.copyOf(parsed), null);
    }

    /**
     * Final check shared by the text and JSON paths. It returns null after appending the step,
     * otherwise an error. Examples: a turn with no value becomes 90; "turn 0" fails as
     * value_out_of_range; "turn 400" fails as value_out_of_range:400>360. For AWAIT and END, the
     * checks on value and direction matter for JSON input, because text input is already rejected
     * earlier on any extra word.
     */
    private static ParseResult validateStep(StepKind kind, StepDirection direction, int value, String prefix, List<ParsedStep> parsed) {
        if (kind == StepKind.AWAIT || kind == StepKind.END) {
            if (value >= 0) return new ParseResult(List.of(), prefix + "unexpected_parameter");
            if (direction != null) return new ParseResult(List.of(), prefix + "unexpected_direction");
            parsed.add(new ParsedStep(kind, StepDirection.FORWARD, 0));
            return null;
        }
        if (kind == StepKind.DELAY && direction != null) return new ParseResult(List.of(), prefix + "unexpected_direction");
        // -1 means the value was omitted, so the default for the kind is used. An explicit 0 is
        // kept and then rejected on the next line.
        int resolved = value >= 0 ? value : defaultFor(kind);
        if (resolved <= 0) return new ParseResult(List.of(), prefix + "value_out_of_range");
        int max = maxFor(kind);
        if (resolved > max) return new ParseResult(List.of(), prefix + "value_out_of_range:" + resolved + ">" + max);
        parsed.add(new ParsedStep(kind, direction == null ? StepDirection.FORWARD : direction, resolved));
        return null;
    }


    /** Defaults for omitted values. */
    private static int defaultFor(StepKind kind) {
        // Used only when the value was omitted, and still checked against maxFor afterwards.
        return switch (kind) {
            case TURN_ANGLE -> 90;
            case TURN_DISTANCE -> 5;
            case DELAY -> 10;
            case AWAIT, END -> 0;
        };
    }

    /**
     * The AWAIT and END branches exist because a switch expression must be exhaustive;
     * validateStep returns before calling this for them.
     */
    private static int maxFor(StepKind kind) {
        return switch (kind) {
            case TURN_ANGLE -> 360;
            case TURN_DISTANCE -> 128;
            case DELAY -> 600;
            case AWAIT, END -> 0;
        };
    }

    /**
     * Matching ignores case through Locale.ROOT. Note that "wait" gives AWAIT while "wait_time"
     * gives DELAY.
     */
    private static StepKind keyword(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "turn", "turn_angle", "rotate", "angle", "旋转", "转", "角度" -> StepKind.TURN_ANGLE;
            case "drive", "turn_distance", "move", "distance", "驱动", "移动", "距离" -> StepKind.TURN_DISTANCE;
            case "delay", "wait_time", "duration", "延迟", "延时" -> StepKind.DELAY;
            case "await", "wait", "等待" -> StepKind.AWAIT;
            case "end", "stop", "停止", "结束" -> StepKind.END;
            default -> null;
        };
    }

    /**
     * Arrow tokens are accepted as well: ">" and "->" give FORWARD, "<<" gives BACK_FAST, and
     * "fast" alone gives FORWARD_FAST.
     */
    private static StepDirection direction(String token) {
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "forward", "fwd", "正向", "向前", "正转", "->", ">" -> StepDirection.FORWARD;
            case "back", "backward", "反向", "倒退", "反转", "<-", "<" -> StepDirection.BACK;
            case "fast_forward", "fast", "快进", "快速正向", ">>" -> StepDirection.FORWARD_FAST;
            case "fast_back", "back_fast", "快退", "快速反向", "<<" -> StepDirection.BACK_FAST;
            default -> null;
        };
    }

    /**
     * Strips one trailing t or T and allows a single leading sign, so "20t" gives 20 and "-5"
     * gives -5; the caller rejects the negative. "t", "+" and values that overflow int give null.
     */
    private static Integer parseNumber(String token) {
        String number = token.endsWith("t") || token.endsWith("T") ? token.substring(0, token.length() - 1) : token;
        if (number.isEmpty()) return null;
        for (int index = 0; index < number.length(); index++) {
            char character = number.charAt(index);
            if (index == 0 && (character == '-' || character == '+')) continue;
            if (!Character.isDigit(character)) return null;
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }


    /**
     * AWAIT and END steps always carry FORWARD and 0; the other kinds carry a value already
     * checked against maxFor.
     */
    public record ParsedStep(StepKind kind, StepDirection direction, int value) { }

    /**
     * Maps full-width comma and semicolon, the ideographic space, the byte-order mark and
     * full-width digits to their ASCII forms, one character for one, so "转 ９０" becomes "转 90".
     */
    static String normalize(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            switch (c) {
                case '\uFF0C' -> c = ',';
                case '\uFF1B' -> c = ';';
                case '\u3000' -> c = ' ';
                case '\uFEFF' -> c = ' ';
                default -> { }
            }
            // Full-width digits U+FF10 to U+FF19 are shifted by their offset from U+FF10, so
            // U+FF13 becomes '3'.
            if (c >= '\uFF10' && c <= '\uFF19') c = (char) ('0' + (c - '\uFF10'));
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Splits only on semicolons, CR and LF, and drops blank pieces, so "turn 90;;\r\nend" yields
     * two steps.
     */
    private static List<String> splitSteps(String normalized) {
        String[] pieces = normalized.split("[;\\r\\n]");
        List<String> steps = new ArrayList<>(pieces.length);
        for (String piece : pieces) {
            String trimmed = piece.trim();
            if (!trimmed.isEmpty()) steps.add(trimmed);
        }
        return steps;
    }

    /**
     * Success is an error of null. Every failure built in this class carries an empty step list.
     */
    public record ParseResult(List<ParsedStep> steps, String error) {
        public boolean ok() { return error == null; }
        public ParseResult withError(String error) { return new ParseResult(steps, error); }
    }
}
