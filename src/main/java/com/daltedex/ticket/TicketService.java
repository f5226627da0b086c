/*
 * Issues signed tickets from Auth Board data and checks tickets, card holders and stored
 * verification papers against the claims they carry. Issuing validates the inputs in a fixed
 * order, reads the board's owner, frequency and title, and writes a TicketData tag onto a fresh
 * one-item stack. Verification parses that tag, rebuilds a temporary auth board from the claim and
 * compiles an AFNKey from the frequency pair, succeeding only when the key is active. Automatic
 * verification searches a player's wallets and card holders that carry a custom-data flag for a
 * stored verify paper that passes the same claim check. Runtime exceptions inside the guarded
 * issue and claim blocks become INVALID_TICKET results.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardTitle;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.network.AFNKey;
import com.daltedex.network.FrequencyExpression;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/** Issues signed tickets from Auth Boards and verifies them for readers. */
public final class TicketService {
    /**
     * Key in the stack's custom data. Only its presence with true means auto verification is on.
     */
    private static final String AUTO_VERIFY = "AfnAutoVerifyTickets";

    /**
     * Shared by issue and verify results. Only OK counts as success, through both success() and
     * valid().
     */
    public enum ResultCode {
        OK,
        SERVER_UNAVAILABLE,
        NOT_A_TICKET,
        BLANK_TICKET,
        INVALID_AUTH_BOARD,
        UNBOUND_AUTH_BOARD,
        INVALID_FREQUENCY,
        INVALID_TITLE,
        INVALID_TICKET
    }

    public record VerifiedTicket(UUID owner, String ownerName, String frequency, String title) {
        private static VerifiedTicket from(TicketData data) {
            return new VerifiedTicket(data.owner(), data.ownerName(), data.frequency(), data.title());
        }
    }

    /**
     * Both optionals are filled only on OK. Every failure leaves them empty.
     */
    public record IssueResult(ResultCode code, Optional<ItemStack> signedTicket, Optional<VerifiedTicket> ticket) {
        private static IssueResult success(ItemStack stack, VerifiedTicket ticket) {
            return new IssueResult(ResultCode.OK, Optional.of(stack), Optional.of(ticket));
        }

        private static IssueResult failure(ResultCode code) {
            return new IssueResult(code, Optional.empty(), Optional.empty());
        }

        public boolean success() {
            return code == ResultCode.OK;
        }
    }

    /**
     * On failure every optional is empty, frequencies is the empty pair and legacy is false.
     */
    public record VerificationResult(
            ResultCode code,
            Optional<VerifiedTicket> ticket,
            Optional<ItemStack> temporaryAuthBoard,
            Optional<AFNKey> afnKey,
            ChannelFrequencyPair frequencies,
            boolean legacy
    ) {
        private static VerificationResult success(
                VerifiedTicket ticket,
                ItemStack board,
                AFNKey key,
                ChannelFrequencyPair frequencies,
                boolean legacy
        ) {
            return new VerificationResult(
                    ResultCode.OK,
                    Optional.of(ticket),
                    Optional.of(board),
                    Optional.of(key),
                    frequencies,
                    legacy
            );
        }

        private static VerificationResult failure(ResultCode code) {
            return new VerificationResult(code, Optional.empty(), Optional.empty(), Optional.empty(),
                    ChannelFrequencyPair.empty(), false);
        }

        public boolean valid() {
            return code == ResultCode.OK;
        }
    }

    private TicketService() {
    }

    public static IssueResult issue(ServerLevel level, ItemStack ticket, ItemStack authBoard) {
        // A null level gives a null server, which the full overload turns into SERVER_UNAVAILABLE.
        return issue(level == null ? null : level.getServer(), ticket, authBoard);
    }

    public static IssueResult issue(MinecraftServer server, ItemStack ticket, ItemStack authBoard) {
        return issue(server, ticket, authBoard, ChannelFrequencyPair.empty(), null);
    }

