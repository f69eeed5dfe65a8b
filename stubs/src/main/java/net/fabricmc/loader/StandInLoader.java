package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader, as a java agent: reads each fabric.mod.json on the class path, has the real Mixin
 * library apply the mods' mixin configurations to classes as they load, and runs the mods' client entrypoints
 * when the stand-in client starts.
 */
public final class StandInLoader {
	/** Classes that are never handed to Mixin: the JDK's, Mixin's and its libraries'. */
	private static final String[] OWN_PACKAGES = {
		"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/"
	};

	private static final List<JsonObject> mods = new ArrayList<>();

	private StandInLoader() {
	}

	public static void premain(String args, Instrumentation instrumentation) throws Exception {
		System.setProperty("mixin.service", MixinService.class.getName());
		MixinBootstrap.init();
		Enumeration<URL> files = ClassLoader.getSystemResources("fabric.mod.json");
		while (files.hasMoreElements()) {
			try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
				JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
				mods.add(mod);
				if (mod.has("mixins")) {
					for (JsonElement config : mod.getAsJsonArray("mixins")) {
						Mixins.addConfiguration(config.getAsString());
					}
				}
			}
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (redefined != null || loader == null || name == null) {
					return null;
				}
				for (String own : OWN_PACKAGES) {
					if (name.startsWith(own)) {
						return null;
					}
				}
				String className = name.replace('/', '.');
				try {
					return MixinService.transformer.transformClassBytes(className, className, bytes);
				} catch (Throwable t) {
					// the JVM drops a transformer's exception silently, so it is shown here
					t.printStackTrace();
					return null;
				}
			}
		});
	}

	/** Creates and runs every mod's client entrypoint, as the game's start does through the loader. */
	public static void runClientEntrypoints() {
		for (JsonObject mod : mods) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			if (entrypoints == null || !entrypoints.has("client")) {
				continue;
			}
			for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
				try {
					((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
						.onInitializeClient();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create entrypoint " + entrypoint.getAsString(), e);
				}
			}
		}
	}
}
