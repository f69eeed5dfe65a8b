/*
 * Adds a full-screen painting post-process to the frame graph each frame. addToFrame lazily
 * creates the pipeline, uniform buffers and lookup textures, then writes per-frame camera and
 * configuration values into one of four rotating uniform buffers. Its first pass renders the main
 * target's colour and depth through the world_pointillism shader into an internal RGBA8 target.
 * Its second pass copies that result back over the main colour texture. MaterialVolume is updated
 * from the camera before its origin is packed, and its views are bound at draw time; debug and
 * tuning switches are read once at class load, and close releases the buffers and MaterialVolume's
 * resources.
 */
package de.selsavo.stippleshader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

public final class PointillismPass implements AutoCloseable {
    public static final PointillismPass INSTANCE = new PointillismPass();
    public static boolean enabled = false;
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case, so
     * any other value leaves these flags off.
     */
    private static final boolean DEBUG_CLASSIFY = Boolean.getBoolean("stipple.shader.debugClassify");
    private static final boolean DEBUG_GRID = Boolean.getBoolean("stipple.shader.debugGrid");
    private static final boolean DEBUG_BIOME = Boolean.getBoolean("stipple.shader.debugBiome");
    /**
     * Unlike the property flags, this one is enabled only by the environment value exactly "1".
     */
    private static final boolean DEBUG_FOOTPRINT = "1".equals(System.getenv("STIPPLE_DEBUG_FOOTPRINT"));
    private static final boolean DUMP_GRAMMAR = Boolean.getBoolean("stipple.shader.dumpGrammar");
    /**
     * A non-numeric STIPPLE_FOLD_MODE makes parseInt throw during class initialisation, and an
     * invalid STIPPLE_BIOME_BLEND_BLOCKS below does the same through parseFloat.
     */
    private static final int FOLD_MODE =
            Integer.parseInt(System.getenv().getOrDefault("STIPPLE_FOLD_MODE", "0"));
    private static final float BIOME_BLEND_RADIUS =
            Float.parseFloat(System.getenv().getOrDefault("STIPPLE_BIOME_BLEND_BLOCKS", "12.0"));
    /**
     * Clamped to the range 0..5, so a property of -2 becomes 0 and 9 becomes 5; a missing or
     * unparsable property gives the default 0.
     */
    private static final int PERFORMANCE_MODE = Math.max(
            0,
            Math.min(5, Integer.getInteger("stipple.shader.perfMode", 0))
    );
    private static final String MOD_ID = "stipple_shader_dev";
    private static final Identifier BRUSH_ATLAS = id("textures/brush_atlas.png");
    /**
     * With DUMP_GRAMMAR set, a different texture is loaded and bound as PoissonSampler.
     */
    private static final Identifier POISSON_GRID = id(
            DUMP_GRAMMAR ? "textures/poisson_grid.png" : "textures/poisson_candidates.png"
    );
    private static final Identifier MATERIAL_GRAMMAR = id("textures/material_grammar.png");
    private static final Identifier MATERIAL_GRAMMAR_PIGMENT = id("textures/material_grammar_pigment.png");
    private static final Vector4fc TARGET_CLEAR = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * The std140 size of one mat4 plus six vec4s is 64 + 6 × 16 = 160 bytes. The call sequence
     * must match both the builder order in addToFrame and the StippleFrame block in the shader.
     */
    private static final int UBO_SIZE = new Std140SizeCalculator()
            .putMat4f().putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().get();
    private RenderPipeline paintPipeline;
    /**
     * Each pass lambda captures the buffer chosen for its frame, so the next frames write to other
     * buffers instead of the one that lambda will bind.
     */
    private final GpuBuffer[] frameUbos = new GpuBuffer[4];
    /**
     * Advanced before use, so the sequence is 1, 2, 3, 0, 1…; the first frame writes buffer 1.
     */
    private int frameUboIndex;
    private AbstractTexture brushAtlas;
    private AbstractTexture poissonGrid;
    private AbstractTexture materialGrammar;
    private AbstractTexture materialGrammarPigment;

    private PointillismPass() {
    }