    /**
     * With a null print the ticket is issued without stored frequencies. The frequencies argument
     * is read only when print is non-null.
     */
    private static IssueResult issue(MinecraftServer server, ItemStack ticket, ItemStack authBoard,
                                     ChannelFrequencyPair frequencies, InvoiceSettings print) {
        // Checks run in this order, so a missing server is reported before a bad ticket or board,
        // and nothing is parsed until all three pass.
        if (server == null)
            return IssueResult.failure(ResultCode.SERVER_UNAVAILABLE);
        if (ticket == null || ticket.isEmpty() || !(ticket.getItem() instanceof TicketItem))
            return IssueResult.failure(ResultCode.NOT_A_TICKET);
        if (authBoard == null || !AFNItems.isAuthBoard(authBoard))
            return IssueResult.failure(ResultCode.INVALID_AUTH_BOARD);

        try {
            BoardData board = BoardData.from(authBoard);
            Optional<UUID> owner = board.owner();
            if (owner.isEmpty())
                return IssueResult.failure(ResultCode.UNBOUND_AUTH_BOARD);
            var frequency = FrequencyExpression.validate(board.frequency());
            // A frequency that validates but normalizes to an empty string is still rejected.
            if (!frequency.valid() || frequency.normalized().isEmpty())
                return IssueResult.failure(ResultCode.INVALID_FREQUENCY);
            // A non-empty print name replaces the board's effective title, but either one must
            // pass title validation.
            var title = BoardTitle.validate(print == null || print.name().isEmpty()
                    ? board.effectiveTitle() : print.name());
            if (!title.valid())
                return IssueResult.failure(ResultCode.INVALID_TITLE);

            TicketData data = print == null
                    ? new TicketData(owner.get(), board.ownerName(), frequency.normalized(), title.normalized())
                    : new TicketData(owner.get(), board.ownerName(), frequency.normalized(), title.normalized(),
                            TicketData.TicketFrequency.fromStack(frequencies.first()),
                            TicketData.TicketFrequency.fromStack(frequencies.second()), print);
            // A new one-count stack of the same item, so the input ticket is left unchanged and
            // its other components are not carried over.
            ItemStack signed = new ItemStack(ticket.getItem(), 1);
            signed.set(AFNDataComponents.TICKET_DATA, data.toTag());
            return IssueResult.success(signed, VerifiedTicket.from(data));
        } catch (RuntimeException ignored) {
            return IssueResult.failure(ResultCode.INVALID_TICKET);
        }
    }

    /**
     * The overwrite overloads share issue's rules, and only the five-argument form can pass
     * frequencies and print settings.
     */
    public static IssueResult overwrite(ServerLevel level, ItemStack ticket, ItemStack authBoard) {
        return overwrite(level == null ? null : level.getServer(), ticket, authBoard);
    }

    public static IssueResult overwrite(ServerLevel level, ItemStack ticket, ItemStack authBoard,
                                        ChannelFrequencyPair frequencies, InvoiceSettings print) {
        return issue(level == null ? null : level.getServer(), ticket, authBoard, frequencies, print);
    }

    public static IssueResult overwrite(MinecraftServer server, ItemStack ticket, ItemStack authBoard) {
        return issue(server, ticket, authBoard);
    }

    public static VerificationResult verify(ServerLevel level, ItemStack ticket) {
        return verify(level == null ? null : level.getServer(), ticket);
    }

    public static VerificationResult verify(MinecraftServer server, ItemStack ticket) {
        return verify(server, ticket, false);
    }

    /**
     * Unlike verify, this form also accepts a card holder, as canPresentToReader allows.
     */
    public static VerificationResult verifyCardOrTicket(ServerLevel level, ItemStack stack) {
        return verify(level == null ? null : level.getServer(), stack, true);
    }

    public static boolean canPresentToReader(ItemStack stack) {
        return stack.getItem() instanceof TicketItem
                || stack.getItem() instanceof TicketCardHolderItem;
    }

    public static boolean autoVerificationEnabled(ItemStack storage) {
        CustomData data = storage.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data counts as disabled.
        return data != null && data.getUnsafe().getBoolean(AUTO_VERIFY);
    }

    public static void setAutoVerification(ItemStack storage, boolean enable) {
        // Disabling removes the key rather than storing false.
        CustomData.update(DataComponents.CUSTOM_DATA, storage, tag -> {
            if (enable)
                tag.putBoolean(AUTO_VERIFY, true);
            else
                tag.remove(AUTO_VERIFY);
        });
    }

    /** Finds one matching verification paper in a wallet or card holder with auto verification enabled. */
    @Nullable
    public static StoredVerification findAutomaticVerification(
            ServerPlayer player, BiPredicate<ChannelFrequencyPair, Boolean> matches, boolean consume) {
        // Search order is main inventory, then offhand, then equipped belt wallets, and the first
        // match wins. An inventory wallet is therefore chosen before a belt wallet.
        Inventory inventory = player.getInventory();
        for (NonNullList<ItemStack> section : List.of(inventory.items, inventory.offhand))
            for (ItemStack stack : section) {
                // A null belt makes the consume callback edit this stack in place.
                StoredVerification found = automaticVerification(stack, null, matches, consume);
                if (found != null) return found;
            }
        for (CuriosWallet.BeltSlot belt : CuriosWallet.equipped(player)) {
            StoredVerification found = automaticVerification(belt.get(), belt, matches, consume);
            if (found != null) return found;
        }
        return null;
    }

    /** {@code consume} removes the selected paper when invoked. */
    public record StoredVerification(ItemStack ticket, BooleanSupplier consume) {}

