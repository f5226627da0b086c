/*
 * Exposes a note block's instrument and note as machine-config fields. snapshot reads both from
 * the block state, validate checks whether a command can be applied, and apply writes only the
 * values that differ, in a single block update. Instruments arrive as enum ordinals used directly
 * as indexes into NoteBlockInstrument.values(). A field missing from a command keeps the block's
 * current value. apply repeats none of validate's checks, including the custom-head skull test.
 */
package com.daltedex.compat.vanilla.machineconfig;

import com.daltedex.machineconfig.MachineConfigBlockAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Configures vanilla Note Blocks: instrument and note.
 */
public final class NoteBlockConfigAdapter implements MachineConfigBlockAdapter {
    public static final String ID = "minecraft.note_block";
    public static final String INSTRUMENT_FIELD = "instrument";
    public static final String NOTE_FIELD = "note";
    /**
     * Upper bound of the note field, matching the 0 to 24 range of the NOTE block property.
     */
    public static final int MAX_NOTE = 24;

    /**
     * Index i must name the instrument whose ordinal is i, because the chosen ordinal is later
     * mapped through NoteBlockInstrument.values() by position.
     */
    private static final List<String> INSTRUMENT_NAMES = List.of(
        "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar",
        "chime", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit",
        "banjo", "pling", "zombie", "skeleton", "creeper", "dragon",
        "wither_skeleton", "piglin", "custom_head"
    );
    /**
     * Index-aligned with INSTRUMENT_NAMES. Both lists hold 23 entries, so entry 11 adds
     * spelled-out forms for cow_bell.
     */
    private static final List<List<String>> INSTRUMENT_ALIASES = List.of(
        List.of("竖琴", "钢琴"), List.of("base drum", "底鼓", "大鼓", "基鼓"), List.of("小军鼓", "军鼓"),
        List.of("踩镲", "镲"), List.of("贝斯", "低音"), List.of("长笛"), List.of("铃铛", "铃"),
        List.of("吉他"), List.of("钟琴", "风铃"), List.of("木琴"), List.of("iron xylophone", "铁木琴", "铁琴"),
        List.of("cow bell", "牛铃"), List.of("迪吉里杜管"), List.of("芯片", "比特"),
        List.of("班卓琴"), List.of("叮当", "叮"), List.of("僵尸", "丧尸"), List.of("骷髅"),
        List.of("苦力怕", "爬行者"), List.of("末影龙", "龙"), List.of("wither skeleton", "凋灵骷髅", "凋零骷髅"),
        List.of("猪灵", "猪布林"), List.of("custom head", "自定义头颅", "头颅")
    );
    /**
     * Instrument is the primary enum field. Note is a number field declared from 0 to MAX_NOTE.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
        MachineConfigField.primaryEnum(INSTRUMENT_FIELD, INSTRUMENT_NAMES, INSTRUMENT_ALIASES),
        MachineConfigField.number(NOTE_FIELD, 0L, (long) MAX_NOTE)
    );

    @Override
    public String id() {
        return ID;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public boolean matches(Level level, BlockPos pos, BlockState state) {
        return state != null && state.is(Blocks.NOTE_BLOCK);
    }

    @Override
    public MachineConfigResult validate(ServerLevel level, BlockPos pos, BlockState state, MachineConfigCommand command) {
        // A null command, a null state or any other block is reported as corrupt state rather than
        // as an unsupported value.
        if (command == null || state == null || !state.is(Blocks.NOTE_BLOCK)) {
            return MachineConfigResult.rejected(
                ID,
                MachineConfigResult.Reason.CORRUPT_STATE,
                "not_a_note_block"
            );
        }

        // An absent or out-of-range instrument falls back to the block's current one. A note-only
        // command on a block already set to custom_head is therefore still rejected when the skull
        // is gone.
        NoteBlockInstrument requested = requestedInstrument(command, state);
        if (requested == NoteBlockInstrument.CUSTOM_HEAD) {
            // The custom head instrument only plays when a skull with a note block sound sits on top.
            boolean hasCustomSound = level.getBlockEntity(pos.above()) instanceof SkullBlockEntity skull
                && skull.getNoteBlockSound() != null;
            if (!hasCustomSound) {
                return MachineConfigResult.rejected(
                    ID,
                    MachineConfigResult.Reason.UNSUPPORTED_TARGET,
                    "custom_head_requires_skull_sound"
                );
            }
        }
        return MachineConfigResult.accepted(ID);
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockPos pos, BlockState state, MachineConfigCommand command) {
        if (state == null || !state.is(Blocks.NOTE_BLOCK)) {
            return MachineConfigResult.rejected(
                ID,
                MachineConfigResult.Reason.CORRUPT_STATE,
                "not_a_note_block"
            );
        }

        BlockState next = state;
        NoteBlockInstrument instrument = requestedInstrument(command, state);
        boolean changed = false;
        if (instrument != null && instrument != state.getValue(NoteBlock.INSTRUMENT)) {
            next = next.setValue(NoteBlock.INSTRUMENT, instrument);
            changed = true;
        }
        // Only a NumberValue changes the note, and only when it differs. For example, state harp/5
        // with note=5 and no instrument yields unchanged with "already=harp/5".
        if (command.get(NOTE_FIELD) instanceof MachineConfigValue.NumberValue note
            && (int) note.value() != state.getValue(NoteBlock.NOTE)) {
            next = next.setValue(NoteBlock.NOTE, (int) note.value());
            changed = true;
        }
        if (!changed) {
            return MachineConfigResult.unchanged(ID, "already=" + describe(state));
        }
        // UPDATE_CLIENTS sends the new state to clients without triggering neighbor updates.
        level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        // Reports the state actually written, for example "written=bell/12".
        return MachineConfigResult.accepted(ID, "written=" + describe(next));
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null || !state.is(Blocks.NOTE_BLOCK)) {
            return Map.of();
        }
        // Insertion order keeps the instrument before the note for callers that list the snapshot.
        Map<String, MachineConfigValue> values = new LinkedHashMap<>();
        values.put(INSTRUMENT_FIELD, new MachineConfigValue.TextValue(
            state.getValue(NoteBlock.INSTRUMENT).getSerializedName()
        ));
        values.put(NOTE_FIELD, new MachineConfigValue.NumberValue(state.getValue(NoteBlock.NOTE)));
        return values;
    }

    private static NoteBlockInstrument requestedInstrument(MachineConfigCommand command, BlockState state) {
        // Ordinal 6, for example, selects BELL. Negative or too-large ordinals and non-enum values
        // fall through to the current instrument.
        if (command.get(INSTRUMENT_FIELD) instanceof MachineConfigValue.EnumValue value) {
            NoteBlockInstrument[] instruments = NoteBlockInstrument.values();
            if (value.ordinal() >= 0 && value.ordinal() < instruments.length) {
                return instruments[value.ordinal()];
            }
        }
        return state.getValue(NoteBlock.INSTRUMENT);
    }

    /**
     * Formats as instrument/note, for example "harp/0".
     */
    private static String describe(BlockState state) {
        return state.getValue(NoteBlock.INSTRUMENT).getSerializedName()
            + "/" + state.getValue(NoteBlock.NOTE);
    }
}