    /**
     * Replaces targets.main with the handle written by the copy pass, so later passes in the same
     * graph read the painted image.
     */
    public void addToFrame(
            FrameGraphBuilder frame,
            LevelTargetBundle targets,
            CameraRenderState camera,
            Matrix4fc modelViewMatrix
    ) {
        RenderTarget currentMain = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        int width = currentMain.width;
        int height = currentMain.height;
        // A zero-sized main target skips everything for this frame, including resource creation
        // and the MaterialVolume update.
        if (width > 0 && height > 0) {
            ensureResources();
            // Must run before the builder below reads originX/Y/Z, or the shader would get the
            // previous frame's volume origin.
            MaterialVolume.INSTANCE.update(camera.pos.x, camera.pos.y, camera.pos.z);
            // Packed as 1.0 or 0.0 so the shader can tell which depth range the device uses when
            // reading the depth texture.
            boolean zZeroToOne =
                    RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
            double cameraX = camera.pos.x;
            double cameraY = camera.pos.y;
            double cameraZ = camera.pos.z;

            Matrix4f viewRotation = new Matrix4f(modelViewMatrix);
            this.frameUboIndex = (this.frameUboIndex + 1) % this.frameUbos.length;
            GpuBuffer frameUbo = this.frameUbos[this.frameUboIndex];
            // The upload is recorded on its own encoder and submitted right away, so it is issued
            // before the graph's passes execute.
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // The stack frame is popped when the block exits, so the bytes are only valid inside
            // it and writeToBuffer must stay here.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Packing order is: the matrix, the camera position, the viewport size with the
                // depth flag, fixed shader constants, the volume origin with its horizontal size,
                // and fixed values with the debug mode and fold mode. The last entry is the blend
                // radius with the performance mode. The debug mode takes the first set flag in the
                // order footprint 5, grammar 4, biome 3, grid 2, classify 1, else 0, so setting
                // both grid and biome gives 3. A negative blend radius such as -4 is sent as 0.
                ByteBuffer data = Std140Builder.onStack(stack, UBO_SIZE)
                        .putMat4f(viewRotation)
                        .putVec4((float) cameraX, (float) cameraY, (float) cameraZ, 0.0f)
                        .putVec4(width, height, zZeroToOne ? 1.0f : 0.0f, 0.0f)
                        .putVec4(14.2f, 0.7253521f, 0.15f, 0.03f)
                        .putVec4(
                                MaterialVolume.INSTANCE.originX(),
                                MaterialVolume.INSTANCE.originY(),
                                MaterialVolume.INSTANCE.originZ(),
                                MaterialVolume.HORIZONTAL_SIZE
                        )
                        .putVec4(
                                96.0f,
                                12.0f,
                                (float) (DEBUG_FOOTPRINT ? 5
                                        : DUMP_GRAMMAR ? 4 : DEBUG_BIOME ? 3 : DEBUG_GRID ? 2 : DEBUG_CLASSIFY ? 1 : 0),
                                FOLD_MODE
                        )
                        .putVec4(Math.max(0.0f, BIOME_BLEND_RADIUS), PERFORMANCE_MODE, 0.0f, 0.0f)
                        .get();
                encoder.writeToBuffer(frameUbo.slice(), data);
            }
            encoder.submit();

            ResourceHandle<RenderTarget> mainIn = targets.main;
            // A graph-managed target of the main target's size with no depth attachment, cleared
            // to transparent black.
            ResourceHandle<RenderTarget> swap = frame.createInternal(
                    "stipple_painted",
                    new RenderTargetDescriptor(width, height, false, TARGET_CLEAR, GpuFormat.RGBA8_UNORM)
            );

            FramePass paint = frame.addPass("stipple_world_paint");
            paint.reads(mainIn);
            // readsAndWrites returns a new handle version; the copy pass must read this one so the
            // graph orders it after the paint.
            ResourceHandle<RenderTarget> painted = paint.readsAndWrites(swap);
            paint.executes(() -> runPaint(mainIn.get(), painted.get(), frameUbo));

            FramePass copy = frame.addPass("stipple_copy_back");
            copy.reads(painted);
            ResourceHandle<RenderTarget> mainOut = copy.readsAndWrites(mainIn);
            // Copies mip 0 from offset (0,0) to (0,0) across the main target's full width and
            // height; this relies on both targets having the same size, as created above.
            copy.executes(() -> RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    painted.get().getColorTexture(),
                    mainOut.get().getColorTexture(),
                    0, 0, 0, 0, 0,
                    mainOut.get().width,
                    mainOut.get().height
            ));