    @Nullable
    private static StoredVerification automaticVerification(
            ItemStack stack, @Nullable CuriosWallet.BeltSlot belt,
            BiPredicate<ChannelFrequencyPair, Boolean> matches, boolean consume) {
        TicketWalletData data = automaticStorage(stack);
        if (data == null) return null;
        // Entries are scanned by index until validIndex fails. Entries that are not verify papers,
        // or whose claim fails verifyClaim or the caller's predicate, are skipped.
        for (int index = 0; data.validIndex(index); index++) {
            TicketWalletData.Entry entry = data.get(index);
            if (!isVerificationPaper(entry) || !matches(entry.claim(), matches)) continue;
            // Without consumption the paper is only reported, and its callback does nothing and
            // returns true.
            if (!consume) return new StoredVerification(entry.sample(), () -> true);
            ItemStack edited = stack.copy();
            // Removes one paper from the in-memory data, for example quantity 3 becomes 2, and the
            // result is saved into a copy of the stack. If the save fails, the next entry is
            // tried.
            data.setPaper(index, entry.claim(), false, entry.quantity().subtract(BigInteger.ONE),
                    null, null, false);
            if (data.save(edited))
                return new StoredVerification(entry.sample(), () -> {
                    if (belt != null)
                        return belt.replace(stack, edited);
                    stack.set(AFNDataComponents.TICKET_WALLET_DATA,
                            edited.get(AFNDataComponents.TICKET_WALLET_DATA));
                    stack.set(AFNDataComponents.TICKET_DATA, edited.get(AFNDataComponents.TICKET_DATA));
                    return true;
                });
        }
        return null;
    }

    private static boolean matches(
            TicketData claim, BiPredicate<ChannelFrequencyPair, Boolean> matches) {
        VerificationResult verified = verifyClaim(claim);
        // The predicate sees the frequency pair and legacy flag only after the claim has verified.
        return verified.valid() && matches.test(verified.frequencies(), verified.legacy());
    }

    @Nullable
    private static TicketWalletData automaticStorage(ItemStack stack) {
        // Only ticket wallets and card holders count, and only when their auto-verification flag
        // is set.
        if (!stack.is(AFNItems.TICKET_WALLET.get()) && !(stack.getItem() instanceof TicketCardHolderItem))
            return null;
        return autoVerificationEnabled(stack) ? TicketWalletData.read(stack) : null;
    }

    private static boolean isVerificationPaper(@Nullable TicketWalletData.Entry entry) {
        // A verify paper is a non-card entry whose claim exists and has type VERIFY.
        return entry != null && !entry.card() && entry.claim() != null
                && entry.claim().type() == TicketType.VERIFY;
    }

    private static VerificationResult verify(MinecraftServer server, ItemStack ticket, boolean allowCard) {
        if (server == null)
            return VerificationResult.failure(ResultCode.SERVER_UNAVAILABLE);
        // A plain ticket item is always accepted, but a card holder only when allowCard is true,
        // because && binds tighter than ||.
        if (ticket == null || ticket.isEmpty()
                || !(ticket.getItem() instanceof TicketItem
                || allowCard && canPresentToReader(ticket)))
            return VerificationResult.failure(ResultCode.NOT_A_TICKET);

        Optional<TicketData> parsed = TicketData.fromStack(ticket);
        // A present but unreadable ticket tag gives INVALID_TICKET. A missing tag gives
        // BLANK_TICKET.
        if (parsed.isEmpty())
            return VerificationResult.failure(ticket.has(AFNDataComponents.TICKET_DATA)
                    ? ResultCode.INVALID_TICKET : ResultCode.BLANK_TICKET);
        return verifyClaim(parsed.get());
    }

    private static VerificationResult verifyClaim(TicketData data) {
        // Only VERIFY claims are checked. Other ticket types, such as currency notes, report
        // NOT_A_TICKET.
        if (data.type() != TicketType.VERIFY)
            return VerificationResult.failure(ResultCode.NOT_A_TICKET);
        try {
            // Rebuilds a board from the claim's frequency, title and owner so that the board's own
            // item check and frequency derivation can be reused.
            BoardData temporaryData = new BoardData(
                    data.frequency(), false, List.of(), data.title(), Optional.of(data.owner()),
                    data.ownerName(), Map.of(), Map.of(), false);
            ItemStack temporaryBoard = temporaryData.applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
            if (!AFNItems.isAuthBoard(temporaryBoard))
                return VerificationResult.failure(ResultCode.INVALID_TICKET);

            // Legacy claims derive their pair from the rebuilt board. Newer claims use the
            // frequencies stored in the ticket.
            ChannelFrequencyPair pair = data.legacy()
                    ? ChannelFrequencyPair.single(temporaryBoard) : data.frequencies();
            AFNKey key = AFNKey.compile(Couple.create(
                    RedstoneLinkNetworkHandler.Frequency.of(pair.first()),
                    RedstoneLinkNetworkHandler.Frequency.of(pair.second())));
            // A key that compiles but is not active fails as INVALID_FREQUENCY and produces no
            // result data.
            if (!key.active())
                return VerificationResult.failure(ResultCode.INVALID_FREQUENCY);
            VerifiedTicket verified = VerifiedTicket.from(data);
            return VerificationResult.success(verified, temporaryBoard, key, pair, data.legacy());
        } catch (RuntimeException ignored) {
            return VerificationResult.failure(ResultCode.INVALID_TICKET);
        }
    }
}
