// Stand-in for Minecraft: a player on the server, with its connection (sent packets kept), game mode and advancements.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.commands.CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements;
    private final ClientInformation clientInformation;
    private boolean disconnected;
    private int permissionLevel;
    private long lastActionTime = System.currentTimeMillis();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level == null ? BlockPos.ZERO : level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        this.clientInformation = info;
        // Unlike Minecraft, where connection stays null until the player list logs the player in,
        // the constructor attaches a game listener over a fresh connection, so sent packets are
        // kept from the start.
        new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(profile, false));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    public ClientInformation clientInformation() { return clientInformation; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    public boolean setGameMode(GameType type) {
        boolean changed = gameMode.changeGameModeForPlayer(type);
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        setSpectator(type == GameType.SPECTATOR);
        return changed;
    }

    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Stand-in helper: the operator level (0-4) that hasPermissions checks against. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public int getPermissionLevel() { return permissionLevel; }
    /**
     * Checks the stored level here (0 until set), where Minecraft asks the server for the
     * profile's operator level.
     */
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { if (connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay)); }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    /** The drop key: throws one item, or the whole stack, from the selected hotbar slot. */
    public boolean drop(boolean dropStack) {
        var inventory = getInventory();
        return drop(inventory.removeItem(inventory.selected, dropStack ? inventory.getSelected().getCount() : 1), false, true) != null;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            if (level() != null) level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Fixed true here, where Minecraft follows the sendCommandFeedback game rule.
     */
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public void resetLastActionTime() { lastActionTime = System.currentTimeMillis(); }
    public long getLastActionTime() { return lastActionTime; }
    /**
     * Always false here, where Minecraft tracks a dimension change in progress.
     */
    public boolean isChangingDimension() { return false; }
    public Component getTabListDisplayName() { return null; }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), serverLevel(), permissionLevel, getName().getString(), getDisplayName(), server, this);
    }
}