            // Publishing mainOut is what makes any later consumer of targets.main depend on the
            // copy pass.
            targets.main = mainOut;
        }
    }

    /**
     * Runs inside the graph's paint pass; the colour and lookup-texture bindings must use the
     * sampler names declared in the layout built by ensureResources.
     */
    private void runPaint(RenderTarget scene, RenderTarget target, GpuBuffer frameUbo) {
        // Depth and the lookup textures use nearest filtering so the shader reads exact stored
        // values, while scene colour and brush strokes are filtered linearly.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        // The target is cleared to transparent black with no depth attachment.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Stipple world paint",
                target.getColorTextureView(),
                Optional.of(TARGET_CLEAR),
                null,
                OptionalDouble.empty()
        )) {
            pass.setPipeline(paintPipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("StippleFrame", frameUbo);
            pass.bindTexture("InSampler", scene.getColorTextureView(), linear);
            pass.bindTexture("DepthSampler", scene.getDepthTextureView(), nearest);
            pass.bindTexture("BrushSampler", brushAtlas.getTextureView(), linear);
            pass.bindTexture("PoissonSampler", poissonGrid.getTextureView(), nearest);
            pass.bindTexture("GrammarSampler", materialGrammar.getTextureView(), nearest);
            pass.bindTexture("GrammarPigmentSampler", materialGrammarPigment.getTextureView(), nearest);
            pass.bindTexture("MaterialSampler", MaterialVolume.INSTANCE.materialView(), nearest);
            pass.bindTexture("BiomeSampler", MaterialVolume.INSTANCE.biomeView(), nearest);
            pass.bindTexture("LightmapSampler", Minecraft.getInstance().gameRenderer.levelLightmap(), nearest);
            // Three vertices with no vertex buffer set, one instance, so the vertex shader itself
            // must produce the full-screen geometry.
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Each resource is created only while its field is null, so calling this every frame costs
     * only the null checks after the first frame.
     */
    private void ensureResources() {
        if (this.paintPipeline == null) {
            this.paintPipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                    .withLocation(id("pipeline/world_pointillism"))
                    .withVertexShader(id("post/world_pointillism"))
                    .withFragmentShader(id("post/world_pointillism"))
                    .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                    .withBindGroupLayout(BindGroupLayout.builder()
                            .withSampler("InSampler")
                            .withSampler("DepthSampler")
                            .withSampler("BrushSampler")
                            .withSampler("PoissonSampler")
                            .withSampler("GrammarSampler")
                            .withSampler("GrammarPigmentSampler")
                            .withSampler("MaterialSampler")
                            .withSampler("BiomeSampler")
                            .withSampler("LightmapSampler")
                            .withUniform("StippleFrame", UniformType.UNIFORM_BUFFER)
                            .build())
                    .build();
        }
        // Slot 0 stands for all four because the loop fills them together and close clears them
        // together.
        if (this.frameUbos[0] == null) {
            for (int i = 0; i < this.frameUbos.length; i++) {
                this.frameUbos[i] = RenderSystem.getDevice().createBuffer(
                        () -> "StippleFrame UBO",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                        UBO_SIZE
                );
            }
        }
        if (this.brushAtlas == null) {
            // The texture is registered and loaded first, and the registered instance is then
            // fetched and kept for binding.
            Minecraft.getInstance().getTextureManager().registerAndLoad(
                    BRUSH_ATLAS,
                    new SimpleTexture(BRUSH_ATLAS)
            );
            this.brushAtlas = Minecraft.getInstance().getTextureManager().getTexture(BRUSH_ATLAS);
        }
        if (this.poissonGrid == null) {
            Minecraft.getInstance().getTextureManager().registerAndLoad(
                    POISSON_GRID,
                    new SimpleTexture(POISSON_GRID)
            );
            this.poissonGrid = Minecraft.getInstance().getTextureManager().getTexture(POISSON_GRID);
        }
        if (this.materialGrammar == null) {
            Minecraft.getInstance().getTextureManager().registerAndLoad(
                    MATERIAL_GRAMMAR,
                    new SimpleTexture(MATERIAL_GRAMMAR)
            );
            this.materialGrammar = Minecraft.getInstance().getTextureManager().getTexture(MATERIAL_GRAMMAR);
        }
        if (this.materialGrammarPigment == null) {
            Minecraft.getInstance().getTextureManager().registerAndLoad(
                    MATERIAL_GRAMMAR_PIGMENT,
                    new SimpleTexture(MATERIAL_GRAMMAR_PIGMENT)
            );
            this.materialGrammarPigment =
                    Minecraft.getInstance().getTextureManager().getTexture(MATERIAL_GRAMMAR_PIGMENT);
        }
        // Called on every invocation, unlike the guarded blocks above.
        MaterialVolume.INSTANCE.ensureResources();
    }

    /**
     * Every asset of this pass is looked up in the MOD_ID namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Only the uniform buffers are released and nulled, so a later addToFrame recreates them; the
     * pipeline and the textures are kept.
     */
    @Override
    public void close() {
        for (int i = 0; i < this.frameUbos.length; i++) {
            if (this.frameUbos[i] != null) {
                this.frameUbos[i].close();
                this.frameUbos[i] = null;
            }
        }
        MaterialVolume.INSTANCE.close();
    }
}
