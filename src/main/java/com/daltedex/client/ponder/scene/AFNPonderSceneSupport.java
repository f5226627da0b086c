/*
 * Builds item stacks for frequency boards, authorised boards and tickets, then writes them into a
 * Ponder scene's world as block entity NBT or block state changes. The board builders produce
 * stacks whose `BoardData` is later read back by `signedTicket` to fill the ticket's owner and
 * frequencies. The install helpers serialise a stack with the scene's holder lookup and store it
 * under a fixed NBT key, so a scene builds a stack first and installs it afterwards. The constants
 * give scenes fixed owner and visitor identities, names, a frequency and a ticket title.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.block.MailboxBlock;
import com.daltedex.block.MailboxMode;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the Ponder scenes: builds boards and tickets and edits
 * block states and block entity NBT inside a scene.
 */
final class AFNPonderSceneSupport {

    /**
     * Fixed UUIDs keep owner and visitor identities identical on every scene run; `OWNER_ALICE`
     * with `OWNER_NAME` is the default owner used by the two-argument `authBoard`.
     */
    static final UUID OWNER_ALICE = UUID.fromString("9d98fbc8-8f64-43f8-a8f0-f48e45f69001");
    static final UUID VISITOR_EVE = UUID.fromString("9d98fbc8-8f64-43f8-a8f0-f48e45f69002");
    static final String OWNER_NAME = "站长 Alice";
    static final String VISITOR_NAME = "访客 Eve";
    static final String PRIMARY_FREQUENCY = "metro.line_1.gate_01";
    static final String TICKET_TITLE = "一号线通行票";

    private AFNPonderSceneSupport() {
    }

    /**
     * Delegates with cross-layer off and an empty custom title.
     */
    static ItemStack board(String frequency) {
        return board(frequency, false, "");
    }

