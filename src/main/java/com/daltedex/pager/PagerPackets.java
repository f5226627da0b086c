/*
 * Carries the pager screen's network traffic. The server opens a pager menu, then pushes the
 * pager's data to the client as one or more snapshot parts. The client sends back small action
 * packets, which the server checks and forwards to PagerService. An action is accepted only if it
 * names the player's open pager menu by container id, pager id and session token, and only within
 * a per-player rate budget. Structured action payloads arrive as JSON text and go through strict
 * parsers that return null on malformed input. A rejected action shows a message and triggers a
 * fresh sync.
 */
package com.daltedex.pager;

import com.daltedex.DalteDex;
import com.daltedex.network.ChannelTextCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PagerPackets {
    /**
     * Caps each decoded tag at PagerData.maximumNbtBytes(), so a tag over that quota makes
     * decoding throw. Shared by the menu-opening buffer and Snapshot packets.
     */
    static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC =
            ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(PagerData.maximumNbtBytes()));
    /**
     * No-op defaults drop packets that arrive before a client installs its handlers; the install
     * methods replace these consumers wholesale.
     */
    private static Consumer<Snapshot> clientSnapshot = ignored -> {
    };
    private static Consumer<PagerLecternVisualPayload> clientLecternVisual = ignored -> {
    };
    /**
     * Per-player rate-limit state. Weak keys let an entry vanish once its player object is no
     * longer referenced. It is read and written only from work the action handler enqueues on the
     * main thread.
     */
    private static final Map<ServerPlayer, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Sent in place of a null channel, because the action codec writes the channel with writeUUID
     * and needs a value.
     */
    private static final UUID NIL = new UUID(0, 0);

    private PagerPackets() {
    }

    public static void installClientSnapshot(Consumer<Snapshot> consumer) {
        clientSnapshot = consumer;
    }

    public static void installClientLecternVisual(Consumer<PagerLecternVisualPayload> consumer) {
        clientLecternVisual = consumer;
    }

    public static void open(ServerPlayer player, ItemStack stack) {
        // Spectators never open the menu, and nothing opens unless PagerService can resolve this
        // pager for the player.
        if (player.isSpectator()) return;
        PagerData identity = PagerData.ensure(stack);
        if (PagerService.resolve(player, identity.id()).isEmpty()) return;
        // Marking read before taking the snapshot means the data handed to the menu already
        // includes the pager's read state.
        PagerService.markRead(player, identity.id());
        PagerData data = PagerService.snapshot(player, identity.id());
        if (data == null) return;
        // Random nonzero session token, between 1 and Long.MAX_VALUE - 1. It is given to the
        // server menu and written into the client's opening data; action packets are checked
        // against the menu's token.
        long mutationToken = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        CompoundTag initialSnapshot = new CompoundTag();
        initialSnapshot.putUUID("id", identity.id());
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, menuPlayer) -> new PagerMenu(
                                id, inventory, identity.id(), mutationToken, data),
                        Component.translatable("item.create_afn.channel_pager")),
                extra -> {
                    // The client-side menu is built from this buffer, so the three writes (UUID,
                    // long, tag) must keep this order.
                    extra.writeUUID(identity.id());
                    extra.writeLong(mutationToken);
                    // The opening tag carries only the pager id; the full data arrives through the
                    // sync call below.
                    TAG_CODEC.encode(extra, initialSnapshot);
                });
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        // Does nothing unless the player's open container is a still-valid PagerMenu, so callers
        // can invoke it after any change without checking what is open.
        if (player.containerMenu instanceof PagerMenu menu && menu.stillValid(player)) {
            PagerData data = PagerService.snapshot(player, menu.pagerId());
            if (data == null) return;
            // The server menu is updated first. The same data is then serialized and split into
            // numbered parts under one transfer sequence, and each part is sent as its own
            // Snapshot packet.
            menu.updateData(data);
            // An IllegalArgumentException while building or splitting the tag stops the loop and
            // shows the rejected message on the action bar; parts already sent stay sent.
            try {
                for (PagerSnapshotTransfer.Part part :
                        PagerSnapshotTransfer.split(data.toTag(), menu.nextSnapshotSequence())) {
                    PacketDistributor.sendToPlayer(player, new Snapshot(
                            menu.containerId, menu.pagerId(), menu.sessionToken(), part));
                }
            } catch (IllegalArgumentException ignored) {
                player.displayClientMessage(
                        Component.translatable("gui.create_afn.pager.rejected"), true);
            }
            // Runs even after a rejected send, so the server menu's tracked changes still reach
            // the client.
            menu.broadcastChanges();
        }
    }

    public static void action(
            PagerMenu menu, String action, UUID channel, String text, boolean value) {
        action(menu, action, channel, text, value, false);
    }

    public static void action(
            PagerMenu menu,
            String action,
            UUID channel,
            String text,
            boolean value,
            boolean secondary) {
        // Null channel and text become NIL and an empty string, so the codec always has values to
        // write.
        PacketDistributor.sendToServer(new Action(
                menu.containerId,
                menu.pagerId(),
                menu.sessionToken(),
                action,
                channel == null ? NIL : channel,
                text == null ? "" : text,
                value,
                secondary));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Client handlers only forward each packet, on the main thread, to whichever consumer was
        // installed; no checks happen here.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (packet, context) ->
                context.enqueueWork(() -> clientSnapshot.accept(packet)));
        registrar.playToClient(PagerLecternVisualPayload.TYPE, PagerLecternVisualPayload.CODEC, (packet, context) ->
                context.enqueueWork(() -> clientLecternVisual.accept(packet)));
        registrar.playToServer(Action.TYPE, Action.CODEC, (packet, context) ->
                context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    // Non-server players and spectators are ignored without any reply.
                    if (!(contextPlayer instanceof ServerPlayer player)
                            || player.isSpectator()) return;
                    // Every check must pass: the open menu is a PagerMenu with the packet's
                    // container id, pager id and session token, and it is still valid. takeBudget
                    // comes last, so a packet that fails an earlier check never uses up the
                    // player's budget.
                    if (!(player.containerMenu instanceof PagerMenu menu)
                            || menu.containerId != packet.containerId
                            || !menu.pagerId().equals(packet.pagerId)
                            || menu.sessionToken() != packet.token
                            || !menu.stillValid(player)
                            || !takeBudget(player)) return;
                    UUID id = packet.pagerId;
                    UUID channel = packet.channel;
                    // Each action name maps to one PagerService call whose boolean result means
                    // accepted. For add, a non-null result counts as accepted, and an unknown name
                    // is rejected.
                    boolean accepted = switch (packet.action) {
                        case "select" -> PagerService.select(player, id, channel);
                        case "add" -> PagerService.add(player, id, packet.text) != null;
                        case "remove" -> PagerService.remove(player, id, channel);
                        case "rename" -> PagerService.rename(player, id, channel, packet.text);
                        case "long" -> PagerService.setLongSignal(player, id, channel, packet.flag);
                        case "preferences" -> PagerService.preferences(
                                player, id, channel, packet.flag, packet.second);
                        case "avatar" -> PagerService.configureAvatar(
                                player, id, channel, packet.text);
                        case "send" -> PagerService.send(
                                player, id, channel, packet.text, packet.flag, packet.second);
                        case "clear_messages" -> PagerService.clearMessages(player, id, channel);
                        // The ringtone and phrase actions carry JSON in the text field; a parse
                        // failure yields false without calling the service.
                        case "ringtone" -> {
                            RingtoneCommand command = parseRingtone(packet.text);
                            yield command != null
                                    && PagerService.configureRingtone(player, id, channel,
                                    command.enabled(), command.style(), command.intervalSeconds(),
                                    command.volume(), command.maxLoops(), command.disc());
                        }
                        case "phrase_put" -> {
                            PhraseCommand phrase = parsePhrase(packet.text);
                            yield phrase != null
                                    && PagerService.putPhrase(player, id, channel,
                                    phrase.index(), phrase.value(), phrase.mapping());
                        }
                        // An unparsable index reaches the service as -1 instead of
                        // short-circuiting to false.
                        case "phrase_remove" -> PagerService.removePhrase(
                                player, id, channel, parsePhraseIndex(packet.text));
                        default -> false;
                    };
                    // A rejection shows the message on the action bar and resyncs, which resends
                    // the server's data so the client screen matches it again. Accepted actions do
                    // not sync here.
                    if (!accepted) {
                        player.displayClientMessage(
                                Component.translatable("gui.create_afn.pager.rejected"), true);
                        sync(player);
                    }
                }));
    }

    /**
     * Length (512 chars) and nesting depth are checked before Gson parses anything. For example
     * {"enabled":true,"style":2,"interval_seconds":5,"volume":80} gives (true, 2, 5, 80, 0, "").
     */
    static RingtoneCommand parseRingtone(String encoded) {
        if (encoded == null || encoded.length() > 512
                || !shallowJson(encoded)) return null;
        try {
            JsonElement parsed = JsonParser.parseString(encoded);
            if (!parsed.isJsonObject()) return null;
            JsonObject object = parsed.getAsJsonObject();
            JsonElement enabledElement = object.get("enabled");
            // enabled is required and must be a JSON boolean; a string "true" is refused.
            if (enabledElement == null || !enabledElement.isJsonPrimitive()
                    || !enabledElement.getAsJsonPrimitive().isBoolean()) return null;
            // Each exactInt call throws on a missing, non-numeric, fractional or out-of-range
            // value, which ends the parse in the catch below.
            int style = exactInt(object.get("style"), 0, 3);
            int interval = exactInt(object.get("interval_seconds"), 1, 60);
            int volume = exactInt(object.get("volume"), 0, 100);
            // max_loops may be absent and then defaults to 0. If the key is present, even as JSON
            // null, it must be an integer from 0 to 99.
            int maxLoops = object.has("max_loops")
                    ? exactInt(object.get("max_loops"), 0, 99)
                    : 0;
            String disc = "";
            if (object.has("disc")) {
                JsonElement discElement = object.get("disc");
                if (!discElement.isJsonPrimitive()
                        || !discElement.getAsJsonPrimitive().isString()) return null;
                disc = discElement.getAsString();
                // A non-empty disc id is accepted only if PagerRingtones.normalizeDiscId leaves it
                // unchanged; the parser rejects such input instead of rewriting it.
                if (!disc.isEmpty() && !PagerRingtones.normalizeDiscId(disc).equals(disc))
                    return null;
            }
            return new RingtoneCommand(
                    enabledElement.getAsBoolean(), style, interval, volume, maxLoops, disc);
        } catch (RuntimeException ignored) {
            // Gson syntax errors, intValueExact's ArithmeticException and exactInt's
            // IllegalArgumentException are all RuntimeExceptions, so any malformed input ends here
            // as null.
            return null;
        }
    }

    static PhraseCommand parsePhrase(String encoded) {
        // Same pattern as parseRingtone, with a 4096-char limit; index must be 0 to 31 and value
        // must be a JSON string.
        if (encoded == null || encoded.length() > 4096
                || !shallowJson(encoded)) return null;
        try {
            JsonElement parsed = JsonParser.parseString(encoded);
            if (!parsed.isJsonObject()) return null;
            JsonObject object = parsed.getAsJsonObject();
            int index = exactInt(object.get("index"), 0, 31);
            JsonElement valueElement = object.get("value");
            if (valueElement == null || !valueElement.isJsonPrimitive()
                    || !valueElement.getAsJsonPrimitive().isString()) return null;
            String value = valueElement.getAsString();
            // value may be at most 256 code points and must not be blank once cleaned. The cleaned
            // copy is used only for this check, and the raw value is returned.
            if (value.codePointCount(0, value.length()) > 256
                    || PagerMessage.clean(value, 256, true).isBlank())
                return null;
            String mapping = "";
            // An absent mapping becomes normalizeMapping(""); a present one must be a string that
            // passes validMapping before it is normalized.
            if (object.has("mapping")) {
                JsonElement mappingElement = object.get("mapping");
                if (!mappingElement.isJsonPrimitive()
                        || !mappingElement.getAsJsonPrimitive().isString()) return null;
                mapping = mappingElement.getAsString();
                if (!PagerData.validMapping(mapping)) return null;
            }
            return new PhraseCommand(index, value,
                    PagerData.normalizeMapping(mapping));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static int parsePhraseIndex(String encoded) {
        // Accepts one or two characters parsed as a decimal int from 0 to 31, so "7" and "07" both
        // give 7. Empty, longer, non-numeric or out-of-range input gives -1.
        if (encoded == null || encoded.isEmpty() || encoded.length() > 2) return -1;
        try {
            int index = Integer.parseInt(encoded);
            return index >= 0 && index < 32 ? index : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static int exactInt(JsonElement element, int min, int max) {
        // Requires a JSON number with no fractional part that fits an int: 2 and 2.0 both give 2,
        // while 2.5 or 1e10 make intValueExact throw. Callers rely on every throw here being
        // caught as a RuntimeException.
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Expected integer");
        int value = element.getAsBigDecimal().intValueExact();
        if (value < min || value > max) throw new IllegalArgumentException("Integer outside allowed range");
        return value;
    }

    // Rejects JSON nested deeper than two levels before it reaches the parser.
    private static boolean shallowJson(String json) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char character = json.charAt(i);
            // Inside a string literal only escapes and the closing quote matter, so brackets
            // within strings are not counted; a backslash skips the next character.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    inString = false;
                }
            } else if (character == '"') {
                inString = true;
            } else if (character == '{' || character == '[') {
                // Both bracket kinds share one counter. {"a":[1]} peaks at 2 and passes, while
                // {"a":[{}]} reaches 3 and fails.
                if (++depth > 2) return false;
            } else if (character == '}' || character == ']') {
                // A closing bracket with nothing open fails at once.
                if (--depth < 0) return false;
            }
        }
        // An unterminated string or an unclosed bracket also fails.
        return !inString && depth == 0;
    }

    // Allows at most 20 actions per player within a 20-tick window.
    private static boolean takeBudget(ServerPlayer player) {
        // The window starts at the first action. With a start at tick 100, up to 20 actions pass
        // through tick 119 and the 21st is refused; any action at tick 120 or later opens a new
        // window with a count of 1.
        long now = player.serverLevel().getGameTime();
        Budget budget = BUDGETS.get(player);
        // A game time earlier than the window start also resets the window.
        if (budget == null || now < budget.start || now - budget.start >= 20) {
            BUDGETS.put(player, new Budget(now, 1));
            return true;
        }
        if (budget.count >= 20) return false;
        // Budget is an immutable record, so the count is advanced by storing a replacement.
        BUDGETS.put(player, new Budget(budget.start, budget.count + 1));
        return true;
    }

    record RingtoneCommand(boolean enabled, int style, int intervalSeconds,
                           int volume, int maxLoops, String disc) {
    }

    record PhraseCommand(int index, String value, String mapping) {
    }

    private record Budget(long start, int count) {
    }

    /**
     * One part of a split snapshot, tagged with the container id, pager id and session token of
     * the server menu it came from.
     */
    public record Snapshot(
            int containerId,
            UUID pagerId,
            long token,
            PagerSnapshotTransfer.Part part
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("pager_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Snapshot decode(RegistryFriendlyByteBuf buffer) {
                        // Fields are read in exactly the order encode writes them; the part's tag
                        // comes last and is decoded under TAG_CODEC's size quota.
                        int container = buffer.readVarInt();
                        UUID id = buffer.readUUID();
                        long token = buffer.readLong();
                        long transfer = buffer.readVarLong();
                        int index = buffer.readVarInt();
                        int count = buffer.readVarInt();
                        return new Snapshot(container, id, token, new PagerSnapshotTransfer.Part(
                                transfer, index, count, TAG_CODEC.decode(buffer)));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Snapshot packet) {
                        buffer.writeVarInt(packet.containerId);
                        buffer.writeUUID(packet.pagerId);
                        buffer.writeLong(packet.token);
                        buffer.writeVarLong(packet.part.transfer());
                        buffer.writeVarInt(packet.part.index());
                        buffer.writeVarInt(packet.part.count());
                        TAG_CODEC.encode(buffer, packet.part.data());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request for one pager operation. The meaning of flag and second depends on the action
     * name.
     */
    public record Action(
            int containerId,
            UUID pagerId,
            long token,
            String action,
            UUID channel,
            String text,
            boolean flag,
            boolean second
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("pager_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Action decode(RegistryFriendlyByteBuf buffer) {
                        // The action name uses a 24-character limit on both read and write, so a
                        // longer name fails to encode or decode.
                        return new Action(
                                buffer.readVarInt(),
                                buffer.readUUID(),
                                buffer.readLong(),
                                buffer.readUtf(24),
                                buffer.readUUID(),
                                ChannelTextCodec.read(buffer),
                                buffer.readBoolean(),
                                buffer.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Action packet) {
                        // Write order must mirror decode field by field.
                        buffer.writeVarInt(packet.containerId);
                        buffer.writeUUID(packet.pagerId);
                        buffer.writeLong(packet.token);
                        buffer.writeUtf(packet.action, 24);
                        buffer.writeUUID(packet.channel);
                        ChannelTextCodec.write(buffer, packet.text);
                        buffer.writeBoolean(packet.flag);
                        buffer.writeBoolean(packet.second);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
