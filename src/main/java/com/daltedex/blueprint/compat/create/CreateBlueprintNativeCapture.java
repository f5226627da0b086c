/*
 * Cleans the block-entity NBT stored in a captured structure tag. For each block that carries
 * "nbt", it looks up the block name in the palette and checks it with BlueprintConfiguration. Data
 * from this mod is kept without authentication when the SourceRead callback allows reading that
 * position. Otherwise it is reduced by sanitizeDeniedNative, or removed if nothing remains. Blocks
 * without mod-related data are left as they are.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfiguration;
import com.daltedex.security.AFNSchematicSecurity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class CreateBlueprintNativeCapture {
    private CreateBlueprintNativeCapture() {}

    public static void sanitize(CompoundTag nbt, boolean hasSourceWorld, SourceRead sourceRead) {
        ListTag palette = nbt.getList("palette", Tag.TAG_COMPOUND);
        // Falls back to the first list in "palettes" when there is no single "palette".
        if (palette.isEmpty()) {
            ListTag palettes = nbt.getList("palettes", Tag.TAG_LIST);
            if (!palettes.isEmpty() && palettes.get(0) instanceof ListTag firstPalette)
                palette = firstPalette;
        }
        ListTag blocks = nbt.getList("blocks", Tag.TAG_COMPOUND);
        for (int index = 0; index < blocks.size(); index++) {
            CompoundTag block = blocks.getCompound(index);
            if (!block.contains("nbt", Tag.TAG_COMPOUND))
                continue;
            // A missing state index, or one outside the palette, leaves the id empty.
            int state = block.contains("state", Tag.TAG_INT) ? block.getInt("state") : -1;
            String id = state >= 0 && state < palette.size()
                    ? palette.getCompound(state).getString("Name") : "";
            CompoundTag found = block.getCompound("nbt");
            if (!BlueprintConfiguration.supportedId(id, found)) {
                // Unsupported entries are kept, except that NBT carrying a "create_afn:" id with
                // no resolvable block name is removed.
                if (id.isEmpty() && found.getString("id").startsWith("create_afn:"))
                    block.remove("nbt");
                continue;
            }
            if (!id.startsWith("create_afn:") && !BlueprintConfiguration.containsAfn(found))
                continue;
            ListTag position = block.getList("pos", Tag.TAG_INT);
            boolean authorized = false;
            // Without a source world, or with a position other than three ints, the block is
            // treated as unreadable.
            if (hasSourceWorld && position.size() == 3)
                try {
                    authorized = sourceRead.mayRead(new BlockPos(position.getInt(0), position.getInt(1),
                            position.getInt(2)), id);
                } catch (RuntimeException ignored) {
                    // a failed check counts as unreadable
                }
            if (authorized) {
                CompoundTag sanitized = AFNSchematicSecurity.stripAuthentication(found);
                // The tag is replaced only when stripAuthentication returned a different instance.
                if (sanitized != found)
                    block.put("nbt", sanitized);
            } else {
                CompoundTag sanitized = BlueprintConfiguration.sanitizeDeniedNative(id, found);
                if (sanitized.isEmpty())
                    block.remove("nbt");
                else
                    block.put("nbt", sanitized);
            }
        }
    }

    @FunctionalInterface
    public interface SourceRead {
        boolean mayRead(BlockPos position, String blockId);
    }
}
