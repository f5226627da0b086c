// Stand-in for NeoForge's start: loads the mod's compiled classes into a plain host and posts the loading, client registration and server start events, nothing more.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Launcher {
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** Registries that others depend on come first; the rest follow in the order the mod made them. */
    private static final List<String> FIRST = List.of("minecraft:data_component_type", "minecraft:sound_event", "minecraft:fluid",
            "minecraft:mob_effect", "minecraft:block", "minecraft:entity_type", "minecraft:item");

    private final Dist dist;
    private final ClassLoader loader;
    private final IEventBus modBus;
    private final List<String> failures = new ArrayList<>();
    private final List<ModContainer> containers = new ArrayList<>();
    private static Dist startedSide;
    private static MinecraftServer startedServer;
    private static String startFailure;

    private Launcher(Dist dist, ClassLoader loader) {
        this.dist = dist;
        this.loader = loader;
        // Every mod started here shares this one bus, whereas NeoForge gives each mod container
        // its own bus.
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    }

    public static void main(String[] args) {
        String side = args.length == 0 ? "" : args[0].trim().toLowerCase();
        Dist dist;
        if (side.equals("client")) {
            dist = Dist.CLIENT;
        } else if (side.equals("server")) {
            dist = Dist.DEDICATED_SERVER;
        } else {
            System.err.println("usage: Launcher client|server");
            System.exit(2);
            return;
        }
        int status = 0;
        try {
            start(dist);
        } catch (IllegalStateException e) {
            status = 1;
        }
        System.out.flush();
        System.exit(status);
    }

    /** Starts the mods on the given side once per JVM (later calls return the same server) and returns the started server; throws IllegalStateException naming the failed steps. */
    public static synchronized MinecraftServer start(Dist dist) {
        if (startedSide == null) {
            startedSide = dist;
            if (System.getProperty("log4j2.loggerContextFactory") == null) {
                // The event bus logs through log4j-api; without a log4j implementation it would complain on start.
                System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Launcher launcher = new Launcher(dist, loader == null ? Launcher.class.getClassLoader() : loader);
            try {
                startedServer = launcher.run();
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace(System.out);
                launcher.failures.add("start: " + e);
            }
            if (!launcher.failures.isEmpty()) {
                startFailure = launcher.failures.size() + " start step(s) failed: " + String.join("; ", launcher.failures);
            }
        }
        if (startedSide != dist) {
            throw new IllegalStateException("this JVM was already started as " + startedSide + ", not " + dist);
        }
        if (startFailure != null) {
            throw new IllegalStateException(startFailure);
        }
        return startedServer;
    }

    private MinecraftServer run() {
        FMLEnvironment.dist = dist;
        System.out.println("[launcher] side: " + (dist == Dist.CLIENT ? "client" : "server"));

        List<Path> dirs = classDirectories();
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        for (Path dir : dirs) {
            scan(dir, modClasses, subscriberClasses);
        }

        Map<Class<?>, Mod> mods = new LinkedHashMap<>();
        for (String name : modClasses) {
            Class<?> c = load(name);
            Mod mod = c == null ? null : annotation(c, Mod.class);
            if (mod != null) {
                mods.put(c, mod);
            }
        }
        if (mods.isEmpty()) {
            failures.add("no @Mod class among " + dirs);
            report();
            return null;
        }

        // The mod list: the host's own entries plus each @Mod id, with the version its mods.toml names, if any.
        Map<String, ModInfo> infos = new LinkedHashMap<>();
        // The host's entries carry fixed versions and made-up jar names, not those of a running
        // game.
        infos.put("minecraft", new ModInfo("minecraft", "Minecraft", "1.21.1"));
        infos.put("neoforge", new ModInfo("neoforge", "NeoForge", "21.1.0"));
        for (String extra : System.getProperty("fml.mods", "").split(",")) {
            String e = extra.trim();
            if (!e.isEmpty()) {
                String[] parts = e.split("@", 2);
                infos.put(parts[0], new ModInfo(parts[0], parts[0], parts.length > 1 ? parts[1] : "0.0.0"));
            }
        }
        Map<String, String> versions = declaredVersions();
        List<ModFileInfo> files = new ArrayList<>();
        files.add(new ModFileInfo(Paths.get("minecraft.jar"), List.of(infos.get("minecraft"))));
        files.add(new ModFileInfo(Paths.get("neoforge.jar"), List.of(infos.get("neoforge"))));
        for (ModInfo info : infos.values()) {
            if (!info.getModId().equals("minecraft") && !info.getModId().equals("neoforge")) {
                files.add(new ModFileInfo(Paths.get(info.getModId() + ".jar"), List.of(info)));
            }
        }
        Set<String> modIds = new LinkedHashSet<>();
        for (Mod mod : mods.values()) {
            modIds.add(mod.value());
        }
        List<ModInfo> own = new ArrayList<>();
        for (String id : modIds) {
            ModInfo info = new ModInfo(id, id, versions.getOrDefault(id, "0.0.0"));
            infos.put(id, info);
            own.add(info);
        }
        files.add(new ModFileInfo(dirs.isEmpty() ? Paths.get(".") : dirs.get(0), own));
        LoadingModList.set(new LoadingModList(files));
        Map<String, ModContainer> byId = new LinkedHashMap<>();
        for (String id : modIds) {
            ModContainer container = new ModContainer(infos.get(id), modBus);
            byId.put(id, container);
            containers.add(container);
        }
        ModList.set(new ModList(LoadingModList.get(), containers));
        standInContent(infos.keySet());

        // Each mod class for this side is constructed, then the subscribers of its mod id are added, as the loader does.
        Set<String> started = new LinkedHashSet<>();
        for (Map.Entry<Class<?>, Mod> e : mods.entrySet()) {
            if (!Arrays.asList(e.getValue().dist()).contains(dist)) {
                System.out.println("[launcher] skipping " + e.getKey().getName() + " (other side)");
                continue;
            }
            construct(e.getKey(), byId.get(e.getValue().value()));
            started.add(e.getValue().value());
        }
        for (String name : subscriberClasses) {
            Class<?> c = load(name);
            EventBusSubscriber sub = c == null ? null : annotation(c, EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) {
                continue;
            }
            if (!sub.modid().isEmpty() && !started.contains(sub.modid())) {
                System.out.println("[launcher] skipping subscriber " + name + " (mod " + sub.modid() + " not started)");
                continue;
            }
            subscribe(c);
        }
        if (!failures.isEmpty()) {
            report();
            return null;
        }

        loadConfigs(false);
        for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
            step("RegisterEvent " + key.location(), () -> modBus.post(new RegisterEvent(key)));
        }
        step("ModifyDefaultComponentsEvent", () -> modBus.post(new ModifyDefaultComponentsEvent()));
        ClientStart client = dist == Dist.CLIENT ? new ClientStart() : null;
        if (client != null) {
            client.register();
        }
        ModContainer first = containers.get(0);
        // One setup event, carrying the first container, goes to the shared bus for all mods, and
        // its enqueued work runs on this thread right after; NeoForge posts a separate event for
        // each mod's container and runs the listeners in parallel.
        dispatch(new FMLCommonSetupEvent(first));
        dispatch(dist == Dist.CLIENT ? new FMLClientSetupEvent(first) : new FMLDedicatedServerSetupEvent(first));
        if (client != null) {
            step("RegisterMenuScreensEvent", () -> modBus.post(new RegisterMenuScreensEvent()));
        }
        step("RegisterPayloadHandlersEvent", () -> modBus.post(new RegisterPayloadHandlersEvent()));
        step("RegisterCapabilitiesEvent", () -> {
            RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
            modBus.post(event);
            registerVanillaContainers(event);
        });
        step("RegisterTicketControllersEvent", () -> modBus.post(new RegisterTicketControllersEvent()));
        dispatch(new FMLLoadCompleteEvent(first));

        // The server's start, in NeoForge's order: commands with the server's resources, levels, starting, started.
        MinecraftServer server = new MinecraftServer();
        // A server is built and started here on the client side too, right after loading; NeoForge
        // starts one only when a world is opened or a dedicated server boots.
        ServerLifecycleHooks.setCurrentServer(server);
        CommandDispatcher<CommandSourceStack> commands = server.getCommands().getDispatcher();
        // The build context passed is null, where NeoForge gives listeners a context built from
        // the server's registries.
        step("RegisterCommandsEvent", () -> NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands,
                dist == Dist.CLIENT ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED, null)));
        loadConfigs(true);
        server.overworld();
        for (ServerLevel level : server.getAllLevels()) {
            step("LevelEvent.Load " + level.dimension().location(), () -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        }
        step("ServerStartingEvent", () -> NeoForge.EVENT_BUS.post(new ServerStartingEvent(server)));
        step("ServerStartedEvent", () -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)));

        printRegistered(commands);
        if (client != null) {
            client.print();
        }
        report();
        return server;
    }

    /** NeoForge's own item handlers for the vanilla block entities that are containers (chest, barrel, ...). */
    private static void registerVanillaContainers(RegisterCapabilitiesEvent event) {
        // Every BlockEntityType constant whose block entity is a Container gets a plain
        // InvWrapper, and the side argument is ignored; NeoForge uses sided wrappers for
        // WorldlyContainer block entities and joins the halves of double chests.
        for (Field field : BlockEntityType.class.getFields()) {
            Object value;
            try {
                value = Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value instanceof BlockEntityType<?> type) {
                event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                        (blockEntity, side) -> blockEntity instanceof Container container ? new InvWrapper(container) : null);
            }
        }
    }

    /** The client's registration events, as NeoForge posts them while the game window starts and loads its resources. */
    private final class ClientStart {
        private final ModelEvent.RegisterAdditional models = new ModelEvent.RegisterAdditional();

        void register() {
            // These events follow one another with no game window open and no resources loaded
            // yet.
            step("RegisterClientExtensionsEvent", () -> modBus.post(new RegisterClientExtensionsEvent()));
            step("RegisterKeyMappingsEvent", () -> modBus.post(new RegisterKeyMappingsEvent()));
            step("RegisterClientReloadListenersEvent", () -> modBus.post(new RegisterClientReloadListenersEvent()));
            step("RegisterColorHandlersEvent.Item", () -> modBus.post(new RegisterColorHandlersEvent.Item()));
            step("ModelEvent.RegisterAdditional", () -> modBus.post(models));
            // The baking event gets an empty model map and a fresh bakery, so listeners see no
            // baked models, unlike NeoForge, which passes the models just baked.
            step("ModelEvent.ModifyBakingResult", () -> modBus.post(new ModelEvent.ModifyBakingResult(new HashMap<>(), new ModelBakery())));
            step("EntityRenderersEvent.RegisterRenderers", () -> modBus.post(new EntityRenderersEvent.RegisterRenderers()));
            // The first resource load runs every reload listener once.
            for (PreparableReloadListener listener : RegisterClientReloadListenersEvent.listeners()) {
                // Each reload runs to its end on this thread, with empty profilers, direct
                // executors and a barrier that completes at once; NeoForge runs reloads on worker
                // threads against the loaded resource packs.
                step("reload " + listener.getName(), () -> listener.reload(CompletableFuture::completedFuture, resources(),
                        ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join());
            }
        }

        private static ResourceManager resources() {
            ResourceManager manager = Minecraft.getInstance().getResourceManager();
            return manager == null ? ResourceManager.Empty.INSTANCE : manager;
        }

        void print() {
            Map<MenuType<?>, ?> screens = RegisterMenuScreensEvent.screens();
            System.out.println("  menu screens (" + screens.size() + " of " + BuiltInRegistries.MENU.keySet().size() + " menu types):");
            for (MenuType<?> type : BuiltInRegistries.MENU) {
                System.out.println("    " + BuiltInRegistries.MENU.getKey(type) + (screens.containsKey(type) ? "" : " (no screen)"));
            }
            Map<BlockEntityType<?>, ?> blockEntities = EntityRenderersEvent.RegisterRenderers.blockEntityRenderers();
            System.out.println("  block entity renderers (" + blockEntities.size() + "):");
            blockEntities.forEach((type, provider) -> System.out.println("    " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
            Map<EntityType<?>, ?> entities = EntityRenderersEvent.RegisterRenderers.entityRenderers();
            System.out.println("  entity renderers (" + entities.size() + "):");
            entities.forEach((type, provider) -> System.out.println("    " + BuiltInRegistries.ENTITY_TYPE.getKey(type)));
            List<KeyMapping> keys = RegisterKeyMappingsEvent.mappings();
            System.out.println("  key mappings (" + keys.size() + "):");
            keys.forEach(key -> System.out.println("    " + key.getName() + " (" + key.getCategory() + ")"));
            Map<Item, ?> colors = RegisterColorHandlersEvent.Item.colors();
            System.out.println("  item colours (" + colors.size() + "):");
            colors.forEach((item, color) -> System.out.println("    " + BuiltInRegistries.ITEM.getKey(item)));
            Map<Item, ?> extensions = RegisterClientExtensionsEvent.items();
            System.out.println("  client item extensions (" + extensions.size() + "):");
            extensions.forEach((item, ext) -> System.out.println("    " + BuiltInRegistries.ITEM.getKey(item)));
            System.out.println("  additional models (" + models.getModels().size() + "):");
            models.getModels().forEach(model -> System.out.println("    " + model));
            System.out.println("  client reload listeners (" + RegisterClientReloadListenersEvent.listeners().size() + ")");
        }
    }

    /** Initialises the registration class of each declared optional mod's stand-in (standin-content.properties). */
    private void standInContent(Set<String> declared) {
        Properties classes = new Properties();
        try (var in = Launcher.class.getResourceAsStream("/standin-content.properties")) {
            if (in != null) classes.load(in);
        } catch (java.io.IOException e) {
            return;
        }
        for (String id : declared) {
            String name = classes.getProperty(id);
            if (name != null) step("stand-in content " + id, () -> {
                try {
                    Class.forName(name, true, Launcher.class.getClassLoader());
                    System.out.println("[launcher] stand-in content of " + id + " registered (" + name + ")");
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Loads the mods' configs: the server ones when the server starts, the others after construction. */
    private void loadConfigs(boolean serverConfigs) {
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                if ((config.getType() == ModConfig.Type.SERVER) == serverConfigs) {
                    step("load config " + config.getFileName(), () -> {
                        config.load();
                        modBus.post(new ModConfigEvent.Loading(config));
                    });
                }
            }
        }
    }

    private void report() {
        if (failures.isEmpty()) {
            System.out.println("[launcher] started " + containers.size() + " mod(s) without errors");
            return;
        }
        System.out.println("[launcher] " + failures.size() + " step(s) failed:");
        for (String f : failures) {
            System.out.println("  - " + f);
        }
    }

    private void dispatch(ParallelDispatchEvent event) {
        step(event.getClass().getSimpleName(), () -> {
            modBus.post(event);
            event.runEnqueuedWork();
        });
    }

    /**
     * A failed step is printed and recorded and the next step still runs, so one start can report
     * several failures; NeoForge ends loading once a stage has produced errors.
     */
    private void step(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
            System.out.println("[launcher] " + what + " failed: " + cause);
            cause.printStackTrace(System.out);
            failures.add(what + ": " + cause);
        }
    }

    private List<ResourceKey<? extends Registry<?>>> registryOrder() {
        List<ResourceKey<? extends Registry<?>>> known = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            known.add(registry.key());
        }
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.knownRegistries()) {
            if (known.stream().noneMatch(k -> k.location().equals(key.location()))) {
                known.add(key);
            }
        }
        List<ResourceKey<? extends Registry<?>>> ordered = new ArrayList<>();
        for (String name : FIRST) {
            for (ResourceKey<? extends Registry<?>> key : known) {
                if (key.location().toString().equals(name)) {
                    ordered.add(key);
                }
            }
        }
        for (ResourceKey<? extends Registry<?>> key : known) {
            if (!FIRST.contains(key.location().toString())) {
                ordered.add(key);
            }
        }
        return ordered;
    }

    private void printRegistered(CommandDispatcher<CommandSourceStack> commands) {
        System.out.println("[launcher] registered:");
        for (Map.Entry<String, Map<ResourceLocation, Object>> e : RegistryManager.entries().entrySet()) {
            System.out.println("  " + e.getKey() + " (" + e.getValue().size() + "):");
            for (ResourceLocation id : e.getValue().keySet()) {
                System.out.println("    " + id);
            }
        }
        List<NetworkRegistry.Registration> payloads = NetworkRegistry.registrations();
        System.out.println("  payload types (" + payloads.size() + "):");
        for (NetworkRegistry.Registration r : payloads) {
            System.out.println("    " + r.id() + " " + r.direction() + " v" + r.version() + (r.optional() ? " optional" : ""));
        }
        List<TicketController> controllers = RegisterTicketControllersEvent.controllers();
        System.out.println("  ticket controllers (" + controllers.size() + "):");
        for (TicketController c : controllers) {
            System.out.println("    " + c.id());
        }
        List<String> names = commandNames(commands);
        System.out.println("  commands (" + names.size() + "):");
        for (String n : names) {
            System.out.println("    /" + n);
        }
    }

    /** The dispatcher's top-level command names, read reflectively so that only the public brigadier shape is assumed. */
    private static List<String> commandNames(Object dispatcher) {
        List<String> names = new ArrayList<>();
        try {
            Object root = dispatcher.getClass().getMethod("getRoot").invoke(dispatcher);
            Object children = root.getClass().getMethod("getChildren").invoke(root);
            if (children instanceof Collection<?> nodes) {
                for (Object node : nodes) {
                    names.add(String.valueOf(node.getClass().getMethod("getName").invoke(node)));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            names.add("(could not list: " + e + ")");
        }
        return names;
    }

    private void construct(Class<?> modClass, ModContainer container) {
        step("construct " + modClass.getName(), () -> {
            Constructor<?>[] ctors = modClass.getDeclaredConstructors();
            Constructor<?> chosen = null;
            for (Constructor<?> c : ctors) {
                // Only IEventBus, ModContainer and Dist parameters can be filled; NeoForge also
                // accepts FMLModContainer. Among fitting constructors the one with most parameters
                // wins, so (IEventBus, ModContainer) beats (IEventBus).
                if (Arrays.stream(c.getParameterTypes()).allMatch(p -> p == IEventBus.class || p == ModContainer.class || p == Dist.class)) {
                    if (chosen == null || c.getParameterCount() > chosen.getParameterCount()) {
                        chosen = c;
                    }
                }
            }
            if (chosen == null) {
                throw new IllegalStateException("no constructor taking (IEventBus, ModContainer[, Dist]) in " + modClass.getName());
            }
            Object[] params = new Object[chosen.getParameterCount()];
            Class<?>[] types = chosen.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                params[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container : dist;
            }
            chosen.setAccessible(true);
            try {
                chosen.newInstance(params);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            System.out.println("[launcher] constructed " + modClass.getName());
        });
    }

    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> c) {
        step("subscribe " + c.getName(), () -> {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null) {
                    continue;
                }
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalStateException("@SubscribeEvent method " + m + " must be static and take one Event");
                }
                Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
                IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
                m.setAccessible(true);
                bus.addListener(sub.priority(), sub.receiveCanceled(), type, event -> {
                    try {
                        m.invoke(null, event);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException re) {
                            throw re;
                        }
                        if (cause instanceof Error err) {
                            throw err;
                        }
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        });
    }

    private static <A extends java.lang.annotation.Annotation> A annotation(Class<?> c, Class<A> type) {
        try {
            return c.getAnnotation(type);
        } catch (Throwable t) {
            return null;
        }
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            System.out.println("[launcher] skipping " + name + ": " + t);
            return null;
        }
    }

    /** Mod ids to versions from any META-INF/neoforge.mods.toml (or mods.toml) in the class directories. */
    private Map<String, String> declaredVersions() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Path dir : classDirectories()) {
            for (String name : List.of("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
                Path toml = dir.resolve(name);
                if (!Files.isRegularFile(toml)) {
                    continue;
                }
                try {
                    String id = null;
                    for (String line : Files.readAllLines(toml, StandardCharsets.UTF_8)) {
                        String l = line.trim();
                        if (l.startsWith("modId")) {
                            id = value(l);
                        } else if (l.startsWith("version") && id != null && !out.containsKey(id)) {
                            String v = value(l);
                            // Lines are matched by prefix, not parsed as TOML; a version still
                            // holding a ${...} placeholder is dropped, leaving the mod at 0.0.0,
                            // where NeoForge fills ${file.jarVersion} from the jar's manifest.
                            if (!v.contains("${")) {
                                out.put(id, v);
                            }
                        }
                    }
                } catch (IOException ignored) {
                    // no version then
                }
            }
        }
        return out;
    }

    private static String value(String line) {
        int eq = line.indexOf('=');
        return eq < 0 ? "" : line.substring(eq + 1).trim().replace("\"", "");
    }

    /** The class-path entries that are directories (the mod's compiled classes), from the loader chain, its roots and java.class.path. */
    private List<Path> classDirectories() {
        Set<Path> out = new LinkedHashSet<>();
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) {
                    try {
                        Path p = Paths.get(url.toURI());
                        if (Files.isDirectory(p)) {
                            out.add(p.toAbsolutePath().normalize());
                        }
                    } catch (Exception ignored) {
                        // not a file URL
                    }
                }
            }
        }
        try {
            // The directory roots of the class path, also where the loader is not a URLClassLoader (a test run's).
            for (URL url : java.util.Collections.list(loader.getResources(""))) {
                if (url.getProtocol().equals("file")) {
                    out.add(Paths.get(url.toURI()).toAbsolutePath().normalize());
                }
            }
        } catch (Exception ignored) {
            // the class path entries below then
        }
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) {
                Path p = Paths.get(entry);
                if (Files.isDirectory(p)) {
                    out.add(p.toAbsolutePath().normalize());
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** Finds the classes carrying @Mod or @EventBusSubscriber by looking for the annotation's descriptor in the class file. */
    private static void scan(Path dir, List<String> modClasses, List<String> subscriberClasses) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> p.toString().endsWith(".class")).sorted().forEach(p -> {
                String content;
                try (InputStream in = Files.newInputStream(p)) {
                    content = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    return;
                }
                String rel = dir.relativize(p).toString().replace(java.io.File.separatorChar, '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                if (name.startsWith("net.neoforged.")) {
                    return;
                }
                if (content.contains(MOD_DESC)) {
                    modClasses.add(name);
                }
                if (content.contains(SUBSCRIBER_DESC)) {
                    subscriberClasses.add(name);
                }
            });
        } catch (IOException e) {
            System.out.println("[launcher] cannot read " + dir + ": " + e);
        }
    }
}