    /**
     * Settings carry no aliases and use OR matching; the custom title is attached alongside the
     * settings on a plain frequency board item.
     */
    static ItemStack board(String frequency, boolean crossLayer, String customTitle) {
        BoardSettings settings = new BoardSettings(frequency, crossLayer, List.of(), FrequencyMatchMode.OR);
        BoardData data = BoardData.empty().withSettingsAndCustomTitle(settings, customTitle);
        return data.applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /**
     * Unlike the other overloads, aliases and match mode come from the caller, and no custom title
     * is set.
     */
    static ItemStack board(String frequency, List<FrequencyAlias> aliases, FrequencyMatchMode mode,
            boolean crossLayer) {
        BoardSettings settings = new BoardSettings(frequency, crossLayer, aliases, mode);
        return BoardData.empty().withSettings(settings).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /**
     * Defaults the owner to `OWNER_ALICE` / `OWNER_NAME` and leaves both access lists empty.
     */
    static ItemStack authBoard(String frequency, String customTitle) {
        return authBoard(frequency, customTitle, OWNER_ALICE, OWNER_NAME, Map.of(), Map.of());
    }

    static ItemStack authBoard(String frequency, String customTitle, UUID owner, String ownerName) {
        return authBoard(frequency, customTitle, owner, ownerName, Map.of(), Map.of());
    }

    /**
     * Owner, owner name, ACL and ACL names enter only through the constructor. The settings passed
     * to `withSettings` repeat the constructor's frequency, cross-layer flag, empty aliases and OR
     * mode.
     */
    static ItemStack authBoard(String frequency, String customTitle, UUID owner, String ownerName,
            Map<UUID, AccessLevel> acl, Map<UUID, String> aclNames) {
        BoardSettings settings = new BoardSettings(frequency, false, List.of(), FrequencyMatchMode.OR);
        BoardData data = new BoardData(frequency, false, List.of(), FrequencyMatchMode.OR, customTitle,
                Optional.of(owner), ownerName, acl, aclNames, false);
        data = data.withSettings(settings);
        return data.applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
    }

    /**
     * Starts from `BoardData.empty()` instead of the owner-carrying constructor, so no owner or
     * ACL is set on this authorised board.
     */
    static ItemStack unboundAuthBoard(String frequency) {
        BoardSettings settings = new BoardSettings(frequency, false, List.of(), FrequencyMatchMode.OR);
        return BoardData.empty().withSettings(settings)
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
    }

    /**
     * Requires the issuer stack's `BoardData` to hold an owner; if it holds none, `orElseThrow`
     * throws `NoSuchElementException`. The first ticket frequency takes the issuer's settings
     * bound to that owner. The second takes the other stack's settings with a null owner. The
     * invoice reuses the title with an empty second field and the LEGACY face. `count` is the
     * stack size, so 3 yields three identical signed tickets.
     */
    static ItemStack signedTicket(ItemStack issuer, ItemStack second, String title, int count) {
        BoardData identity = BoardData.from(issuer);
        UUID owner = identity.owner().orElseThrow();
        ItemStack ticket = new ItemStack(AFNItems.TICKET.get(), count);
        ticket.set(AFNDataComponents.TICKET_DATA, new TicketData(
                owner,
                identity.ownerName(),
                identity.frequency(),
                title,
                new TicketData.TicketFrequency(identity.settings(), owner),
                new TicketData.TicketFrequency(BoardData.from(second).settings(), null),
                new InvoiceSettings(title, "", TicketFace.LEGACY)).toTag());
        return ticket;
    }

    /**
     * Ticket stack without a `TICKET_DATA` component, so it carries no issuer or frequencies.
     */
    static ItemStack blankTicket(int count) {
        return new ItemStack(AFNItems.TICKET.get(), count);
    }

    /**
     * Looks up `sharedText` as a shared text key, filled with `arguments`, and shows it for
     * `duration` ticks pointing at `target`.
     */
    static void showLabel(SceneBuilder scene, Vec3 target, int duration, String sharedText, Object... arguments) {
        scene.overlay().showText(duration).sharedText(sharedText, arguments).pointAt(target).placeNearTarget();
    }

    static void installLinkBoard(SceneBuilder scene, SceneBuildingUtil util, BlockPos linkPos, boolean first,
            ItemStack board) {
        // `first` picks the `FrequencyFirst` slot; false picks `FrequencyLast`.
        String key = first ? "FrequencyFirst" : "FrequencyLast";
        // `saveOptional` needs the scene's registry lookup to encode the stack's components; an
        // empty stack is saved as an empty tag rather than failing.
        scene.world().modifyBlockEntityNBT(util.select().position(linkPos), RedstoneLinkBlockEntity.class,
                nbt -> nbt.put(key, board.saveOptional(scene.world().getHolderLookupProvider())));
    }

    static void clearLinkSlot(SceneBuilder scene, SceneBuildingUtil util, BlockPos linkPos, boolean first) {
        String key = first ? "FrequencyFirst" : "FrequencyLast";
        // Removing the key empties the slot instead of storing an empty stack.
        scene.world().modifyBlockEntityNBT(util.select().position(linkPos), RedstoneLinkBlockEntity.class,
                nbt -> nbt.remove(key));
    }

    static void installMailboxFrequency(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailboxPos,
            boolean first, ItemStack frequency) {
        // Mailboxes use the same two slot keys as redstone links.
        String key = first ? "FrequencyFirst" : "FrequencyLast";
        scene.world().modifyBlockEntityNBT(util.select().position(mailboxPos), MailboxBlockEntity.class,
                nbt -> nbt.put(key, frequency.saveOptional(scene.world().getHolderLookupProvider())));
    }

    static void setMailboxContent(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailboxPos, String content) {
        scene.world().modifyBlockEntityNBT(util.select().position(mailboxPos), MailboxBlockEntity.class, nbt -> {
            nbt.putString("MailboxContent", content);
            // `getLong` returns 0 for a missing key, so the first write stores revision 1.
            // `Math.max` turns a stored negative value into 0 before incrementing, e.g. -5 becomes
            // 1, while a stored 4 becomes 5.
            nbt.putLong("MailboxContentRevision", Math.max(0L, nbt.getLong("MailboxContentRevision")) + 1L);
        });
    }

    static void setMailboxAutomation(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailboxPos, String mode) {
        // The mode string is stored as given, without checking it against known modes.
        scene.world().modifyBlockEntityNBT(util.select().position(mailboxPos), MailboxBlockEntity.class,
                nbt -> nbt.putString("MailboxAutomation", mode));
    }

    static void setMailboxRanges(SceneBuilder scene, SceneBuildingUtil util, BlockPos mailboxPos,
            int minimum, int maximum) {
        // Both bounds are written as passed; their order is not checked here.
        scene.world().modifyBlockEntityNBT(util.select().position(mailboxPos), MailboxBlockEntity.class, nbt -> {
            nbt.putInt("MailboxMinimumRange", minimum);
            nbt.putInt("MailboxMaximumRange", maximum);
        });
    }

    static void setMailboxState(SceneBuilder scene, BlockPos mailboxPos, MailboxMode mode, boolean powered) {
        // Mode and powered flag are applied in one state edit, so the mailbox never shows one
        // changed without the other.
        scene.world().modifyBlock(mailboxPos, state -> state
                .setValue(MailboxBlock.MODE, mode)
                .setValue(MailboxBlock.POWERED, powered), false);
    }

    static void installCredential(SceneBuilder scene, SceneBuildingUtil util, BlockPos devicePos, ItemStack authBoard) {
        scene.world().modifyBlockEntityNBT(util.select().position(devicePos), TicketingDeviceBlockEntity.class,
                nbt -> {
                    // The credential is stored under `AuthBoard`, and `CredentialGhost` is set to
                    // true in the same edit.
                    nbt.put("AuthBoard", authBoard.saveOptional(scene.world().getHolderLookupProvider()));
                    nbt.putBoolean("CredentialGhost", true);
                });
    }

    static void installDevicePair(SceneBuilder scene, SceneBuildingUtil util, BlockPos pos,
            ItemStack first, ItemStack second) {
        scene.world().modifyBlockEntityNBT(util.select().position(pos), TicketingDeviceBlockEntity.class,
                nbt -> {
                    // Both slots are overwritten together, replacing whatever the device held
                    // before.
                    nbt.put("FrequencyFirst", first.saveOptional(scene.world().getHolderLookupProvider()));
                    nbt.put("FrequencyLast", second.saveOptional(scene.world().getHolderLookupProvider()));
                });
    }

    static void setLamp(SceneBuilder scene, BlockPos pos, boolean lit) {
        // Replaces whatever block is at `pos` with a redstone lamp in the given lit state.
        scene.world().setBlock(pos, Blocks.REDSTONE_LAMP.defaultBlockState()
                .setValue(RedstoneLampBlock.LIT, lit), false);
    }

    static void setDust(SceneBuilder scene, BlockPos pos, int power) {
        // `power` must be within the wire's 0–15 range, or `setValue` throws
        // `IllegalArgumentException`.
        scene.world().setBlock(pos, Blocks.REDSTONE_WIRE.defaultBlockState()
                .setValue(RedStoneWireBlock.POWER, power), false);
    }

    static void setLinkPowered(SceneBuilder scene, BlockPos pos, boolean powered) {
        // Blocks without a `POWERED` property are left unchanged, since `setValue` would throw on
        // them.
        scene.world().modifyBlock(pos, state -> state.hasProperty(RedstoneLinkBlock.POWERED)
                ? state.setValue(RedstoneLinkBlock.POWERED, powered) : state, false);
    }
}
