/*
 * Captures AFN configuration from placed blocks into blueprint rows and signs a prepared document
 * by storing a proof in world saved data. The proof holds a manifest digest plus one hash per row,
 * keyed by the row's "key". Each row later becomes a work tag that schedule appends to a
 * persistent queue, and tick drains that queue through install at the target position. State is
 * shared through BlueprintAuthorizationData (proofs, the pending queue, referencedProofs) and the
 * in-memory ACTIVE index, which is rebuilt from the saved queue at server start and dropped once
 * the queue empties. Hashes come from a canonical SHA-256 walk of NBT with sorted compound keys,
 * so equal content hashes equally whatever order its keys were inserted in.
 */
package com.daltedex.blueprint;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.blueprint.compat.create.CreatePrinterClaims;
import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.compat.simulated.SimulatedNavigationCompat;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.hidden.HiddenTerminalService;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AFNSchematicSecurity;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Captures portable AFN configuration and installs it through queued,
 * server-side installation work.  Signed and unsigned schematics share
 * the same placement machinery.
 */
public final class BlueprintRuntime {
    /**
     * Persistent-data key on the target block entity holding the token of the work queued for it.
     * schedule overwrites it, and install treats work whose token no longer matches as finished,
     * so a later schedule at the same position supersedes earlier work.
     */
    private static final String PENDING = "AFNBlueprintPending";
    /**
     * Token of the last successful install at this block entity; schedule and install both skip a
     * token equal to it, so a repeated packet for the same row and position does not install
     * twice.
     */
    private static final String INSTALLED = "AFNBlueprintInstalled";
    /**
     * Work-tag keys for the printer actor; schedule removes any incoming values before writing its
     * own, so only a claim consumed there can fill them.
     */
    private static final String PRINTER = "verifiedPrinter";
    private static final String PRINTER_NAME = "verifiedPrinterName";
    private static final String PRINTER_GENERATION = "verifiedPrinterGeneration";
    /**
     * Per-server index of queued work, used for duplicate detection, cancellation and retry
     * timing. tick returns early when a server has no entry, so queued work only advances while an
     * entry exists. Weak keys let a discarded server object be collected.
     */
    private static final Map<MinecraftServer, BlueprintPendingInstallations> ACTIVE = new WeakHashMap<>();

    private BlueprintRuntime() {
    }

    /**
     * Registers the tick handler and the lifecycle hooks. On start the index is rebuilt from the
     * persisted queue so work saved before shutdown resumes; an empty queue creates no entry,
     * matching tick's removal of the entry once the queue is drained.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BlueprintRuntime::tick);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            BlueprintAuthorizationData data =
                    BlueprintAuthorizationData.get(event.getServer().overworld());
            if (!data.pending.isEmpty()) {
                BlueprintPendingInstallations index = new BlueprintPendingInstallations();
                data.pending.forEach(index::add);
                ACTIVE.put(event.getServer(), index);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
                ACTIVE.remove(event.getServer()));
    }

    /** Unsigned capture without an acting player. */
    public static CompoundTag capture(ServerLevel level, BlockPos pos) {
        // Passes a null actor, so mayRead and hidden-face capture run without a reader identity.
        return capture(null, level, pos);
    }

