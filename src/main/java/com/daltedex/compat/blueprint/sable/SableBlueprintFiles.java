/*
 * Maps the schematic API's survival blueprint, manuscript and film items to their server files,
 * and writes an edited blueprint tag back as a new item. resolve chooses the path by item kind: a
 * verified object-store hash for film, the alias's world-store path for a manuscript, and uploader
 * plus name from custom data for a survival blueprint. writeDerived parses the tag, reserves a new
 * file name, writes the data and returns a one-count copy of the original that points at it,
 * deleting reserved or temporary files when a step fails. Size limits come from BlueprintConfig.
 */
package com.daltedex.compat.blueprint.sable;

import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintFileNames;

import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintSummary;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.survival.BlueprintDataItem;
import dev.rew1nd.sableschematicapi.survival.BlueprintPayloads;
import dev.rew1nd.sableschematicapi.survival.BlueprintServerFiles;
import dev.rew1nd.sableschematicapi.survival.film.BlueprintObjectStore;
import dev.rew1nd.sableschematicapi.survival.film.FilmBlueprintFreezer;
import dev.rew1nd.sableschematicapi.survival.film.FilmItem;
import dev.rew1nd.sableschematicapi.survival.film.FilmSnapshot;
import dev.rew1nd.sableschematicapi.survival.film.FilmState;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintAlias;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintManuscriptItem;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintManuscriptState;
import dev.rew1nd.sableschematicapi.survival.manuscript.BlueprintWorldStore;
import dev.rew1nd.sableschematicapi.survival.manuscript.QuarterTurn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SableBlueprintFiles {
    private static final String SURVIVAL = "sable_survival_blueprint";
    private SableBlueprintFiles() {}

    /**
     * Matching is by registry id only, and an empty stack is never accepted.
     */
    public static boolean accepts(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return id.equals("sable_schematic_api:survival_blueprint")
                || id.equals("sable_schematic_api:blueprint_manuscript")
                || id.equals("sable_schematic_api:film");
    }

    public static Path resolve(ServerLevel level, ItemStack stack) throws IOException {
        requireBlueprint(stack);
        if (is(stack, "film")) {
            FilmState state = FilmItem.state(stack);
            if (!state.isRecorded()) throw new IOException("胶卷没有蓝图内容");
            String sha256 = state.objectSha256().orElseThrow();
            // The stored object is verified before its path is returned.
            BlueprintObjectStore.verify(level.getServer(), sha256);
            return BlueprintObjectStore.path(level.getServer(), sha256);
        }
        if (is(stack, "blueprint_manuscript")) {
            BlueprintAlias alias = BlueprintManuscriptItem.state(stack).alias()
                    .orElseThrow(() -> new IOException("蓝图原稿没有内容"));
            return BlueprintWorldStore.uploadPath(level.getServer(), alias.ownerId(), alias.blueprintName());
        }
        // A stack without custom data yields an empty tag, so both strings read as empty and the
        // blank check below throws.
        CompoundTag payload = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(SURVIVAL);
        // sanitize turns blank input into "unknown", so the blank test below uses the raw values;
        // the empty-name test catches a name like ".nbt", which strips to nothing.
        String uploader = sanitize(payload.getString("uploader"));
        String name = sanitize(payload.getString("name"));
        // For example, "Tower.NBT" sanitizes to "tower.nbt" and is stripped to "tower".
        if (name.endsWith(".nbt")) name = name.substring(0, name.length() - 4);
        if (payload.getString("uploader").isBlank() || payload.getString("name").isBlank() || name.isEmpty())
            throw new IOException("生存蓝图没有文件引用");
        Path directory = BlueprintServerFiles.uploadedDirectory(level).toAbsolutePath().normalize();
        Path result = directory.resolve(uploader).resolve(name + ".nbt").normalize();
        // sanitize keeps dots, so an uploader of ".." would normalize outside the directory; any
        // such path is rejected.
        if (!result.startsWith(directory)) throw new IOException("无效的蓝图文件引用");
        return result;
    }

    public static ItemStack writeDerived(ServerPlayer player, ItemStack original, CompoundTag root)
            throws IOException {
        requireBlueprint(original);
        ServerLevel level = player.serverLevel();
        SableBlueprint blueprint;
        // A parse failure becomes an IOException, and the parsed blueprint is later used for the
        // item summary.
        try { blueprint = SableBlueprint.loadWithDiagnostics(root).blueprint(); }
        catch (RuntimeException exception) { throw new IOException("蓝图数据无效", exception); }
        // The result is a separate one-count copy, so the original stack is left unchanged.
        ItemStack result = original.copyWithCount(1);
        if (is(original, "survival_blueprint")) {
            // Data is compressed in memory and its size checked before anything touches disk.
            byte[] bytes = compressed(root);
            ensureSize(bytes.length);
            String uploader = player.getGameProfile().getName();
            // Candidate names map to the same uploader/name.nbt layout that resolve reads.
            var reserved = BlueprintFileNames.reserve(sourceName(original),
                    name -> BlueprintServerFiles.uploadedDirectory(level).resolve(sanitize(uploader))
                            .resolve(sanitize(name) + ".nbt"));
            boolean written = false;
            try {
                BlueprintServerFiles.save(level, uploader, reserved.name(), bytes);
                ItemStack reference = BlueprintDataItem.createFromServerFile(uploader, reserved.name(),
                        BlueprintPayloads.sha256(bytes), BlueprintSummary.of(blueprint));
                // Only the survival entry in custom data is replaced, taken from the reference
                // item; any other custom data on the original is kept.
                CompoundTag custom = result.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                custom.put(SURVIVAL, reference.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getCompound(SURVIVAL).copy());
                result.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
                // The reference's item name is applied only when the original has no custom name.
                if (!original.has(DataComponents.CUSTOM_NAME))
                    result.set(DataComponents.ITEM_NAME, reference.get(DataComponents.ITEM_NAME));
                written = true;
            } finally { if (!written) Files.deleteIfExists(reserved.path()); }
            return result;
        }
        // Manuscripts and film are stored in the world store under the acting player's UUID, and
        // the original's rotation is carried over.
        var reserved = BlueprintFileNames.reserve(sourceName(original),
                name -> BlueprintWorldStore.uploadPath(level.getServer(), player.getUUID(), name));
        BlueprintAlias alias = new BlueprintAlias(player.getUUID(), player.getGameProfile().getName(),
                reserved.name());
        boolean film = is(original, "film");
        QuarterTurn rotation = film ? FilmItem.state(original).rotation()
                : BlueprintManuscriptItem.state(original).rotation();
        CompoundTag written = root;
        // Film works on a copy so the caller's root is unchanged; the preview is dropped and the
        // rotation is stored in degrees.
        if (film) {
            written = root.copy();
            written.remove("preview");
            written.putInt("sable_schematic_api_film_rotation", rotation.degrees());
        }
        Path staging = null;
        boolean committed = false;
        try {
            // The data is written to a staging file named by a random UUID, checked on its real
            // compressed size, then committed under the alias. The staging file is always deleted,
            // and the reserved path too unless the commit succeeded.
            staging = BlueprintWorldStore.newStagingPath(level.getServer(), player.getUUID(), UUID.randomUUID());
            NbtIo.writeCompressed(written, staging);
            ensureSize(Files.size(staging));
            BlueprintWorldStore.commit(staging, level.getServer(), alias);
            committed = true;
        } finally {
            BlueprintWorldStore.deleteStaging(staging);
            if (!committed) Files.deleteIfExists(reserved.path());
        }
        var manuscript = new BlueprintManuscriptState(Optional.of(alias), rotation);
        // The frozen result is size-checked before the film state is set, and the manuscript
        // upload is deleted whether or not freezing succeeds.
        if (film) {
            try {
                var frozen = FilmBlueprintFreezer.freeze(level.getServer(), manuscript);
                ensureSize(frozen.compressedBytes());
                FilmItem.setState(result, frozen.filmState());
            } finally {
                Files.deleteIfExists(BlueprintWorldStore.uploadPath(level.getServer(),
                        alias.ownerId(), alias.blueprintName()));
            }
        } else BlueprintManuscriptItem.setState(result, manuscript);
        return result;
    }

    private static byte[] compressed(CompoundTag root) throws IOException {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(root, stream); return stream.toByteArray();
        }
    }
    /**
     * Only sizes strictly above the limit fail; a file exactly at the limit is allowed.
     */
    private static void ensureSize(long bytes) throws IOException {
        if (bytes > BlueprintConfig.maxFileBytes()) throw new IOException("蓝图文件超过服务器限制");
    }
    private static void requireBlueprint(ItemStack stack) throws IOException {
        if (!accepts(stack)) throw new IOException("不支持的 Sable 蓝图物品");
    }
    private static boolean is(ItemStack stack, String name) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("sable_schematic_api:" + name);
    }
    /**
     * Film and manuscripts without a snapshot or alias fall back to the name "blueprint".
     */
    private static String sourceName(ItemStack stack) {
        if (is(stack, "film")) return FilmItem.state(stack).snapshot().map(FilmSnapshot::name).orElse("blueprint");
        if (is(stack, "blueprint_manuscript"))
            return BlueprintManuscriptItem.state(stack).alias().map(BlueprintAlias::blueprintName).orElse("blueprint");
        return BlueprintDataItem.blueprintName(stack);
    }
    /**
     * Trims, lowercases with the root locale and replaces each of \ / : * ? " < > | with an
     * underscore; for example " My:Ship " becomes "my_ship".
     */
    private static String sanitize(String raw) {
        if (raw == null || raw.isBlank()) return "unknown";
        StringBuilder safe = new StringBuilder();
        for (char character : raw.trim().toLowerCase(Locale.ROOT).toCharArray())
            safe.append("\\/:*?\"<>|".indexOf(character) >= 0 ? '_' : character);
        return safe.toString();
    }
}
