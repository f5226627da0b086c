// Stand-in for Sable Schematic API: the film item, keeping its state in the item's custom data.
package dev.rew1nd.sableschematicapi.survival.film;

import dev.rew1nd.sableschematicapi.survival.manuscript.QuarterTurn;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FilmItem {
    private static final String TAG = "sable_schematic_api_film";

    private FilmItem() {
    }

    public static FilmState state(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(TAG);
        Optional<String> sha = tag.contains("sha256") ? Optional.of(tag.getString("sha256")) : Optional.empty();
        Optional<FilmSnapshot> snapshot = tag.contains("name")
                ? Optional.of(new FilmSnapshot(tag.getString("name"), tag.getLong("bytes")))
                : Optional.empty();
        return new FilmState(sha, snapshot, QuarterTurn.fromDegrees(tag.getInt("rotation")));
    }

    public static void setState(ItemStack stack, FilmState state) {
        CompoundTag tag = new CompoundTag();
        state.objectSha256().ifPresent(sha -> tag.putString("sha256", sha));
        state.snapshot().ifPresent(snapshot -> {
            tag.putString("name", snapshot.name());
            tag.putLong("bytes", snapshot.compressedBytes());
        });
        tag.putInt("rotation", state.rotation().degrees());
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put(TAG, tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }
}
