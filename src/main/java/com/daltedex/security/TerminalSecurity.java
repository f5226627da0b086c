/*
 * Decides what a player may do with a redstone-link terminal by checking the two frequency stacks
 * of its network key for auth boards, and wraps board swaps so nested code can tell an authorized
 * edit is running. The permission checks all go through authBoards and require every installed
 * auth board's BoardData to agree. Because allMatch on an empty stream is true, a link with no
 * auth board passes every check. updateBoardData raises a thread-local depth counter around
 * BlockFrequencySlots.setFrequency, so isAuthorizedBoardEdit answers true only on that thread
 * during that call.
 */
package com.daltedex.security;

import com.daltedex.AFNItems;
import com.daltedex.data.BoardData;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.ItemStack;

public final class TerminalSecurity {
   // Nesting depth of authorized board edits running on the current thread.
   private static final ThreadLocal<Integer> BOARD_EDIT_DEPTH = ThreadLocal.withInitial(() -> 0);

   private TerminalSecurity() {
   }

   /**
    * Checks the first slot, then the second, so the list holds zero, one or two stacks in that
    * order.
    */
   public static List<ItemStack> authBoards(IRedstoneLinkable link) {
      Couple<Frequency> key = link.getNetworkKey();
      List<ItemStack> result = new ArrayList<>(2);

      for (boolean first : new boolean[]{true, false}) {
         ItemStack stack = key.get(first).getStack();
         if (AFNItems.isAuthBoard(stack)) {
            result.add(stack);
         }
      }

      return result;
   }

   public static boolean hasAuthentication(IRedstoneLinkable link) {
      Couple<Frequency> key = link.getNetworkKey();
      return AFNItems.isAuthBoard(key.getFirst().getStack())
         || AFNItems.isAuthBoard(key.getSecond().getStack());
   }

   public static boolean canReadTerminal(IRedstoneLinkable link, UUID player) {
      return authBoards(link).stream().map(BoardData::from).allMatch(data -> data.canRead(player));
   }

   /**
    * An auth board with no owner blocks writing, unlike the remove and manage checks, which let
    * unowned boards through.
    */
   public static boolean canWriteTerminal(IRedstoneLinkable link, UUID player) {
      return authBoards(link).stream()
         .map(BoardData::from)
         .allMatch(data -> data.owner().isPresent() && data.canWrite(player));
   }

   public static boolean canRemoveFromTerminal(IRedstoneLinkable link, UUID player) {
      return authBoards(link).stream().map(BoardData::from).allMatch(data -> data.owner().isEmpty() || data.canWrite(player));
   }

   public static boolean canManageTerminal(IRedstoneLinkable link, UUID player) {
      return authBoards(link).stream().map(BoardData::from).allMatch(data -> data.owner().isEmpty() || data.canManageAcl(player));
   }

   public static boolean canBindTerminal(IRedstoneLinkable link, UUID player) {
      return canManageTerminal(link, player);
   }

   /**
    * Lets a player install a fresh, unowned auth board on a terminal they could bind, even without
    * write rights.
    */
   public static boolean canEditBoard(IRedstoneLinkable link, ItemStack board, UUID player) {
      return canWriteTerminal(link, player)
         || AFNItems.isAuthBoard(board) && BoardData.from(board).owner().isEmpty() && canBindTerminal(link, player);
   }

   public static void updateBoardData(LinkBehaviour link, boolean first, ItemStack updated) {
      updateBoardData(BlockFrequencySlots.of(link), first, updated);
   }

   public static boolean updateBoardData(BlockFrequencySlots slots, boolean first, ItemStack updated) {
      ItemStack current = slots.link().getNetworkKey().get(first).getStack();
      // Rejects swaps that change the item type or where the slot holds no board, so only board
      // data can change through here.
      if (AFNItems.isBoard(current) && ItemStack.isSameItem(current, updated)) {
         int depth = BOARD_EDIT_DEPTH.get();
         BOARD_EDIT_DEPTH.set(depth + 1);

         boolean changed;
         try {
            changed = slots.setFrequency(first, updated);
         } finally {
            // Nested calls restore the outer depth. At the outermost call the value is removed
            // rather than set to 0, which leaves no stored per-thread value behind, even when
            // setFrequency throws.
            if (depth == 0) {
               BOARD_EDIT_DEPTH.remove();
            } else {
               BOARD_EDIT_DEPTH.set(depth);
            }
         }
         return changed;
      } else {
         throw new IllegalArgumentException("A frequency edit must retain the installed board");
      }
   }

   public static boolean isAuthorizedBoardEdit() {
      return BOARD_EDIT_DEPTH.get() > 0;
   }
}