    /** Whether the player may read the AFN configuration at the given position. */
    public static boolean canReadSource(ServerPlayer actor, ServerLevel level,
                                        BlockPos pos) {
        // Without an actor, off the server thread or with the chunk not loaded, the answer is
        // false.
        if (actor == null || !level.getServer().isSameThread()
                || !level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        // Full-metadata NBT is the same form that capture and the BlueprintConfiguration checks
        // inspect.
        CompoundTag raw = be.saveWithFullMetadata(level.registryAccess());
        // True only when the block type is supported, the NBT carries AFN data or frequency
        // patches, and the actor may read it.
        return BlueprintConfiguration.supported(state, raw)
                && (BlueprintConfiguration.containsAfn(raw)
                || BlueprintFrequencyPatches.contains(raw))
                && BlueprintConfiguration.mayRead(raw, actor.getUUID(),
                level.registryAccess());
    }

    /** Captures only fields that the current source player may read. */
    public static CompoundTag capture(ServerPlayer actor, ServerLevel level,
                                      BlockPos pos) {
        // An empty tag is the "nothing captured" result for every rejection path in this method.
        if (!level.getServer().isSameThread() || !level.hasChunkAt(pos)) return new CompoundTag();
        BlockState state = level.getBlockState(pos);
        // Hidden faces are only gathered when the config enables copying. A position with hidden
        // faces but no block entity can still be captured, which is why raw falls back to an empty
        // tag.
        boolean hasHidden = BlueprintConfig.copyHidden()
                && HiddenTerminalService.hasFaces(level, pos);
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag raw = be == null ? new CompoundTag()
                : be.saveWithFullMetadata(level.registryAccess());
        boolean supported = BlueprintConfiguration.supported(state, raw);
        // Neither a supported configuration nor hidden faces means there is nothing to capture.
        if (!supported && !hasHidden) return new CompoundTag();
        // The reader's UUID, or null, is handed on so hidden-face capture can filter by reader.
        net.minecraft.nbt.ListTag hidden = hasHidden
                ? HiddenTerminalService.captureBlueprint(level, pos,
                actor == null ? null : actor.getUUID())
                : new net.minecraft.nbt.ListTag();
        // Same three-part test as canReadSource, except that a null actor is allowed here.
        boolean config = supported
                && (BlueprintConfiguration.containsAfn(raw)
                || BlueprintFrequencyPatches.contains(raw))
                && BlueprintConfiguration.mayRead(raw,
                actor == null ? null : actor.getUUID(), level.registryAccess());
        // For example, a supported block the actor may not read, with no hidden faces, yields an
        // empty tag.
        if (!config && hidden.isEmpty()) return new CompoundTag();
        CompoundTag result = new CompoundTag();
        // The block id is always recorded so that preparation and schedule can match it against
        // the target block.
        result.putString("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (config) {
            // The long-signal flag and channels are recorded only together with readable
            // configuration.
            result.put("config", BlueprintConfiguration.cleanForSignedCopy(state, raw));
            result.putBoolean("longSignal", BlueprintConfiguration.wantsLongSignal(raw));
            result.put("longChannels", BlueprintConfiguration.requestedBridgeChannels(raw));
        }
        // "hidden" is always present, possibly as an empty list.
        result.put("hidden", hidden);
        return result;
    }

    /** Prepares and issues an authorization for a complete root in one step. */
    public static CompoundTag authorize(ServerPlayer player, CompoundTag original,
                                        Map<UUID, AccessLevel> acl, boolean locked) {
        // Rejects off-thread calls before any preparation or storage work starts.
        if (!player.getServer().isSameThread()) {
            throw new IllegalStateException(BlueprintText.message("error.blueprint_authorization_requires_the_server_thread"));
        }
        // Binds preparation to this player as editor, so issuePrepared's editor check accepts only
        // the same player.
        return issuePrepared(player, prepareAuthorization(original, player.getUUID()),
                acl, locked);
    }

    /**
     * Pure signer preparation.  This performs all untrusted-document parsing
     * and sanitization without privilege, storage quota, proof allocation or
     * persisted draft mutation; only {@link #issuePrepared} elevates.
     */
    public static PreparedAuthorization prepareAuthorization(CompoundTag original) {
        // With no editor, rows carry no editor bindings and issuePrepared accepts any player.
        return prepareAuthorization(original, null);
    }

    /**
     * Editor-bound preparation keeps the editor's own bindings on each
     * device row of the prepared document.
     */
    public static PreparedAuthorization prepareAuthorization(CompoundTag original,
                                                            UUID editor) {
        // Bindings are looked up per row key inside the loop below.
        Map<String, net.minecraft.nbt.ListTag> editorBindings = editor == null
                ? Map.of() : new BlueprintDocument(original).editorBindings(editor);
        // Rows are read from a copy of the original extension. The output starts from cleanRoot,
        // and its "devices" list is replaced wholesale below, so only rows that pass validation
        // reach the result.
        CompoundTag sourceExtension = BlueprintDocument.extension(original).copy();
        // 10 is the compound tag type; entries of any other type give an empty list, which is
        // rejected next.
        net.minecraft.nbt.ListTag entries = sourceExtension.getList("devices", 10);
        // An empty device list, or one over maxDevices, throws before any row is processed.
        if (entries.isEmpty() || entries.size() > BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException(BlueprintText.message("error.no_configurable_afn_devices_or_device_limit"));
        }

        CompoundTag result = BlueprintConfiguration.cleanRoot(original);
        CompoundTag ext = BlueprintDocument.extension(result);
        net.minecraft.nbt.ListTag safeEntries = new net.minecraft.nbt.ListTag();
        Map<String, String> hashes = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag row = entries.getCompound(i).copy();
            int[] pos = row.getIntArray("pos");
            String key = row.getString("key");
            // Duplicate keys are rejected because hashes are keyed by row key; a second row with
            // the same key would otherwise replace the first row's hash.
            if (pos.length != 3 || key.isEmpty() || hashes.containsKey(key)) {
                throw new IllegalArgumentException(BlueprintText.message("error.invalid_blueprint_device_reference"));
            }
            ResourceLocation block = ResourceLocation.tryParse(row.getString("block"));
            if (block == null || !BuiltInRegistries.BLOCK.containsKey(block)) {
                throw new IllegalArgumentException(BlueprintText.message("error.blueprint_contains_an_unavailable_block"));
            }
            // An empty config is allowed (a row holding only hidden faces). A non-empty one must
            // be supported by the default state of the named block.
            CompoundTag raw = row.getCompound("config");
            net.minecraft.world.level.block.state.BlockState state =
                    BuiltInRegistries.BLOCK.get(block).defaultBlockState();
            if (!raw.isEmpty() && !BlueprintConfiguration.supported(state, raw)) {
                throw new IllegalArgumentException(
                        BlueprintText.message("block_copy_unsupported", block));
            }
            // The long-signal request stays true if either the row flag or the configuration asks
            // for it.
            boolean requested = row.getBoolean("longSignal")
                    || BlueprintConfiguration.wantsLongSignal(raw);
            // Channels are derived from the config only when the row has none; a list already
            // present in the row is kept.
            if (!row.contains("longChannels")) {
                row.put("longChannels",
                        BlueprintConfiguration.requestedBridgeChannels(raw));
            }
            // The row's config is replaced by its cleaned copy, so the row hash covers sanitized
            // content only.
            row.put("config", BlueprintConfiguration.cleanForSignedCopy(state, raw));
            row.putBoolean("longSignal", requested);
            net.minecraft.nbt.ListTag hidden = row.getList("hidden", 10);
            // A row may carry at most six hidden faces; more throws.
            if (hidden.size() > 6) {
                throw new IllegalArgumentException(BlueprintText.message("error.invalid_hidden_face_count"));
            }
            // Faces are wrapped under "faces" so the credential cleaner can process them, then
            // unwrapped. With hidden copying disabled, the list is emptied.
            row.put("hidden", BlueprintConfig.copyHidden()
                    ? BlueprintConfiguration.cleanAuthCredentialsPreservingAcl(wrap(hidden))
                    .getList("faces", 10).copy()
                    : new net.minecraft.nbt.ListTag());
            // Bindings supplied in the input are dropped; only bindings derived from the editor
            // are put back.
            row.remove("editorBindings");
            net.minecraft.nbt.ListTag bindings = editorBindings.get(key);
            if (bindings != null && !bindings.isEmpty()) {
                row.put("editorBindings", bindings.copy());
            }
            safeEntries.add(row);
            // Hashed after every rewrite, so the stored hash matches the exact row that
            // verifiedPacket checks later.
            hashes.put(key, hash(row));
        }
        // Proof and digest are removed before hashing, so a stale signature cannot carry over. The
        // digest covers only the version and devices, as manifest selects.
        ext.putInt("version", 1);
        ext.put("devices", safeEntries);
        ext.remove("proof");
        ext.remove("digest");
        String digest = manifestHash(ext);
        // The per-row hashes are frozen as an immutable map for the proof.
        return new PreparedAuthorization(result, digest, Map.copyOf(hashes), editor);
    }

