// Stand-in for Minecraft: the server: its levels, players, registries, advancements, commands and game tick; tasks handed in from other threads wait for the next tick.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements CommandSource, Executor, AutoCloseable {
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands(Commands.CommandSelection.ALL, null);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private final Thread serverThread = Thread.currentThread();
    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() { this(Path.of("world")); }
    public MinecraftServer(Path worldDirectory) { this.worldDirectory = worldDirectory; }

    /** Stand-in helper: registers a level with this server (done by ServerLevel's constructor). */
    public void addLevel(ServerLevel level) { levels.putIfAbsent(level.dimension(), level); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() {
        ServerLevel l = levels.get(Level.OVERWORLD);
        // Makes and registers an overworld when none exists, so this does not return null;
        // Minecraft's overworld() just returns the stored level.
        if (l == null) l = new ServerLevel(this, Level.OVERWORLD);
        return l;
    }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    public Path getServerDirectory() { return Path.of("."); }

    public int getTickCount() { return tickCount; }

    /** Runs one game tick: first the tasks other threads handed in, then ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post; the tick count advances. */
    public void tickServer() {
        BooleanSupplier hasTime = () -> true;
        for (Runnable task; (task = pendingTasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        tickCount++;
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    public boolean isRunning() { return running; }
    /**
     * These three only clear the running flag; Minecraft's versions also stop the server thread or
     * save and close the levels, and halt(true) waits for the thread.
     */
    public void halt(boolean wait) { running = false; }
    public void stopServer() { running = false; }
    @Override public void close() { running = false; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /**
     * Fixed answers here; Minecraft decides these from how the server was started.
     */
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean isPublished() { return false; }
    public String getServerVersion() { return "1.21.1"; }
    public String getMotd() { return "A Minecraft Server"; }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return () -> worldDirectory.getFileName().toString(); }
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getFunctionCompilationLevel() { return 2; }

    /** On the server thread the task runs at once; from another thread it waits for the next tick. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }
    public CompletableFuture<Void> submit(Runnable task) { return CompletableFuture.runAsync(task, this); }
    public void executeIfPossible(Runnable task) { execute(task); }
    /**
     * Runs at once on the server thread, unlike Minecraft's tell, which always queues the task.
     */
    public void tell(Runnable task) { execute(task); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), null, level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /**
     * Discards the message; Minecraft logs it.
     */
    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
