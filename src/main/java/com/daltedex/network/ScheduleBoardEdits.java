package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.daltedex.trading.train.DynamicStationInstruction;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

import org.jetbrains.annotations.Nullable;

public final class ScheduleBoardEdits {
  // Weak keys: an editor's grants vanish once its menu is no longer referenced.
  private static final Map<ScheduleMenu, Set<ItemStack>> EDITED = new WeakHashMap<>();

  private ScheduleBoardEdits() {}

  /**
   * True when {@code board} (by item + components) was granted to this open editor.
   * Keyed per menu so a closed editor's grants vanish with it.
   */
  public static boolean contains(ScheduleMenu menu, ItemStack board) {
    // Null when this menu has never been granted a board, which reads as "not granted".
    Set<ItemStack> dispatched = EDITED.get(menu);
    return dispatched != null && dispatched.contains(board);
  }

  /**
   * A slot of the open editor changed from {@code before} to {@code now}: when the new stack is an
   * auth board and the previous board is readable by the player and already granted, in the
   * player's inventory or committed in the held schedule, a snapshot of the new stack is granted
   * to this editor.
   */
  static void record(ScheduleMenu menu, ServerPlayer player, ItemStack before, ItemStack now) {
    if (!AFNItems.isAuthBoard(now)) return;
    // An unreadable board never grants.
    if (!BoardData.from(before).canRead(player.getUUID())) return;
    // The previous board must already be authorized by one of three routes, so a grant only chains
    // from a board the player could legitimately hold or had committed.
    if (!contains(menu, before) && !hasInventoryBoard(player, before)
        && !committedBoards(player, menu.contentHolder).contains(before))
      return;
    // A copy is stored so later changes to the live slot stack cannot alter the grant; the set
    // matches by item and components, so re-recording an equal board adds nothing.
    EDITED.computeIfAbsent(menu, m -> ItemStackLinkedSet.createTypeAndComponentsSet())
        .add(now.copy());
  }

  /** True when any slot of the player's inventory holds {@code board} (item + components). */
  public static boolean hasInventoryBoard(ServerPlayer player, ItemStack board) {
    Inventory inventory = player.getInventory();
    for (int i = 0; i < inventory.getContainerSize(); i++)
      if (ItemStack.isSameItemSameComponents(inventory.getItem(i), board)) return true;
    return false;
  }

  /**
   * Save-time authorization gate for a dispatch-bearing schedule: every board not already
   * committed in the held schedule must be readable by the player and either be in the player's
   * inventory or have been granted to the open editor of {@code held}.
   */
  public static boolean canSave(Schedule schedule, ServerPlayer player, ItemStack held) {
    // A fresh set each call, so the removeAll below never touches shared state.
    Set<ItemStack> required = dispatchBoards(schedule);
    // A schedule with no auth boards needs no gate.
    if (required.isEmpty()) return true;
    // Boards already committed in the held schedule need no new authorization.
    required.removeAll(committedBoards(player, held));
    return required.stream().allMatch(board -> {
      if (!BoardData.from(board).canRead(player.getUUID())) return false;
      if (hasInventoryBoard(player, board)) return true;
      // Grants count only while the player's open editor is the one editing this exact held stack
      // (identity, not equality).
      return player.containerMenu instanceof ScheduleMenu m
          && m.contentHolder == held
          && contains(m, board);
    });
  }

  /** Boards of the schedule stored on {@code held}; empty when there is none or it is malformed. */
  private static Set<ItemStack> committedBoards(ServerPlayer player, @Nullable ItemStack held) {
    // A null held stack or one without a schedule component yields no committed boards.
    CompoundTag tag = held == null ? null : held.get(AllDataComponents.TRAIN_SCHEDULE);
    if (tag == null) return Set.of();
    // A malformed stored schedule is treated as committing nothing rather than failing the save.
    try {
      return dispatchBoards(Schedule.fromTag(player.registryAccess(), tag));
    } catch (IllegalArgumentException unreadable) {
      return Set.of();
    }
  }

  /** The auth boards in every targeted slot of the schedule's dynamic station instructions, dedup
   * by item+components. */
  private static Set<ItemStack> dispatchBoards(Schedule schedule) {
    Set<ItemStack> boards = ItemStackLinkedSet.createTypeAndComponentsSet();
    for (ScheduleEntry entry : schedule.entries) {
      if (!(entry.instruction instanceof DynamicStationInstruction instruction)) continue;
      // Only the targeted slots are scanned; slots past slotsTargeted are ignored.
      for (int i = 0; i < instruction.slotsTargeted(); i++) {
        ItemStack board = instruction.getItem(i);
        if (AFNItems.isAuthBoard(board)) boards.add(board);
      }
    }
    return boards;
  }
}