    /** Restores editor bindings from a verified signed root; no authorization is granted. */
    public static int restoreEditorBindings(ServerLevel level, CompoundTag signedRoot,
                                            BlueprintDocument draft) {
        // Any missing argument, or a call off the server thread, restores nothing and returns 0.
        if (level == null || signedRoot == null || draft == null
                || !level.getServer().isSameThread()) return 0;
        CompoundTag ext = BlueprintDocument.extension(signedRoot);
        // The extension must verify against its stored proof before any bindings are restored.
        if (!verifyExtension(level, ext)) return 0;
        BlueprintAuthorizationData.Proof proof = BlueprintAuthorizationData.get(level)
                .proofs.get(ext.getUUID("proof"));
        return restoreEditorBindings(proof, ext, draft, level.registryAccess());
    }

    /** Restore step after proof and digest verification. */
    static int restoreEditorBindings(BlueprintAuthorizationData.Proof proof,
                                     CompoundTag extension, BlueprintDocument draft,
                                     HolderLookup.Provider registries) {
        // Re-checks the proof against the extension, because callers may pass a proof fetched
        // separately. Bindings are restored under the proof's owner and owner name.
        return matchesProof(proof, extension) && draft != null
                ? draft.restoreEditorBindings(
                extension, proof.owner(), proof.ownerName(), registries) : 0;
    }

