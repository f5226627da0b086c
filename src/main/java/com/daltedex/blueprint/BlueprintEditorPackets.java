/*
 * Registers the editor's network payloads and handles the ones the server receives. Actions,
 * searches and server-bound file chunks are each queued onto the main thread and dropped unless
 * the player's open menu is a BlueprintEditorMenu whose container id and token match and which
 * reports itself valid. Actions and searches share a budget of 8 per menu per game tick. send
 * builds a snapshot page from the menu, clamping its page and ACL offset, stores it on the menu
 * and sends it. Client-bound snapshots and file chunks go to consumers set by installClient.
 */
package com.daltedex.blueprint;

import com.daltedex.data.AccessLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BlueprintEditorPackets {

  /**
   * No-ops until installClient replaces them, so client payloads that arrive earlier are dropped.
   */
  private static Consumer<BlueprintEditorSnapshotPayload> clientSnapshot = payload -> {};
  private static Consumer<BlueprintEditorFilePayload> clientFile = payload -> {};

  private BlueprintEditorPackets() {}

  public static void installClient(
      Consumer<BlueprintEditorSnapshotPayload> snapshot,
      Consumer<BlueprintEditorFilePayload> file) {
    clientSnapshot = snapshot;
    clientFile = file;
  }

  public static void register(RegisterPayloadHandlersEvent event) {
    // All editor payloads are registered under version "2".
    PayloadRegistrar registrar = event.registrar("2");
    registrar.playToServer(
        BlueprintEditorActionPayload.TYPE,
        BlueprintEditorActionPayload.STREAM_CODEC,
        BlueprintEditorPackets::action);
    registrar.playToServer(
        BlueprintEditorSearchPayload.TYPE,
        BlueprintEditorSearchPayload.STREAM_CODEC,
        BlueprintEditorPackets::search);
    registrar.playToClient(
        BlueprintEditorSnapshotPayload.TYPE,
        BlueprintEditorSnapshotPayload.STREAM_CODEC,
        (payload, context) -> context.enqueueWork(() -> clientSnapshot.accept(payload)));
    registrar.playBidirectional(
        BlueprintEditorFilePayload.TYPE,
        BlueprintEditorFilePayload.STREAM_CODEC,
        (payload, context) -> {
          // One handler serves both directions. A ServerPlayer context means an upload chunk from
          // a client; anything else is a file sent to this client.
          if (context.player() instanceof ServerPlayer) {
            context.enqueueWork(() -> upload(payload, context));
          } else {
            context.enqueueWork(() -> clientFile.accept(payload));
          }
        });
  }

  /**
   * Shows at most 7 visible groups starting at menu.page. The page is clamped before use, so a
   * page left over from a larger tree cannot run past the end: 9 visible groups allow pages 0 to
   * 2.
   */
  static void send(ServerPlayer player, BlueprintEditorMenu menu) {
    List<BlueprintEditorSnapshotPayload.Entry> rows = new ArrayList<>();
    int total = menu.visibleGroupIndexes().size();
    menu.page =
        Math.clamp(
            menu.page,
            0,
            Math.max(0, total - BlueprintEditorLayout.FREQUENCY_VISIBLE_ROWS));
    // With no document loaded, the snapshot has no rows and zero counts, but the ACL part is still
    // built.
    if (menu.document != null) {
      List<BlueprintDocument.FrequencyGroup> entries = menu.document.frequencyGroups();
      int start = menu.page;
      RegistryAccess registries = player.serverLevel().registryAccess();
      for (int i = start;
          i < Math.min(total, start + BlueprintEditorLayout.FREQUENCY_VISIBLE_ROWS);
          i++) {
        // i counts positions in the visible list, and visibleGroupIndex maps it back to an index
        // into frequencyGroups.
        int groupIndex = menu.visibleGroupIndex(i);
        BlueprintDocument.FrequencyGroup entry = entries.get(groupIndex);
        boolean deviceStart = menu.isDeviceStart(groupIndex);
        boolean collapsible = menu.isDeviceCollapsible(groupIndex);
        boolean collapsed = collapsible && menu.isDeviceCollapsed(entry.device());
        // A collapsed device row reports how many groups it hides and carries empty item stacks.
        // Any other row counts as 1 and carries its two stacks.
        int groupedCount = collapsed ? menu.hiddenGroupCount(i) : 1;
        rows.add(
            new BlueprintEditorSnapshotPayload.Entry(
                entry.index(),
                trim(entry.device(), 192),
                entry.blockId(),
                trim(entry.label(), 160),
                entry.slotCount(),
                entry.acceptsNative(),
                deviceStart,
                collapsible,
                collapsed,
                groupedCount,
                collapsed ? ItemStack.EMPTY : entry.first(registries),
                collapsed ? ItemStack.EMPTY : entry.second(registries)));
      }
    }
    List<BlueprintEditorSnapshotPayload.Acl> acl = new ArrayList<>();
    List<BlueprintEditorMenu.AclPlayer> aclPlayers = menu.aclPlayers(player);
    int aclEntries = aclPlayers.size();
    menu.aclOffset =
        Math.clamp(
            menu.aclOffset,
            0,
            Math.max(0, aclEntries - BlueprintEditorLayout.ACL_VISIBLE_ROWS));
    // Called before any aclHandle for this snapshot. Each listed player gets a numeric handle that
    // ACL_SELECT later turns back into a UUID through resolveAclHandle.
    menu.beginAclSnapshot();
    int aclStart = menu.aclOffset;
    for (int i = aclStart;
        i < Math.min(aclPlayers.size(), aclStart + BlueprintEditorLayout.ACL_VISIBLE_ROWS);
        i++) {
      BlueprintEditorMenu.AclPlayer entry = aclPlayers.get(i);
      acl.add(
          new BlueprintEditorSnapshotPayload.Acl(
              menu.aclHandle(entry.id()), entry.name(), entry.permission(), entry.online()));
    }
    BlueprintEditorSnapshotPayload payload =
        new BlueprintEditorSnapshotPayload(
            menu.containerId,
            menu.token,
            menu.page,
            menu.configuredGroupCount(),
            total,
            menu.document == null ? 0 : menu.document.deviceCount(),
            menu.document == null ? 0 : menu.document.hiddenCount(),
            menu.document == null ? 0 : menu.document.authenticationCount(),
            menu.busy,
            menu.locked,
            menu.uploadRequested,
            BlueprintConfig.maxFileBytes(),
            menu.uploadFilename,
            trim(menu.status, 256),
            List.copyOf(rows),
            List.copyOf(acl),
            menu.aclOffset,
            aclEntries,
            trim(menu.aclStatus, 128),
            menu.saved,
            menu.searchRequestId(),
            menu.searchQuery());
    // Kept on the menu as the last snapshot built, then sent.
    menu.snapshot = payload;
    PacketDistributor.sendToPlayer(player, payload);
  }

  private static void search(BlueprintEditorSearchPayload payload, IPayloadContext context) {
    context.enqueueWork(
        () -> {
          // Drops the payload silently on a wrong menu type, container id or token, or a menu that
          // is not valid for this player.
          if (!(context.player() instanceof ServerPlayer player)
              || !(player.containerMenu instanceof BlueprintEditorMenu menu)
              || payload.menuId() != menu.containerId
              || payload.token() != menu.token
              || !menu.valid(player)) {
            return;
          }
          // The counter resets whenever game time moves on. The ninth and later search or action
          // payloads in one tick are ignored, since both handlers share actionTick and actions.
          long tick = player.serverLevel().getGameTime();
          if (menu.actionTick != tick) {
            menu.actionTick = tick;
            menu.actions = 0;
          }
          if (++menu.actions > 8) {
            return;
          }
          menu.applySearch(payload);
          menu.send();
        });
  }

  /**
   * Applies one editor action and then sends a fresh snapshot, except where a branch returns
   * early.
   */
  private static void action(BlueprintEditorActionPayload payload, IPayloadContext context) {
    context.enqueueWork(
        () -> {
          if (!(context.player() instanceof ServerPlayer player)
              || !(player.containerMenu instanceof BlueprintEditorMenu menu)
              || payload.menuId() != menu.containerId
              || payload.token() != menu.token
              || !menu.valid(player)) {
            return;
          }
          long tick = player.serverLevel().getGameTime();
          if (menu.actionTick != tick) {
            menu.actionTick = tick;
            menu.actions = 0;
          }
          if (++menu.actions > 8) {
            return;
          }
          try {
            // Checked before the busy test so a failed upload can clear busy. It is ignored unless
            // an upload was requested, and the client's message of up to 128 chars becomes the
            // status.
            if (payload.action() == BlueprintEditorActionPayload.Action.UPLOAD_FAILED) {
              if (!menu.uploadRequested) {
                return;
              }
              menu.uploadBuffer = null;
              menu.uploadRequested = false;
              menu.busy = false;
              menu.status = trim(payload.value(), 128);
              menu.send();
              return;
            }
            // While busy, every other action is dropped without a reply.
            if (menu.busy) {
              return;
            }
            switch (payload.action()) {
              // The page is stored unclamped and send clamps it.
              case PAGE -> menu.page = payload.index();
              case ACL_SCROLL -> {
                // The ACL offset is clamped at once against the current player list, for example
                // 20 players allow offsets 0 to 7.
                int players = menu.aclPlayers(player).size();
                menu.aclOffset =
                    Math.clamp(
                        payload.index(),
                        0,
                        Math.max(0, players - BlueprintEditorLayout.ACL_VISIBLE_ROWS));
              }
              case ACL_SELECT -> {
                long handle;
                try {
                  // The handle arrives as an unsigned decimal string. Text that does not parse
                  // becomes the invalid handle status.
                  handle = Long.parseUnsignedLong(payload.value());
                } catch (NumberFormatException invalid) {
                  throw new IllegalArgumentException(BlueprintText.message("invalid_player_handle"));
                }
                UUID target = menu.resolveAclHandle(handle);
                // Rejects a handle that no longer resolves or whose player has left the list since
                // the snapshot.
                if (target == null
                    || menu.aclPlayers(player).stream()
                        .noneMatch(row -> row.id().equals(target))) {
                  throw new IllegalArgumentException(
                      BlueprintText.message("player_list_changed_select_the_player"));
                }
                menu.setAuthAcl(player, target, payload.other());
                menu.status = menu.aclStatus;
                markDraftChanged(menu);
                menu.syncAuthBoardSlots(player);
              }
              case BIND_AUTH_BOARDS -> {
                int changed = menu.bindAuthBoards(player);
                menu.status = menu.aclStatus;
                if (changed > 0) {
                  markDraftChanged(menu);
                }
                menu.syncAuthBoardSlots(player);
              }
              case TOGGLE_GROUP -> {
                // The index is a screen row counted from the current page. Rows that map to no
                // group, or to a group that cannot collapse, do nothing and send nothing.
                int groupIndex = menu.visibleGroupIndex(menu.page + payload.index());
                if (groupIndex < 0 || !menu.isDeviceCollapsible(groupIndex)) {
                  return;
                }
                menu.toggleDeviceCollapsed(
                    menu.document.frequencyGroup(groupIndex).device());
              }
              case EDIT -> {
                // Each text edit needs a loaded document. Without one, requireDraft throws and the
                // message becomes the status.
                requireDraft(menu);
                menu.document.edit(payload.index(), payload.value());
                markDraftChanged(menu);
              }
              case REPLACE -> {
                requireDraft(menu);
                // The draft is marked changed only when something was replaced, so a no-op keeps
                // the saved flag.
                int count = menu.document.replace(payload.value(), payload.other());
                menu.status = BlueprintText.message("replaced", count);
                if (count > 0) {
                  markDraftChanged(menu);
                }
              }
              case ADD_PREFIX -> {
                requireDraft(menu);
                int count = menu.document.addPrefix(payload.value());
                menu.status = BlueprintText.message("prefix_added", count);
                if (count > 0) {
                  markDraftChanged(menu);
                }
              }
              case SET_PREFIX -> {
                requireDraft(menu);
                int count = menu.document.setPrefix(payload.value());
                menu.status = BlueprintText.message("prefix_set", count);
                if (count > 0) {
                  markDraftChanged(menu);
                }
              }
              case ADD_SUFFIX -> {
                requireDraft(menu);
                int count = menu.document.addSuffix(payload.value());
                menu.status = BlueprintText.message("suffix_added", count);
                if (count > 0) {
                  markDraftChanged(menu);
                }
              }
              case SET_SUFFIX -> {
                requireDraft(menu);
                int count = menu.document.setSuffix(payload.value());
                menu.status = BlueprintText.message("suffix_set", count);
                if (count > 0) {
                  markDraftChanged(menu);
                }
              }
              case ACL_ADD -> {
                // Sharing stops at 64 entries.
                if (menu.acl.size() >= 64) {
                  throw new IllegalArgumentException(BlueprintText.message("sharing_limit_reached"));
                }
                ServerPlayer online =
                    player.server.getPlayerList().getPlayerByName(payload.value());
                // An online player name is looked up first. Any other value must parse as a UUID,
                // and a bad string throws IllegalArgumentException, which the catch below turns
                // into a status.
                UUID id = online == null ? UUID.fromString(payload.value()) : online.getUUID();
                // Adding yourself is silently ignored.
                if (!id.equals(player.getUUID())) {
                  menu.acl.put(id, payload.flag() ? AccessLevel.WRITE : AccessLevel.READ);
                  // Offline players are listed under their UUID string.
                  menu.names.put(
                      id,
                      online == null ? id.toString() : online.getGameProfile().getName());
                }
              }
              case ACL_REMOVE -> {
                UUID id = UUID.fromString(payload.value());
                menu.acl.remove(id);
                menu.names.remove(id);
              }
              case LOCK -> menu.locked = payload.flag();
              case AUTHORIZE -> {
                // Returns without the send below.
                requireDraft(menu);
                BlueprintEditorService.commit(player, menu);
                return;
              }
              case RELOAD -> {
                // Reloads from a copy of the item in the menu's first slot and also skips the send
                // below.
                BlueprintEditorService.load(player, menu, menu.slots.getFirst().getItem().copy());
                return;
              }
              default -> {
              }
            }
          } catch (IllegalArgumentException exception) {
            // Only IllegalArgumentException is turned into a status message, with a generic one
            // when it has none. Other exceptions are not caught here.
            menu.status =
                exception.getMessage() == null
                    ? BlueprintText.message("invalid_input")
                    : exception.getMessage();
          }
          // Reached after every handled action, including rejected input, so the client always
          // sees the new status.
          menu.send();
        });
  }

  /**
   * Already runs on the main thread through enqueueWork. It uses the same menu checks as actions
   * but no per-tick budget.
   */
  private static void upload(BlueprintEditorFilePayload payload, IPayloadContext context) {
    if (context.player() instanceof ServerPlayer player
        && player.containerMenu instanceof BlueprintEditorMenu menu
        && payload.menuId() == menu.containerId
        && payload.token() == menu.token
        && menu.valid(player)) {
      BlueprintEditorService.receiveUpload(player, menu, payload);
    }
  }

  private static void requireDraft(BlueprintEditorMenu menu) {
    if (menu.document == null) {
      throw new IllegalArgumentException(BlueprintText.message("read_the_blueprint_first"));
    }
  }

  /**
   * Clears the saved flag and drops cached frequency presentation so the next snapshot reflects
   * the edit.
   */
  private static void markDraftChanged(BlueprintEditorMenu menu) {
    menu.saved = false;
    menu.invalidateFrequencyPresentation();
  }

  /**
   * Null becomes an empty string. Longer text is cut to the first maximum chars, so a 300-char
   * status keeps 256.
   */
  private static String trim(String value, int maximum) {
    return value == null ? "" : value.substring(0, Math.min(value.length(), maximum));
  }
}
