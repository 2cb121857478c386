/*
 * Boots Mixin, adds every config listed in the "mixins" array of fabric.mod.json and moves Mixin
 * to its default phase. It then loads the game's Main through a Launcher class loader and invokes
 * it with the two patch paths. Classes from the game, voxy, Iris and addon packages are read from
 * the parent class path and passed through Mixin's transformer before they are defined; all other
 * classes go to the parent. With launcher.iris=false, Iris classes are reported as not found.
 * Service is the Mixin service this stub supplies: it keeps global properties in a map and
 * resolves classes through the game loader once that loader exists.
 */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Fabric Loader's stand-in: starts Mixin with the mod's mixin configs and runs the game in this
 * loader. -Dlauncher.iris=false leaves Iris out.
 */
public final class Launcher extends ClassLoader {
    private static final ClassLoader PARENT = Launcher.class.getClassLoader();
    private static final boolean IRIS = Boolean.parseBoolean(System.getProperty("launcher.iris", "true"));
    private static Launcher game;
    private final IMixinTransformer transformer;

    private Launcher(IMixinTransformer transformer) {
        super(PARENT);
        this.transformer = transformer;
    }

    public static void main(String[] args) throws Exception {
        MixinBootstrap.init();
        try (InputStream in = PARENT.getResourceAsStream("fabric.mod.json")) {
            for (JsonElement config : new JsonParser().parse(new InputStreamReader(in)).getAsJsonObject().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
        }
        Service service = (Service) MixinService.getService();
        service.phaseConsumer.accept(Phase.DEFAULT);
        game = new Launcher(service.createTransformer());
        game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Defines the game's and the mods' classes through Mixin's transformer. */
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.matches("(com\\.mojang|net\\.minecraft|me\\.cortex|net\\.irisshaders|dev\\.norvavex)\\..*")) {
            return super.loadClass(name, resolve);
        }
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
            byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
            loaded = defineClass(name, bytes, 0, bytes.length);
        }
        return loaded;
    }

    private static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = IRIS || !name.startsWith("net.irisshaders.")
                ? PARENT.getResourceAsStream(name.replace('.', '/') + ".class") : null) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** What Mixin asks of its host, its global properties kept in a map. */
    @SuppressWarnings("unchecked")
    public static final class Service extends MixinServiceAbstract
            implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {
        }

        private final Map<IPropertyKey, Object> properties = new HashMap<>();
        IConsumer<Phase> phaseConsumer;

        public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
            super.wire(phase, phaseConsumer);
            this.phaseConsumer = phaseConsumer;
        }

        IMixinTransformer createTransformer() {
            return getInternal(IMixinTransformerFactory.class).createTransformer();
        }

        protected ILogger createLogger(String name) {
            return new LoggerAdapterConsole(name);
        }

        public String getName() {
            return "Launcher";
        }

        public boolean isValid() {
            return true;
        }

        public IClassProvider getClassProvider() {
            return this;
        }

        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        public IClassTracker getClassTracker() {
            return null;
        }

        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        public InputStream getResourceAsStream(String name) {
            return PARENT.getResourceAsStream(name);
        }

        public URL[] getClassPath() {
            return new URL[0];
        }

        public Class<?> findClass(String name) throws ClassNotFoundException {
            return findClass(name, true);
        }

        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, game == null ? PARENT : game);
        }

        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, PARENT);
        }

        public ClassNode getClassNode(String name) throws ClassNotFoundException {
            return getClassNode(name, true);
        }

        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
            return getClassNode(name, runTransformers, 0);
        }

        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
            ClassNode node = new ClassNode();
            new ClassReader(classBytes(name.replace('/', '.'))).accept(node, readerFlags);
            return node;
        }

        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        public <T> T getProperty(IPropertyKey key) {
            return (T) properties.get(key);
        }

        public void setProperty(IPropertyKey key, Object value) {
            properties.put(key, value);
        }

        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) properties.getOrDefault(key, defaultValue);
        }

        public String getPropertyString(IPropertyKey key, String defaultValue) {
            return String.valueOf(properties.getOrDefault(key, defaultValue));
        }
    }
}
