/*
 * Maps Create schematic items to files under Create's uploaded-schematics directory and builds
 * derived schematic items. validReference limits an item's owner and file name to a plain owner
 * directory and, at most, one "afn" subdirectory. resolve and outputDirectory also check that the
 * normalized result stays under the expected root. createDerivedItem points a copied item at a new
 * file and checks it through resolve before returning it.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintFileNames;
import com.daltedex.blueprint.BlueprintText;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.utility.CreatePaths;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CreateBlueprintFiles {
    private static final String AFN_DIRECTORY = "afn";

    private CreateBlueprintFiles() {}

    /**
     * Throws IllegalArgumentException for non-schematic items and for invalid references. For
     * example, owner "builder" with file "afn/house.nbt" resolves to <root>/builder/afn/house.nbt.
     * The startsWith checks run after normalization as a second guard against leaving the root.
     */
    public static Path resolve(ServerPlayer player, ItemStack stack) {
        if (!AllItems.SCHEMATIC.isIn(stack))
            throw new IllegalArgumentException(BlueprintText.message("not_a_create_blueprint"));
        String owner = stack.get(AllDataComponents.SCHEMATIC_OWNER);
        String filename = stack.get(AllDataComponents.SCHEMATIC_FILE);
        if (!validReference(owner, filename))
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_reference"));
        Path root = CreatePaths.UPLOADED_SCHEMATICS_DIR.toAbsolutePath().normalize();
        Path directory = root.resolve(owner).normalize();
        Path result = directory.resolve(Paths.get(filename)).normalize();
        if (!directory.startsWith(root) || !result.startsWith(directory))
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_path"));
        return result;
    }

    /**
     * Produces <root>/<profile name>/afn and throws if normalization leaves the root.
     */
    public static Path outputDirectory(ServerPlayer player) {
        Path root = CreatePaths.UPLOADED_SCHEMATICS_DIR.toAbsolutePath().normalize();
        Path directory = root.resolve(player.getGameProfile().getName()).resolve(AFN_DIRECTORY)
                .normalize();
        if (!directory.startsWith(root))
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_path"));
        return directory;
    }

    /**
     * Turns "house.nbt" into "afn/house.nbt". It rejects null, blank and non-".nbt" names, and any
     * name containing a path separator.
     */
    public static String derivedFilename(String baseName) {
        if (baseName == null || baseName.isBlank() || baseName.contains("/") || baseName.contains("\\")
                || !baseName.endsWith(".nbt"))
            throw new IllegalArgumentException(BlueprintText.message("invalid_derived_blueprint_file_name"));
        return AFN_DIRECTORY + "/" + baseName;
    }

    /**
     * Performs the same reference check as resolve but returns only the stored file name, without
     * building a path.
     */
    public static String filename(ItemStack stack) {
        String filename = stack.get(AllDataComponents.SCHEMATIC_FILE);
        String owner = stack.get(AllDataComponents.SCHEMATIC_OWNER);
        if (!validReference(owner, filename))
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_reference"));
        return filename;
    }

    // Accepts only "<name>.nbt" or "afn/<name>.nbt" below a plain owner directory
    private static boolean validReference(String owner, String filename) {
        // Caps lengths at 192 characters for the file name and 64 for the owner.
        if (owner == null || owner.isBlank() || filename == null || !filename.endsWith(".nbt")
                || filename.length() > 192 || owner.length() > 64)
            return false;
        if (filename.contains("\\") || filename.contains(":") || owner.contains("/")
                || owner.contains("\\") || owner.contains(":") || filename.contains("..")
                || owner.contains(".."))
            return false;
        Path relative;
        try {
            // Paths.get can throw for malformed names; any such failure counts as an invalid
            // reference.
            relative = Paths.get(filename).normalize();
        } catch (RuntimeException exception) {
            return false;
        }
        if (relative.isAbsolute() || relative.getNameCount() < 1 || relative.getNameCount() > 2
                || !relative.toString().endsWith(".nbt"))
            return false;
        return relative.getNameCount() == 1
                || relative.getNameCount() == 2 && AFN_DIRECTORY.equals(relative.getName(0).toString());
    }

    /**
     * Uses only the last path element of the source file name as the requested name, so
     * "afn/house.nbt" becomes "house.nbt"; a missing name becomes "". Each candidate name that
     * reserve produces maps to directory/name.nbt.
     */
    public static BlueprintFileNames.Reserved reserveDerivedFile(Path directory, ItemStack source) throws IOException {
        String original = source.get(AllDataComponents.SCHEMATIC_FILE);
        String requested = original == null ? "" : Paths.get(original).getFileName().toString();
        return BlueprintFileNames.reserve(requested,
                name -> directory.resolve(name + ".nbt"));
    }

    /**
     * Copies one item and gives it the player's name as owner and the new file, size, a zero
     * anchor and an undeployed flag. It drops the hash, then calls resolve only to throw if the
     * new reference is invalid.
     */
    public static ItemStack createDerivedItem(ServerPlayer player, ItemStack source, String filename, Vec3i size) {
        ItemStack stack = source.copyWithCount(1);
        stack.set(AllDataComponents.SCHEMATIC_OWNER, player.getGameProfile().getName());
        stack.set(AllDataComponents.SCHEMATIC_FILE, filename);
        stack.set(AllDataComponents.SCHEMATIC_BOUNDS, size);
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, BlockPos.ZERO);
        stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, false);
        stack.remove(AllDataComponents.SCHEMATIC_HASH);
        CreateBlueprintFiles.resolve(player, stack);
        return stack;
    }
}