    /** Privileged issuance to a prevalidated document; never parses nested tags. */
    public static CompoundTag issuePrepared(ServerPlayer player,
                                            PreparedAuthorization prepared,
                                            Map<UUID, AccessLevel> acl,
                                            boolean locked) {
        // Issuance mutates saved data, so it is confined to the server thread.
        if (!player.getServer().isSameThread()) {
            throw new IllegalStateException(BlueprintText.message("error.blueprint_authorization_requires_the_server_thread"));
        }
        // A draft prepared for an editor can only be issued by that editor.
        if (prepared.editor != null && !prepared.editor.equals(player.getUUID())) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_editor_does_not_match_the_authorizing"));
        }
        // The ACL is capped at 64 entries.
        if (acl.size() > 64) {
            throw new IllegalArgumentException(BlueprintText.message("error.authorization_list_is_too_long"));
        }
        BlueprintAuthorizationData data = BlueprintAuthorizationData.get(player.serverLevel());
        // No new proof is issued once stored proofs reach maxProofs.
        if (data.proofs.size() >= BlueprintConfig.maxProofs()) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_authorization_storage_is_full"));
        }
        // All limit checks come before this, so a failed check leaves the draft unissued and
        // reusable. After the flag is set, a second issue throws.
        if (prepared.issued) {
            throw new IllegalStateException(BlueprintText.message("error.blueprint_draft_has_already_been_issued"));
        }
        prepared.issued = true;

        // A random proof id is recorded together with the owner's current generation at issue
        // time.
        UUID id = UUID.randomUUID();
        UUID generation = AFNRemoteWakeService.currentOwnerGeneration(
                player.getServer(), player.getUUID());
        data.proofs.put(id, new BlueprintAuthorizationData.Proof(
                player.getUUID(), player.getGameProfile().getName(), generation,
                prepared.digest, prepared.hashes, Map.copyOf(acl), locked));
        // Marks the saved data dirty so the new proof is persisted.
        data.setDirty();
        // The proof id and digest are stamped into prepared.root in place. manifest ignores both,
        // so adding them does not change the digest.
        CompoundTag ext = BlueprintDocument.extension(prepared.root);
        ext.putUUID("proof", id);
        ext.putString("digest", prepared.digest);
        return prepared.root;
    }

    /** Single-use result of side-effect-free blueprint preparation. */
    public static final class PreparedAuthorization {
        /**
         * Root, digest, hashes and editor are fixed at construction, and only prepareAuthorization
         * can construct one.
         */
        private final CompoundTag root;
        private final String digest;
        private final Map<String, String> hashes;
        private final UUID editor;
        /**
         * Set once by issuePrepared to enforce single use.
         */
        private boolean issued;

        private PreparedAuthorization(CompoundTag root, String digest,
                                      Map<String, String> hashes, UUID editor) {
            this.root = root;
            this.digest = digest;
            this.hashes = hashes;
            this.editor = editor;
        }
    }

    /**
     * Places the list under "faces" without copying it, so changes made through the wrapper affect
     * the original list.
     */
    private static CompoundTag wrap(net.minecraft.nbt.ListTag list) {
        CompoundTag c = new CompoundTag();
        c.put("faces", list);
        return c;
    }

    /**
     * Verifies the extension of a full document root.
     */
    public static boolean verifyDocument(ServerLevel level, CompoundTag root) {
        return verifyExtension(level, BlueprintDocument.extension(root));
    }

    public static boolean verifyExtension(ServerLevel level, CompoundTag ext) {
        // Structural rejects come before the proof lookup in saved data.
        if (ext == null || ext.getInt("version") != 1 || !ext.hasUUID("proof")) return false;
        BlueprintAuthorizationData.Proof proof =
                BlueprintAuthorizationData.get(level).proofs.get(ext.getUUID("proof"));
        return matchesProof(proof, ext);
    }

    private static boolean matchesProof(BlueprintAuthorizationData.Proof proof,
                                        CompoundTag ext) {
        // Requires the row count to equal the proof's entry count, to stay within maxDevices, and
        // the digest string to equal the proof's, then recomputes the manifest hash. Editing one
        // row's config therefore fails here even though the digest string still matches.
        if (ext == null || ext.getInt("version") != 1 || !ext.hasUUID("proof")) return false;
        net.minecraft.nbt.ListTag entries = ext.getList("devices", 10);
        if (proof == null || entries.size() != proof.entries().size()
                || entries.size() > BlueprintConfig.maxDevices()
                || !proof.digest().equals(ext.getString("digest"))) return false;
        return matchesHash(proof.digest(), manifest(ext));
    }

    /**
     * A verified extension is used as is; anything else goes through
     * BlueprintNativeHidden.extension.
     */
    public static CompoundTag placementExtension(ServerLevel level,
                                                 CompoundTag extension) {
        return verifyExtension(level, extension)
                ? extension : BlueprintNativeHidden.extension(extension);
    }

    /**
     * Signed extensions use the proof id. Unsigned ones get a name-based UUID from their content
     * hash, so the same extension always yields the same key.
     */
    public static UUID placementTaskKey(CompoundTag extension) {
        return extension.hasUUID("proof")
                ? extension.getUUID("proof")
                : UUID.nameUUIDFromBytes(hash(extension).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Proof and digest travel only for signed extensions. The entry is copied, so later edits to
     * the extension do not reach the packet.
     */
    public static CompoundTag placementPacket(CompoundTag extension,
                                              CompoundTag entry, UUID task) {
        CompoundTag packet = new CompoundTag();
        if (extension.hasUUID("proof")) {
            packet.putUUID("proof", extension.getUUID("proof"));
            packet.putString("digest", extension.getString("digest"));
        }
        packet.putUUID("task", task);
        packet.put("entry", entry.copy());
        return packet;
    }

    /**
     * Any packet carrying a proof or digest is excluded from the native path, so a signed packet
     * that fails verification cannot fall back to it.
     */
    private static CompoundTag nativeEntry(CompoundTag packet) {
        return packet == null || packet.contains("proof") || packet.contains("digest")
                ? null : BlueprintNativeHidden.entry(packet.getCompound("entry"));
    }

    /**
     * Verification needs an existing proof and a matching digest string, and the entry must hash
     * to the per-row hash stored under its key. An unknown key gives a null expected hash, which
     * matchesHash rejects.
     */
    private static BlueprintAuthorizationData.Proof verifiedPacket(
            ServerLevel level, CompoundTag packet) {
        if (!packet.hasUUID("proof")) return null;
        BlueprintAuthorizationData.Proof proof =
                BlueprintAuthorizationData.get(level).proofs.get(packet.getUUID("proof"));
        if (proof == null || !proof.digest().equals(packet.getString("digest"))) return null;
        CompoundTag row = packet.getCompound("entry");
        return matchesHash(proof.entries().get(row.getString("key")), row) ? proof : null;
    }

    /** Validates authorization, target identity and queue bounds, then queues the installation. */
    public static void schedule(ServerLevel level, BlockPos pos, CompoundTag packet) {
        // Off-thread calls, unloaded targets and null packets are ignored without logging.
        if (!level.getServer().isSameThread() || !level.hasChunkAt(pos) || packet == null) return;
        boolean authorized = verifiedPacket(level, packet) != null;
        // The entry comes from a verified signed packet or from the native path; otherwise nothing
        // is queued.
        CompoundTag entry = authorized ? packet.getCompound("entry") : nativeEntry(packet);
        if (entry == null) return;
        // The block at the target must match the canonical id of the entry's block.
        if (!BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString()
                .equals(BlueprintConfiguration.canonicalBlockId(entry.getString("block")))) return;
        BlueprintAuthorizationData data = BlueprintAuthorizationData.get(level);
        // When the queue is full the row is logged and dropped, not retried.
        if (data.pending.size() >= BlueprintConfig.maxPendingInstallations()) {
            DalteDex.LOGGER.warn("AFN blueprint installation queue is full; configuration at {} was not installed", pos);
            return;
        }
        // The token identifies one install of one row at one position. For example, proof P, task
        // T, key "k" and position long L give "P:T:k:L"; an unsigned packet without a task gives
        // "native:placement:k:L".
        String token = (authorized ? packet.getUUID("proof").toString() : "native")
                + ":" + (packet.hasUUID("task") ? packet.getUUID("task") : "placement")
                + ":" + entry.getString("key")
                + ":" + pos.asLong();
        // The dimension is taken from rootLevel, the same form blockChanged uses when cancelling.
        String dimension = AFNPhysicalStructureAdapter.rootLevel(level)
                .dimension().location().toString();
        BlueprintPendingInstallations active = ACTIVE.get(level.getServer());
        // An identical token already queued at this position is not queued twice.
        if (active != null && active.contains(dimension, pos.asLong(), token)) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null && token.equals(be.getPersistentData().getString(INSTALLED))) return;
        // A printer claim is consumed only for verified signed packets; unsigned work never
        // carries a printer.
        Optional<CreatePrinterIdentity.Actor> printer = authorized
                ? CreatePrinterClaims.consume(level, pos, packet) : Optional.empty();
        // Incoming printer fields and any claim are stripped from the copy, so only the claim
        // consumed above can set them.
        CompoundTag work = packet.copy();
        work.remove(PRINTER);
        work.remove(PRINTER_NAME);
        work.remove(PRINTER_GENERATION);
        work.remove("printerClaim");
        printer.ifPresent(actor -> {
            work.putUUID(PRINTER, actor.uuid());
            work.putString(PRINTER_NAME, actor.name());
            work.putUUID(PRINTER_GENERATION, AFNRemoteWakeService
                    .currentOwnerGeneration(level.getServer(), actor.uuid()));
        });
        work.put("entry", entry.copy());
        work.putString("dimension", dimension);
        work.putLong("target", pos.asLong());
        work.putString("token", token);
        // Stamping PENDING lets install detect supersession. hasEntity lets install tell a block
        // entity that has since vanished from one that never existed.
        if (be != null) {
            be.getPersistentData().putString(PENDING, token);
            be.setChanged();
            work.putBoolean("hasEntity", true);
        }
        // Work goes into both the in-memory index and the persisted queue. Referencing the proof
        // stops discardUninstalledProof from deleting it while work is queued.
        ACTIVE.computeIfAbsent(level.getServer(), ignored -> new BlueprintPendingInstallations())
                .add(work);
        if (authorized) data.referencedProofs.add(work.getUUID("proof"));
        data.pending.addLast(work);
        data.setDirty();
    }

    /** Cancels queued work at a position whose block has changed. */
    public static void blockChanged(ServerLevel level, BlockPos pos) {
        // Cancellation only updates the index. The queued tag stays in the queue until tick finds
        // it no longer current and finishes it.
        BlueprintPendingInstallations index = ACTIVE.get(level.getServer());
        if (index != null && index.cancel(AFNPhysicalStructureAdapter.rootLevel(level)
                .dimension().location().toString(), pos.asLong())) {
            BlueprintAuthorizationData.get(level).setDirty();
        }
    }

    /** Removes the document's proof unless queued installation work references it. */
    public static void discardUninstalledProof(ServerLevel level, CompoundTag signed) {
        CompoundTag ext = BlueprintDocument.extension(signed);
        // A document without a proof, or a call off the server thread, changes nothing.
        if (!level.getServer().isSameThread() || !ext.hasUUID("proof")) return;
        BlueprintAuthorizationData data = BlueprintAuthorizationData.get(level);
        UUID id = ext.getUUID("proof");
        // A proof still referenced by queued work is kept.
        if (data.referencedProofs.contains(id)) return;
        if (data.proofs.remove(id) != null) data.setDirty();
    }

    /**
     * Processes at most installationsPerTick items from the head of the persisted queue each tick;
     * requeued work goes to the tail, so one waiting item does not block the others.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BlueprintPendingInstallations index = ACTIVE.get(server);
        if (index == null) return;
        BlueprintAuthorizationData data = BlueprintAuthorizationData.get(server.overworld());
        int count = Math.min(data.pending.size(), BlueprintConfig.installationsPerTick());
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            CompoundTag work = data.pending.removeFirst();
            // Cancelled or superseded work is finished without installing.
            if (!index.current(work)) {
                index.finish(work);
                changed = true;
                continue;
            }
            // Work still waiting out a delay is requeued without consuming a retry.
            if (!index.ready(work, server.getTickCount())) {
                data.pending.addLast(work);
                continue;
            }
            ResourceLocation dimension = ResourceLocation.tryParse(work.getString("dimension"));
            ServerLevel level = dimension == null ? null : server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, dimension));
            // Work whose dimension is unknown or no longer exists is dropped.
            if (level == null) {
                index.finish(work);
                changed = true;
                continue;
            }
            BlockPos pos = BlockPos.of(work.getLong("target"));
            // With the target chunk unloaded, the work waits 20 ticks and is requeued; no retry is
            // counted.
            if (!level.hasChunkAt(pos)) {
                index.waitUntil(work, server.getTickCount(), 20);
                data.pending.addLast(work);
                continue;
            }
            try {
                // A true result from install finishes the work. A false result is retried while
                // the count returned by retry stays within maxLoadedRetries, and is finished once
                // it exceeds it.
                if (install(level, pos, work)) {
                    index.finish(work);
                    changed = true;
                } else if (index.retry(work, server.getTickCount())
                        <= BlueprintConfig.maxLoadedRetries()) {
                    data.pending.addLast(work);
                } else {
                    index.finish(work);
                    changed = true;
                }
            } catch (RuntimeException exception) {
                // An exception, such as a nesting-depth failure, drops only this work, so one bad
                // row does not stall the queue.
                DalteDex.LOGGER.warn("Unable to install AFN blueprint configuration at {}", pos, exception);
                index.finish(work);
                changed = true;
            }
        }
        if (changed) data.setDirty();
        // Once the queue is empty the index entry is removed, and tick stays idle until the next
        // schedule.
        if (data.pending.isEmpty()) ACTIVE.remove(server);
    }

    /**
     * Returns true when the work is done, including when it is skipped as stale. Returns false
     * only when a bridge refuses the configuration, which tick retries.
     */
    private static boolean install(ServerLevel level, BlockPos pos, CompoundTag work) {
        // The proof is verified again at install time. If it no longer verifies, the work takes
        // the native path, where nativeEntry rejects any packet carrying a proof, so such work
        // finishes as a no-op.
        BlueprintAuthorizationData.Proof proof = verifiedPacket(level, work);
        CompoundTag entry = proof == null ? nativeEntry(work) : work.getCompound("entry");
        if (entry == null) return true;
        BlockState state = level.getBlockState(pos);
        // A changed block type, or a configuration the current state does not support, ends the
        // work without installing.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
                .equals(BlueprintConfiguration.canonicalBlockId(entry.getString("block")))) return true;
        if (!entry.getCompound("config").isEmpty()
                && !BlueprintConfiguration.supported(state, entry.getCompound("config"))) return true;
        BlockEntity be = level.getBlockEntity(pos);
        String token = work.getString("token");
        // Work queued against a block entity requires that entity to still hold this token as
        // PENDING; an already installed token is skipped.
        if (work.getBoolean("hasEntity") && (be == null
                || !token.equals(be.getPersistentData().getString(PENDING)))) return true;
        if (be != null && token.equals(be.getPersistentData().getString(INSTALLED))) return true;

        // A printer is honoured only on verified work, and an Admission additionally needs the
        // generation recorded at scheduling.
        UUID printer = proof == null || !work.hasUUID(PRINTER) ? null
                : work.getUUID(PRINTER);
        String printerName = printer == null ? "" : work.getString(PRINTER_NAME);
        Admission admission = printer == null || !work.hasUUID(PRINTER_GENERATION)
                ? null
                : new Admission(level, pos, printer, work.getUUID(PRINTER_GENERATION));
        // Missing or unknown rotation and mirror names fall back to NONE.
        Rotation rotation = enumValue(Rotation.class, work.getString("rotation"), Rotation.NONE);
        Mirror mirror = enumValue(Mirror.class, work.getString("mirror"), Mirror.NONE);
        if (be != null) {
            // The block entity's current NBT has its authentication stripped and its boards
            // neutralized before the configuration is merged in.
            CompoundTag loaded = be.saveWithFullMetadata(level.registryAccess());
            loaded = AFNSchematicSecurity.stripAuthentication(loaded);
            prepareInstalledAuthentication(loaded, level.registryAccess(), null, "");
            if (!entry.getCompound("config").isEmpty()) {
                // Without a printer, authentication is fully stripped from the config. With a
                // printer, credentials are cleaned but the ACL is kept, and boards are then
                // rebound to the printer.
                CompoundTag config = printer == null
                        ? AFNSchematicSecurity.stripAuthentication(entry.getCompound("config")).copy()
                        : BlueprintConfiguration.cleanAuthCredentialsPreservingAcl(
                        entry.getCompound("config"));
                // Mailbox content without a recorded origin is marked LEGACY_UNKNOWN.
                if (be instanceof MailboxBlockEntity && config.contains("MailboxContent")
                        && !config.contains("MailboxContentOrigin")) {
                    config.putString("MailboxContentOrigin", "LEGACY_UNKNOWN");
                }
                prepareInstalledAuthentication(config, level.registryAccess(), printer,
                        printerName);
                if (be instanceof BridgeBlockEntity bridge) {
                    // Bridges install through their own method with the frequency patches removed.
                    // Patches are then applied by a save and load round trip of the bridge's NBT,
                    // and a refused install returns false so the work is retried.
                    CompoundTag legacy = config.copy();
                    legacy.remove("AFNFrequencyPatches");
                    if (!bridge.installBlueprintConfiguration(legacy, rotation, mirror)) return false;
                    if (BlueprintFrequencyPatches.isPatchConfig(config)) {
                        CompoundTag bridgeData = bridge.saveWithFullMetadata(level.registryAccess());
                        BlueprintFrequencyPatches.applyInto(bridgeData, config);
                        bridge.loadWithComponents(bridgeData, level.registryAccess());
                        bridge.setChanged();
                        level.sendBlockUpdated(pos, state, level.getBlockState(pos), 3);
                    }
                } else {
                    // Other block entities get every config key except the patches merged over
                    // their current NBT, and only for supported states. Patches are applied
                    // separately through applyInto.
                    if (BlueprintConfiguration.supported(state)) {
                        for (String key : config.getAllKeys()) {
                            if (!key.equals("AFNFrequencyPatches")) {
                                loaded.put(key, config.get(key).copy());
                            }
                        }
                    }
                    if (BlueprintFrequencyPatches.isPatchConfig(config)) {
                        BlueprintFrequencyPatches.applyInto(loaded, config);
                    }
                }
            }
            if (!(be instanceof BridgeBlockEntity)) {
                // Coordinates are rewritten to the target so any position carried by the config
                // cannot relocate the loaded data.
                loaded.putInt("x", pos.getX());
                loaded.putInt("y", pos.getY());
                loaded.putInt("z", pos.getZ());
                be.loadWithComponents(loaded, level.registryAccess());
                // The transform runs only when the work names a rotation or mirror; it turns about
                // the Y axis around the origin.
                if (BlueprintConfiguration.supported(state)
                        && (work.contains("rotation") || work.contains("mirror"))) {
                    new StructureTransform(BlockPos.ZERO, Direction.Axis.Y,
                            rotation, mirror).apply(be);
                }
                be.setChanged();
                level.sendBlockUpdated(pos, state, level.getBlockState(pos), 3);
            }
        }
        // Hidden faces are rebound in the same way as the config and installed with the admission
        // and token.
        net.minecraft.nbt.ListTag hidden = entry.getList("hidden", 10).copy();
        prepareInstalledAuthentication(hidden, level.registryAccess(), printer, printerName);
        HiddenTerminalService.installBlueprint(level, pos, hidden, rotation, mirror,
                admission, token);
        // Long signal is enabled only when the entry asks for it, a verified printer admission
        // exists, and the owner's generation is still current. The navigation table is matched by
        // registry id, not by entity class.
        if (entry.getBoolean("longSignal") && admission != null && admission.valid()) {
            if (be instanceof BridgeBlockEntity bridge) {
                bridge.enableBlueprintLongSignal(admission,
                        entry.getList("longChannels", 10));
            } else if (be instanceof MailboxBlockEntity mailbox) {
                mailbox.enableBlueprintLongSignal(admission);
            } else if (be instanceof LogisticsMailboxBlockEntity logistics) {
                logistics.enableBlueprintLongSignal(admission);
            } else if (be instanceof StockMailboxBlockEntity stock) {
                stock.enableBlueprintLongSignal(admission);
            } else if (be instanceof TicketingDeviceBlockEntity ticketing) {
                ticketing.enableBlueprintLongSignal(admission);
            } else if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()
                    .equals("simulated:navigation_table")) {
                SimulatedNavigationCompat.enableBlueprintLongSignal(be, admission);
            }
        }
        if (be != null) {
            // Swapping PENDING for INSTALLED makes both schedule and install skip this token from
            // now on.
            be.getPersistentData().remove(PENDING);
            be.getPersistentData().putString(INSTALLED, token);
            be.setChanged();
        }
        return true;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name, which is mapped to the
     * fallback.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Converts signed configuration into an installed copy.  Authentication
     * boards are rebound to the verified printer when there is one; otherwise
     * they lose their owner and access data.
     */
    static void prepareInstalledAuthentication(Tag tag, HolderLookup.Provider registries,
                                               UUID printer, String printerName) {
        // Starts the recursive walk at depth 0, modifying the tag in place.
        prepareInstalledAuthentication(tag, registries, printer, printerName, 0);
    }

    private static void prepareInstalledAuthentication(Tag tag,
                                                       HolderLookup.Provider registries,
                                                       UUID printer,
                                                       String printerName,
                                                       int depth) {
        // More than 64 levels throws. tick catches the exception and drops the work.
        if (depth > 64) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        }
        if (tag instanceof CompoundTag c) {
            // In portable terminal data, identity and ownership fields are removed, and each
            // authenticated slot gets a board rebuilt by installedBoard. A slot that cannot be
            // parsed throws.
            String terminalKey = "create_afn:portable_terminal_data";
            if (c.contains(terminalKey, Tag.TAG_COMPOUND)) {
                for (CompoundTag terminal : BlueprintPortableTerminals
                        .configurations(c.getCompound(terminalKey))) {
                    for (String key : List.of("id", "channel_id", "owner", "acl", "infinite",
                            "remote_owner_generation", "revision")) {
                        terminal.remove(key);
                    }
                    for (String key : List.of("first", "second")) {
                        PortableMapTerminalData.Slot slot =
                                PortableMapTerminalData.Slot.fromTag(terminal.getCompound(key)).orElseThrow(
                                        () -> new IllegalArgumentException("蓝图便携终端频段无效"));
                        if (slot.authenticated()) {
                            terminal.put(key, new PortableMapTerminalData.Slot(true, true,
                                    installedBoard(slot.board(), printer, printerName)).toTag());
                        }
                    }
                }
            }
            // An auth board item must parse as one; its board is rewritten and its contents
            // replaced in place, so the parent keeps the same tag object. No descent follows.
            if (c.getString("id").equals("create_afn:auth_frequency_board")) {
                ItemStack stack = ItemStack.parseOptional(registries, c);
                if (!AFNItems.isAuthBoard(stack)) {
                    throw new IllegalArgumentException(BlueprintText.message("error.invalid_blueprint_authorization_board"));
                }
                BoardData old = BoardData.from(stack);
                CompoundTag encoded = (CompoundTag) installedBoard(old, printer, printerName)
                        .applyTo(stack).saveOptional(registries);
                // The container slot is stored beside the item payload; keep it.
                Tag upperSlot = c.get("Slot");
                Tag lowerSlot = c.get("slot");
                if (upperSlot != null) encoded.put("Slot", upperSlot.copy());
                if (lowerSlot != null) encoded.put("slot", lowerSlot.copy());
                // Keys are copied to a list before removal so the key set is not modified while it
                // is iterated.
                for (String key : List.copyOf(c.getAllKeys())) c.remove(key);
                for (String key : encoded.getAllKeys()) c.put(key, encoded.get(key).copy());
                return;
            }
            // Every other compound child and list element is visited recursively.
            for (String key : List.copyOf(c.getAllKeys())) {
                prepareInstalledAuthentication(c.get(key), registries, printer,
                        printerName, depth + 1);
            }
        } else if (tag instanceof ListTag l) {
            for (Tag child : l) {
                prepareInstalledAuthentication(child, registries, printer,
                        printerName, depth + 1);
            }
        }
    }

    /**
     * With a printer, the board is rebound to it and its installation lock cleared. Without one, a
     * new board keeps frequency, aliases, match mode and title, but has an empty owner, empty name
     * and empty maps.
     */
    static BoardData installedBoard(BoardData source, UUID printer, String printerName) {
        if (printer != null) {
            return source.rebind(printer, printerName).withInstallationLocked(false);
        }
        return new BoardData(source.frequency(), source.crossLayer(), source.aliases(),
                source.matchMode(), source.customTitle(), Optional.empty(), "",
                Map.of(), Map.of(), false, source.legacyAliasOverflow());
    }

    private static String manifestHash(CompoundTag ext) {
        return hash(manifest(ext));
    }

    /**
     * Only the version and device list are signed; the proof and digest fields are left out, so
     * stamping them after hashing keeps the digest valid.
     */
    private static CompoundTag manifest(CompoundTag ext) {
        CompoundTag signed = new CompoundTag();
        signed.putInt("version", ext.getInt("version"));
        signed.put("devices", ext.getList("devices", 10));
        return signed;
    }

    /**
     * A null expected hash, or a tag too deeply nested to hash, gives false instead of throwing.
     */
    static boolean matchesHash(String expected, Tag tag) {
        if (expected == null) return false;
        try {
            return expected.equals(hash(tag));
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Returns SHA-256 as 64 lowercase hex characters.
     */
    static String hash(Tag tag) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest(digest, tag, 0);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Each tag feeds its type id. Compounds feed keys in sorted order, each followed by its value,
     * then a zero byte. Lists feed their size text, then their children. Other tags feed their
     * toString text. Every string is length-prefixed, so {b:1b,a:"x"} and {a:"x",b:1b} hash the
     * same, while "ab"+"c" and "a"+"bc" differ.
     */
    private static void digest(MessageDigest digest, Tag tag, int depth) {
        if (depth > 64) {
            throw new IllegalArgumentException(BlueprintText.message("error.blueprint_configuration_is_nested_too_deeply"));
        }
        digest.update(tag.getId());
        if (tag instanceof CompoundTag c) {
            for (String key : new TreeSet<>(c.getAllKeys())) {
                bytes(digest, key);
                digest(digest, c.get(key), depth + 1);
            }
            digest.update((byte) 0);
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            bytes(digest, Integer.toString(l.size()));
            for (Tag child : l) digest(digest, child, depth + 1);
        } else {
            bytes(digest, tag.toString());
        }
    }

    private static void bytes(MessageDigest digest, String string) {
        byte[] data = string.getBytes(StandardCharsets.UTF_8);
        // A 4-byte big-endian length precedes the UTF-8 bytes.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array());
        digest.update(data);
    }

    /** Capability tying long-signal setup to one position, owner and owner generation. */
    public static final class Admission {
        /**
         * The level is stored as its root level and the position as an immutable copy, so later
         * changes to a mutable position cannot move the admission.
         */
        private final ServerLevel level;
        private final BlockPos pos;
        private final UUID owner;
        private final UUID generation;

        private Admission(ServerLevel level, BlockPos pos, UUID owner, UUID generation) {
            this.level = AFNPhysicalStructureAdapter.rootLevel(level);
            this.pos = pos.immutable();
            this.owner = owner;
            this.generation = generation;
        }

        public UUID owner() { return owner; }
        public UUID generation() { return generation; }

        /**
         * Valid only while the owner's generation still equals the one recorded when the work was
         * scheduled.
         */
        public boolean valid() {
            return generation.equals(AFNRemoteWakeService.currentOwnerGeneration(level.getServer(), owner));
        }

        /**
         * Requires the same root level, the exact position, the same owner, the server thread and
         * a still-valid generation.
         */
        public boolean allows(ServerLevel target, BlockPos targetPos, UUID targetOwner) {
            return target != null
                    && AFNPhysicalStructureAdapter.rootLevel(target) == level
                    && pos.equals(targetPos)
                    && owner.equals(targetOwner)
                    && target.getServer().isSameThread()
                    && valid();
        }
    }
}
