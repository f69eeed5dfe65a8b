/*
 * Mirrors the blocks, light and biomes around the camera into two GPU textures. The first is a
 * 6144x4096 RG8 atlas of 96 tiles of 512x512, one per world Y level, with a material id in red and
 * packed sky/block light in green. The second is a 512x512 R8 texture holding a biome family code
 * per column. Both are addressed toroidally: a world coordinate lands at its floorMod by the
 * window size, so moving the window only rewrites the strips that enter it. Each update re-centres
 * the window on the camera in 16-block steps, then drains bounded batches of dirty blocks, light
 * sections and chunks queued by the mark methods. ensureResources must run before update, since
 * the upload paths write into the textures without creating them.
 */
package de.selsavo.stippleshader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Owns both textures, the window origin and the dirty queues; INSTANCE is the only instance
 * because the constructor is private.
 */
final class MaterialVolume implements AutoCloseable {
    static final MaterialVolume INSTANCE = new MaterialVolume();
    /**
     * True unless the STIPPLE_LEAVES environment variable equals "shader" ignoring case; an unset
     * variable defaults to "texturepack" and so gives true. Only the leaves branch of materialId
     * reads it.
     */
    private static final boolean TEXTUREPACK_LEAVES =
            !"shader".equalsIgnoreCase(System.getenv().getOrDefault("STIPPLE_LEAVES", "texturepack"));
    /**
     * Boolean.getBoolean is true only when the system property stipple.shader.biomeReference is
     * "true" ignoring case; it switches biomeFamilyAt to a synthetic stripe pattern.
     */
    private static final boolean BIOME_REFERENCE = Boolean.getBoolean("stipple.shader.biomeReference");
    /**
     * Window extent in blocks along X and Z, and also the width and height of each atlas tile and
     * of the biome texture.
     */
    static final int HORIZONTAL_SIZE = 512;
    /**
     * Window extent along Y; equals TILES_X * TILES_Y (12 * 8 = 96), so each world Y level in the
     * window owns exactly one tile.
     */
    static final int VERTICAL_SIZE = 96;
    /**
     * Tile index atlasY sits at column atlasY % 12, row atlasY / 12; for example atlasY 30 is
     * column 6, row 2, at pixel (3072, 1024).
     */
    private static final int TILES_X = 12;
    private static final int TILES_Y = 8;

    private GpuTexture materialTexture;
    private GpuTextureView materialView;
    private GpuTexture biomeTexture;
    private GpuTextureView biomeView;
    /**
     * Level the textures were built from; a different level seen in update forces a full rebuild.
     */
    private ClientLevel level;
    /**
     * Minimum world corner of the window, which covers [origin, origin + size) on each axis. It is
     * always a multiple of 16, being 0 or a floorToGrid result minus 256 or 48.
     */
    private int originX;
    private int originY;
    private int originZ;
    /**
     * False until the first full upload, and again after invalidate or close, so the next update
     * rebuilds everything.
     */
    private boolean initialized;
    /**
     * The dirty queues are concurrent collections, so marks can be added while update drains them;
     * each drain is bounded per call and leftovers wait for later updates.
     */
    private final ConcurrentLinkedQueue<Long> dirtyChunks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Long> dirtyBlocks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Long> dirtyLightSections = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the entries waiting in dirtyLightSections so duplicate section marks are dropped
     * while one is still queued.
     */
    private final Set<Long> queuedLightSections = ConcurrentHashMap.newKeySet();

    private MaterialVolume() {
    }

    /**
     * Creates both textures once; the null check on materialTexture makes repeat calls no-ops
     * until close clears the fields. The atlas measures 512 * 12 = 6144 by 512 * 8 = 4096 texels.
     */
    void ensureResources() {
        if (materialTexture != null) {
            return;
        }

        int usage = 5;
        this.materialTexture = RenderSystem.getDevice().createTexture(
                "Stipple material volume",
                usage,
                GpuFormat.RG8_UNORM,
                HORIZONTAL_SIZE * TILES_X,
                HORIZONTAL_SIZE * TILES_Y,
                1,
                1
        );
        this.materialView = RenderSystem.getDevice().createTextureView(materialTexture);
        this.biomeTexture = RenderSystem.getDevice().createTexture(
                "Stipple biome families",
                usage,
                GpuFormat.R8_UNORM,
                HORIZONTAL_SIZE,
                HORIZONTAL_SIZE,
                1,
                1
        );
        this.biomeView = RenderSystem.getDevice().createTextureView(biomeTexture);
    }

    /**
     * Origins snap to the 16-block grid and sit 256 (X/Z) and 48 (Y) below the camera's cell,
     * keeping the camera near the middle of the 512x96x512 window. Every path that has a level
     * ends by draining the dirty queues.
     */
    void update(double cameraX, double cameraY, double cameraZ) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        // Without a level there is nothing to sample, so all state is left untouched.
        if (currentLevel == null) {
            return;
        }

        // Example: cameraX = -1.5 floors to -2, which snaps to -16, giving desiredX = -272.
        int desiredX = floorToGrid(cameraX) - 256;
        int desiredY = floorToGrid(cameraY) - 48;
        int desiredZ = floorToGrid(cameraZ) - 256;
        // First use, invalidate, close or a level switch discards all texture content and rebuilds
        // it from the new origin.
        if (!initialized || level != currentLevel) {
            level = currentLevel;
            originX = desiredX;
            originY = desiredY;
            originZ = desiredZ;
            uploadAll(currentLevel);
            uploadBiomeAll(currentLevel);
            initialized = true;
            processDirtyChunks(currentLevel);
            return;
        }

        int deltaX = desiredX - originX;
        int deltaY = desiredY - originY;
        int deltaZ = desiredZ - originZ;
        // Camera stayed in the same 16-block cell on every axis, so only queued changes are
        // applied.
        if (deltaX == 0 && deltaY == 0 && deltaZ == 0) {
            processDirtyChunks(currentLevel);
            return;
        }
        // Deltas are multiples of 16, so exceeding 16 means more than one grid step on some axis;
        // a full rebuild then replaces the strip uploads.
        if (Math.abs(deltaX) > 16 || Math.abs(deltaY) > 16 || Math.abs(deltaZ) > 16) {
            originX = desiredX;
            originY = desiredY;
            originZ = desiredZ;
            uploadAll(currentLevel);
            uploadBiomeAll(currentLevel);
            processDirtyChunks(currentLevel);
            return;
        }

        // Here each non-zero delta is exactly 16, so only the entering slab is fetched. Moving +16
        // in X from originX = 0 loads world X 512..527 into atlas columns 0..15, which held the
        // leaving X 0..15; moving -16 loads X -16..-1 into columns 496..511. Each strip uses the
        // desired ranges on the other axes, so it covers the new window even when several axes
        // move at once.
        if (deltaX != 0) {
            int startX = deltaX > 0 ? originX + HORIZONTAL_SIZE : desiredX;
            uploadXStrip(currentLevel, startX, Math.abs(deltaX), desiredY, desiredZ);
            uploadBiomeXStrip(currentLevel, startX, Math.abs(deltaX), desiredZ);
        }
        if (deltaZ != 0) {
            int startZ = deltaZ > 0 ? originZ + HORIZONTAL_SIZE : desiredZ;
            uploadZStrip(currentLevel, startZ, Math.abs(deltaZ), desiredX, desiredY);
            uploadBiomeZStrip(currentLevel, startZ, Math.abs(deltaZ), desiredX);
        }
        if (deltaY != 0) {
            int startY = deltaY > 0 ? originY + VERTICAL_SIZE : desiredY;
            uploadYStrip(currentLevel, startY, Math.abs(deltaY), desiredX, desiredZ);
        }
        // Origins are committed only after the strips, because strip starts for positive deltas
        // are computed from the old origin.
        originX = desiredX;
        originY = desiredY;
        originZ = desiredZ;
        processDirtyChunks(currentLevel);
    }

    /**
     * Rebuilds the whole atlas one 512x512 Y layer per write, walking texels in atlas order and
     * mapping each back to its world coordinate. Pending light sections are dropped afterwards,
     * because every voxel has just been rewritten with its light.
     */
    private void uploadAll(ClientLevel level) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // One RG8 layer is 512*512*2 bytes.
        ByteBuffer layer = ByteBuffer.allocateDirect(HORIZONTAL_SIZE * HORIZONTAL_SIZE * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int atlasY = 0; atlasY < VERTICAL_SIZE; atlasY++) {
            // The buffer is reused per layer; clear resets its position so putVoxel fills 512*512
            // two-byte texels from the start.
            layer.clear();
            // Iterating atlas coordinates keeps the buffer in texture order; worldForAtlas returns
            // the world value in [origin, origin + size) that wraps onto this slot.
            int worldY = worldForAtlas(atlasY, originY, VERTICAL_SIZE);
            for (int atlasZ = 0; atlasZ < HORIZONTAL_SIZE; atlasZ++) {
                int worldZ = worldForAtlas(atlasZ, originZ, HORIZONTAL_SIZE);
                for (int atlasX = 0; atlasX < HORIZONTAL_SIZE; atlasX++) {
                    int worldX = worldForAtlas(atlasX, originX, HORIZONTAL_SIZE);
                    putVoxel(layer, level, pos, worldX, worldY, worldZ);
                }
            }
            layer.flip();
            // With atlasY taken from worldForAtlas, the tile used here is floorMod(worldY, 96),
            // matching the lookup in every other upload path.
            encoder.writeToTexture(
                    materialTexture,
                    layer,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE,
                    (atlasY / TILES_X) * HORIZONTAL_SIZE,
                    HORIZONTAL_SIZE,
                    HORIZONTAL_SIZE
            );
        }
        // One submit covers all 96 layer writes.
        encoder.submit();
        dirtyLightSections.clear();
        queuedLightSections.clear();
    }

    /**
     * Rebuilds the biome texture with one byte per column, in atlas Z then atlas X order, using
     * the same wrap mapping as the atlas.
     */
    private void uploadBiomeAll(ClientLevel level) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(HORIZONTAL_SIZE * HORIZONTAL_SIZE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int atlasZ = 0; atlasZ < HORIZONTAL_SIZE; atlasZ++) {
            int worldZ = worldForAtlas(atlasZ, originZ, HORIZONTAL_SIZE);
            for (int atlasX = 0; atlasX < HORIZONTAL_SIZE; atlasX++) {
                int worldX = worldForAtlas(atlasX, originX, HORIZONTAL_SIZE);
                data.put((byte) biomeFamilyAt(level, pos, worldX, worldZ));
            }
        }
        data.flip();
        encoder.writeToTexture(biomeTexture, data, 0, 0, 0, 0, HORIZONTAL_SIZE, HORIZONTAL_SIZE);
        encoder.submit();
    }

    /**
     * Writes biome codes for world X in [startX, startX + width) over the whole Z window based at
     * regionZ. Rows are width bytes long to match a width x 512 region at column floorMod(startX,
     * 512); startX is a multiple of 16 and width is 16 on this path, so the region ends at or
     * before column 512.
     */
    private void uploadBiomeXStrip(ClientLevel level, int startX, int width, int regionZ) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(width * HORIZONTAL_SIZE);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int atlasZ = 0; atlasZ < HORIZONTAL_SIZE; atlasZ++) {
            int worldZ = worldForAtlas(atlasZ, regionZ, HORIZONTAL_SIZE);
            for (int x = 0; x < width; x++) {
                data.put((byte) biomeFamilyAt(level, pos, startX + x, worldZ));
            }
        }
        data.flip();
        encoder.writeToTexture(biomeTexture, data, 0, 0, Math.floorMod(startX, HORIZONTAL_SIZE), 0, width, HORIZONTAL_SIZE);
        encoder.submit();
    }

    /**
     * Z counterpart: rows for world Z in [startZ, startZ + depth), each 512 bytes in atlas X
     * order, written starting at row floorMod(startZ, 512).
     */
    private void uploadBiomeZStrip(ClientLevel level, int startZ, int depth, int regionX) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(HORIZONTAL_SIZE * depth);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < depth; z++) {
            for (int atlasX = 0; atlasX < HORIZONTAL_SIZE; atlasX++) {
                int worldX = worldForAtlas(atlasX, regionX, HORIZONTAL_SIZE);
                data.put((byte) biomeFamilyAt(level, pos, worldX, startZ + z));
            }
        }
        data.flip();
        encoder.writeToTexture(biomeTexture, data, 0, 0, 0, Math.floorMod(startZ, HORIZONTAL_SIZE), HORIZONTAL_SIZE, depth);
        encoder.submit();
    }

    /**
     * For every Y level of the window based at regionY, writes a width x 512 region of that
     * level's tile at column floorMod(startX, 512); levels need separate writes because they live
     * in different tiles.
     */
    private void uploadXStrip(ClientLevel level, int startX, int width, int regionY, int regionZ) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(width * HORIZONTAL_SIZE * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The X wrap does not depend on Y, so this column offset holds for every tile.
        int atlasX = Math.floorMod(startX, HORIZONTAL_SIZE);
        for (int localY = 0; localY < VERTICAL_SIZE; localY++) {
            int worldY = regionY + localY;
            // Example: worldY = -5 gives floorMod(-5, 96) = 91, which is tile column 7, row 7.
            int atlasY = Math.floorMod(worldY, VERTICAL_SIZE);
            data.clear();
            for (int atlasZ = 0; atlasZ < HORIZONTAL_SIZE; atlasZ++) {
                int worldZ = worldForAtlas(atlasZ, regionZ, HORIZONTAL_SIZE);
                for (int x = 0; x < width; x++) {
                    putVoxel(data, level, pos, startX + x, worldY, worldZ);
                }
            }
            data.flip();
            encoder.writeToTexture(
                    materialTexture,
                    data,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE + atlasX,
                    (atlasY / TILES_X) * HORIZONTAL_SIZE,
                    width,
                    HORIZONTAL_SIZE
            );
        }
        encoder.submit();
    }

    /**
     * Same as uploadXStrip with X and Z swapped: each row is a full 512-texel span in atlas X
     * order, and the region begins floorMod(startZ, 512) rows down inside the tile.
     */
    private void uploadZStrip(ClientLevel level, int startZ, int depth, int regionX, int regionY) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(HORIZONTAL_SIZE * depth * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int atlasZ = Math.floorMod(startZ, HORIZONTAL_SIZE);
        for (int localY = 0; localY < VERTICAL_SIZE; localY++) {
            int worldY = regionY + localY;
            int atlasY = Math.floorMod(worldY, VERTICAL_SIZE);
            data.clear();
            for (int z = 0; z < depth; z++) {
                for (int atlasX = 0; atlasX < HORIZONTAL_SIZE; atlasX++) {
                    int worldX = worldForAtlas(atlasX, regionX, HORIZONTAL_SIZE);
                    putVoxel(data, level, pos, worldX, worldY, startZ + z);
                }
            }
            data.flip();
            encoder.writeToTexture(
                    materialTexture,
                    data,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE,
                    (atlasY / TILES_X) * HORIZONTAL_SIZE + atlasZ,
                    HORIZONTAL_SIZE,
                    depth
            );
        }
        encoder.submit();
    }

    /**
     * Rewrites whole tiles for the levels [startY, startY + height) entering the window; each maps
     * to tile floorMod(worldY, 96), which held the level 96 blocks away that just left.
     */
    private void uploadYStrip(ClientLevel level, int startY, int height, int regionX, int regionZ) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(HORIZONTAL_SIZE * HORIZONTAL_SIZE * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < height; y++) {
            int worldY = startY + y;
            int atlasY = Math.floorMod(worldY, VERTICAL_SIZE);
            data.clear();
            for (int atlasZ = 0; atlasZ < HORIZONTAL_SIZE; atlasZ++) {
                int worldZ = worldForAtlas(atlasZ, regionZ, HORIZONTAL_SIZE);
                for (int atlasX = 0; atlasX < HORIZONTAL_SIZE; atlasX++) {
                    int worldX = worldForAtlas(atlasX, regionX, HORIZONTAL_SIZE);
                    putVoxel(data, level, pos, worldX, worldY, worldZ);
                }
            }
            data.flip();
            encoder.writeToTexture(
                    materialTexture,
                    data,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE,
                    (atlasY / TILES_X) * HORIZONTAL_SIZE,
                    HORIZONTAL_SIZE,
                    HORIZONTAL_SIZE
            );
        }
        encoder.submit();
    }

    /**
     * Drains pending work in a fixed order: blocks, then light sections, then at most 16 chunks
     * per call; remaining chunks stay queued for later updates.
     */
    private void processDirtyChunks(ClientLevel level) {
        processDirtyBlocks(level);
        processDirtyLightSections(level);
        for (int count = 0; count < 16; count++) {
            Long packed = dirtyChunks.poll();
            if (packed == null) {
                return;
            }
            // Inverse of markChunkDirty: the arithmetic shift restores chunkX with its sign, and
            // intValue keeps the low 32 bits as chunkZ.
            int chunkX = (int) (packed >> 32);
            int chunkZ = packed.intValue();
            uploadChunk(level, chunkX, chunkZ);
        }
    }

    /**
     * Rewrites single texels for queued positions: the first poll plus up to 256 more, so at most
     * 257 per call. Positions outside the window are discarded; a later strip or full upload reads
     * them from the level when the window reaches them.
     */
    private void processDirtyBlocks(ClientLevel level) {
        // Returning here avoids creating an encoder when nothing is queued.
        Long packed = dirtyBlocks.poll();
        if (packed == null) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Two bytes hold one texel and are reused for every block.
        ByteBuffer data = ByteBuffer.allocateDirect(2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int count = 0;
        while (packed != null) {
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            if (x >= originX && x < originX + HORIZONTAL_SIZE &&
                    z >= originZ && z < originZ + HORIZONTAL_SIZE &&
                    y >= originY && y < originY + VERTICAL_SIZE) {
                // Example: block (-1, 64, 600) goes to tile 64 (column 4, row 5) at offset (511,
                // 88), which is pixel (2559, 2648).
                int atlasY = Math.floorMod(y, VERTICAL_SIZE);
                data.clear();
                putVoxel(data, level, pos, x, y, z);
                data.flip();
                encoder.writeToTexture(
                        materialTexture,
                        data,
                        0,
                        0,
                        (atlasY % TILES_X) * HORIZONTAL_SIZE + Math.floorMod(x, HORIZONTAL_SIZE),
                        (atlasY / TILES_X) * HORIZONTAL_SIZE + Math.floorMod(z, HORIZONTAL_SIZE),
                        1,
                        1
                );
            }
            // count reaches 256 only after 256 further polls, so the loop stops there and leaves
            // the rest queued.
            packed = count < 256 ? dirtyBlocks.poll() : null;
            count++;
        }
        encoder.submit();
    }

    /**
     * Rewrites a whole 16x16 chunk column across all 96 window levels, then its biome column.
     * Origins are multiples of 16, so a chunk lies wholly inside or wholly outside the X/Z window,
     * and chunks outside are ignored.
     */
    private void uploadChunk(ClientLevel level, int chunkX, int chunkZ) {
        // The shift converts chunk to block coordinates and keeps negatives correct, for example
        // chunk -1 starts at block -16.
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        if (startX < originX || startX + 15 >= originX + HORIZONTAL_SIZE ||
                startZ < originZ || startZ + 15 >= originZ + HORIZONTAL_SIZE) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(16 * 16 * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only the levels currently inside the window are written; the rest of the chunk's height
        // is skipped.
        for (int localY = 0; localY < VERTICAL_SIZE; localY++) {
            int worldY = originY + localY;
            int atlasY = Math.floorMod(worldY, VERTICAL_SIZE);
            data.clear();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    putVoxel(data, level, pos, startX + x, worldY, startZ + z);
                }
            }
            data.flip();
            encoder.writeToTexture(
                    materialTexture,
                    data,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE + Math.floorMod(startX, HORIZONTAL_SIZE),
                    (atlasY / TILES_X) * HORIZONTAL_SIZE + Math.floorMod(startZ, HORIZONTAL_SIZE),
                    16,
                    16
            );
        }
        encoder.submit();
        uploadBiomeChunk(level, startX, startZ);
    }

    /**
     * Writes a 16x16 block of biome codes at the chunk's wrapped position; startX and startZ are
     * multiples of 16, so the region stays inside the 512x512 texture.
     */
    private void uploadBiomeChunk(ClientLevel level, int startX, int startZ) {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(16 * 16);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                data.put((byte) biomeFamilyAt(level, pos, startX + x, startZ + z));
            }
        }
        data.flip();
        encoder.writeToTexture(
                biomeTexture,
                data,
                0,
                0,
                Math.floorMod(startX, HORIZONTAL_SIZE),
                Math.floorMod(startZ, HORIZONTAL_SIZE),
                16,
                16
        );
        encoder.submit();
    }

    /**
     * Packs chunkX into the high 32 bits and chunkZ into the low 32. The mask stops a negative
     * chunkZ from sign-extending over the high half; without it, chunkX 3 with chunkZ -2 would
     * decode as chunkX -1. Duplicates are not filtered, so a chunk marked twice is uploaded twice.
     */
    void markChunkDirty(int chunkX, int chunkZ) {
        dirtyChunks.add((long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL));
    }

    /**
     * Stores the position in BlockPos's long encoding, which processDirtyBlocks decodes;
     * duplicates are kept.
     */
    void markBlockDirty(BlockPos pos) {
        dirtyBlocks.add(pos.asLong());
    }

    /**
     * Queues a section only if it is not already waiting; the result of the set's add is the
     * duplicate check.
     */
    void markLightSectionDirty(int sectionX, int sectionY, int sectionZ) {
        long packed = SectionPos.asLong(sectionX, sectionY, sectionZ);
        if (queuedLightSections.add(packed)) {
            dirtyLightSections.add(packed);
        }
    }

    /**
     * Uploads at most 8 sections per call. The set entry is removed before the upload, so a mark
     * that arrives during the upload queues the section again.
     */
    private void processDirtyLightSections(ClientLevel level) {
        for (int count = 0; count < 8; count++) {
            Long packed = dirtyLightSections.poll();
            if (packed == null) {
                return;
            }
            queuedLightSections.remove(packed);
            // Section coordinates become the block coordinates of the section's minimum corner.
            uploadSection(
                    level,
                    SectionPos.sectionToBlockCoord(SectionPos.x(packed)),
                    SectionPos.sectionToBlockCoord(SectionPos.y(packed)),
                    SectionPos.sectionToBlockCoord(SectionPos.z(packed))
            );
        }
    }

    /**
     * Rewrites a 16x16x16 block of voxels, both material and light, as 16 single-level writes.
     * Starts are section-aligned and origins are multiples of 16, so a section is wholly inside or
     * wholly outside the window, and sections outside are ignored.
     */
    private void uploadSection(ClientLevel level, int startX, int startY, int startZ) {
        if (startX < originX || startX + 15 >= originX + HORIZONTAL_SIZE ||
                startZ < originZ || startZ + 15 >= originZ + HORIZONTAL_SIZE ||
                startY < originY || startY + 15 >= originY + VERTICAL_SIZE) {
            return;
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        ByteBuffer data = ByteBuffer.allocateDirect(16 * 16 * 2);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            int worldY = startY + y;
            int atlasY = Math.floorMod(worldY, VERTICAL_SIZE);
            data.clear();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    putVoxel(data, level, pos, startX + x, worldY, startZ + z);
                }
            }
            data.flip();
            encoder.writeToTexture(
                    materialTexture,
                    data,
                    0,
                    0,
                    (atlasY % TILES_X) * HORIZONTAL_SIZE + Math.floorMod(startX, HORIZONTAL_SIZE),
                    (atlasY / TILES_X) * HORIZONTAL_SIZE + Math.floorMod(startZ, HORIZONTAL_SIZE),
                    16,
                    16
            );
        }
        encoder.submit();
    }

    /**
     * Appends one two-byte texel: the material id, then light with sky in the high nibble and
     * block light in the low one, so sky 15 with block 7 gives 0xF7. Voxels in unloaded chunks
     * write 0 and 0; materialId never returns 0, so a zero material marks missing data.
     */
    private static void putVoxel(ByteBuffer data, ClientLevel level, BlockPos.MutableBlockPos pos,
                                 int x, int y, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            data.put((byte) 0).put((byte) 0);
            return;
        }
        // The caller's mutable position is overwritten for each voxel.
        pos.set(x, y, z);
        data.put((byte) materialId(level, pos, level.getBlockState(pos)));
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        data.put((byte) ((sky << 4) | block));
    }

    /**
     * Returns a family code from 0 to 5 for a column, sampled at the surface block. 1 covers
     * desert, savanna and badlands variants; 2 covers snowy, frozen, taiga, grove, peak and
     * windswept biomes; 3 covers swamps; 4 covers jungles; 5 covers pale garden; 0 covers every
     * other biome and unloaded chunks.
     */
    private static int biomeFamilyAt(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z) {
        if (BIOME_REFERENCE) {
            // Reference mode ignores the level and Z: 12-block stripes along X cycle through codes
            // 0..5. For example x = 0 gives floorDiv(36, 12) = 3, and x = -37 gives floorMod(-1,
            // 6) = 5.
            return Math.floorMod(Math.floorDiv(x + 36, 12), 6);
        }
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return 0;
        }
        // The WORLD_SURFACE height is one above the topmost non-air block, so subtracting 1
        // samples that block itself.
        int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        pos.set(x, surfaceY, z);
        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(Biomes.DESERT) || biome.is(Biomes.SAVANNA) || biome.is(Biomes.SAVANNA_PLATEAU) ||
                biome.is(Biomes.WINDSWEPT_SAVANNA) || biome.is(Biomes.BADLANDS) ||
                biome.is(Biomes.ERODED_BADLANDS) || biome.is(Biomes.WOODED_BADLANDS)) {
            return 1;
        } else if (biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.ICE_SPIKES) ||
                biome.is(Biomes.SNOWY_TAIGA) || biome.is(Biomes.SNOWY_SLOPES) ||
                biome.is(Biomes.FROZEN_PEAKS) || biome.is(Biomes.JAGGED_PEAKS) ||
                biome.is(Biomes.FROZEN_RIVER) || biome.is(Biomes.FROZEN_OCEAN) ||
                biome.is(Biomes.DEEP_FROZEN_OCEAN) || biome.is(Biomes.GROVE) ||
                biome.is(Biomes.TAIGA) || biome.is(Biomes.OLD_GROWTH_PINE_TAIGA) ||
                biome.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA) || biome.is(Biomes.WINDSWEPT_HILLS) ||
                biome.is(Biomes.WINDSWEPT_FOREST) || biome.is(Biomes.WINDSWEPT_GRAVELLY_HILLS)) {
            return 2;
        } else if (biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP)) {
            return 3;
        } else if (biome.is(Biomes.JUNGLE) || biome.is(Biomes.SPARSE_JUNGLE) ||
                biome.is(Biomes.BAMBOO_JUNGLE)) {
            return 4;
        } else if (biome.is(Biomes.PALE_GARDEN)) {
            return 5;
        }
        return 0;
    }

    /**
     * Maps an atlas index back to the world coordinate in [origin, origin + size) that wraps onto
     * it. With origin 100 and size 512, index 100 gives 100, and index 99 gives 100 + floorMod(-1,
     * 512) = 611, which wraps back to 99.
     */
    private static int worldForAtlas(int atlasCoordinate, int origin, int size) {
        return origin + Math.floorMod(atlasCoordinate - Math.floorMod(origin, size), size);
    }

    /**
     * Floors to the 16-block grid and stays correct for negatives: -1.5 floors to -2, floorDiv(-2,
     * 16) = -1, giving -16.
     */
    private static int floorToGrid(double value) {
        return Math.floorDiv((int) Math.floor(value), 16) * 16;
    }

    /**
     * Branch order matters: air, fluids and leaf litter come first, single sandstone slabs precede
     * the sandstone lists that also name those slabs, and leaves are tested before the
     * collision-shape fallback. Any block not named gets 4 if its collision shape is not a full
     * block and 1 otherwise.
     */
    private static int materialId(ClientLevel level, BlockPos pos, BlockState state) {
        var block = state.getBlock();
        if (state.isAir()) {
            return 3;
        } else if (block == Blocks.WATER || block == Blocks.LAVA) {
            return 2;
        } else if (block == Blocks.LEAF_LITTER) {
            return 5;
        } else if (block == Blocks.STONE) {
            return 100;
        } else if (block == Blocks.DIRT) {
            return 101;
        } else if (block == Blocks.GRASS_BLOCK) {
            return 102;
        } else if (block == Blocks.SNOW_BLOCK || block == Blocks.SNOW) {
            return 140;
        }
        // Single sandstone slabs get their own ids; double slabs fall through to the full-block ids.
        if (isSandstoneSlab(block)) {
            // isSandstoneSlab accepts only slab blocks, so the TYPE property is present here.
            SlabType type = state.getValue(SlabBlock.TYPE);
            if (type != SlabType.DOUBLE) {
                boolean top = type == SlabType.TOP;
                boolean red = block == Blocks.RED_SANDSTONE_SLAB ||
                        block == Blocks.CUT_RED_SANDSTONE_SLAB ||
                        block == Blocks.SMOOTH_RED_SANDSTONE_SLAB;
                // Gives four ids: 130 bottom and 131 top for plain sandstone, 132 bottom and 133
                // top for red sandstone.
                return red ? (top ? 133 : 132) : (top ? 131 : 130);
            }
        }
        if (block == Blocks.SAND || block == Blocks.SUSPICIOUS_SAND ||
                block == Blocks.SANDSTONE || block == Blocks.CUT_SANDSTONE ||
                block == Blocks.CHISELED_SANDSTONE || block == Blocks.SMOOTH_SANDSTONE ||
                block == Blocks.SANDSTONE_SLAB || block == Blocks.CUT_SANDSTONE_SLAB ||
                block == Blocks.SMOOTH_SANDSTONE_SLAB ||
                block == Blocks.SANDSTONE_STAIRS ||
                block == Blocks.SMOOTH_SANDSTONE_STAIRS || block == Blocks.SANDSTONE_WALL
        ) {
            return 103;
        } else if (block == Blocks.GRAVEL) {
            return 104;
        } else if (block == Blocks.DEEPSLATE) {
            return 105;
        } else if (block == Blocks.CLAY) {
            return 106;
        } else if (block == Blocks.RED_SAND ||
                block == Blocks.RED_SANDSTONE || block == Blocks.CUT_RED_SANDSTONE ||
                block == Blocks.CHISELED_RED_SANDSTONE || block == Blocks.SMOOTH_RED_SANDSTONE ||
                block == Blocks.RED_SANDSTONE_SLAB || block == Blocks.CUT_RED_SANDSTONE_SLAB ||
                block == Blocks.SMOOTH_RED_SANDSTONE_SLAB ||
                block == Blocks.RED_SANDSTONE_STAIRS ||
                block == Blocks.SMOOTH_RED_SANDSTONE_STAIRS || block == Blocks.RED_SANDSTONE_WALL
        ) {
            return 107;
        } else if (block == Blocks.NETHERRACK) {
            return 108;
        } else if (block == Blocks.END_STONE) {
            return 109;
        } else if (block == Blocks.IRON_ORE) {
            return 110;
        } else if (block == Blocks.COPPER_ORE) {
            return 111;
        } else if (block == Blocks.DIAMOND_ORE) {
            return 112;
        } else if (block == Blocks.COAL_ORE) {
            return 113;
        } else if (block == Blocks.GOLD_ORE) {
            return 114;
        } else if (block == Blocks.REDSTONE_ORE) {
            return 115;
        } else if (block == Blocks.LAPIS_ORE) {
            return 116;
        } else if (block == Blocks.EMERALD_ORE) {
            return 117;
        } else if (block == Blocks.DEEPSLATE_COAL_ORE) {
            return 118;
        } else if (block == Blocks.DEEPSLATE_IRON_ORE) {
            return 119;
        } else if (block == Blocks.DEEPSLATE_COPPER_ORE) {
            return 120;
        } else if (block == Blocks.DEEPSLATE_GOLD_ORE) {
            return 121;
        } else if (block == Blocks.DEEPSLATE_REDSTONE_ORE) {
            return 122;
        } else if (block == Blocks.DEEPSLATE_LAPIS_ORE) {
            return 123;
        } else if (block == Blocks.DEEPSLATE_DIAMOND_ORE) {
            return 124;
        } else if (block == Blocks.DEEPSLATE_EMERALD_ORE) {
            return 125;
        } else if (block == Blocks.OAK_LOG) {
            // Logs encode their axis: Y, X, and otherwise Z get consecutive ids, so an oak log
            // lying along X is 127.
            var axis = state.getValue(RotatedPillarBlock.AXIS);
            return axis == Direction.Axis.Y ? 126 : (axis == Direction.Axis.X ? 127 : 128);
        } else if (block == Blocks.ACACIA_LOG) {
            var axis = state.getValue(RotatedPillarBlock.AXIS);
            return axis == Direction.Axis.Y ? 134 : (axis == Direction.Axis.X ? 135 : 136);
        } else if (block == Blocks.DARK_OAK_LOG) {
            var axis = state.getValue(RotatedPillarBlock.AXIS);
            return axis == Direction.Axis.Y ? 137 : (axis == Direction.Axis.X ? 138 : 139);
        } else if (state.is(BlockTags.LEAVES)) {
            // Leaves share id 4 with non-full blocks, except that oak leaves get 129 when
            // STIPPLE_LEAVES is "shader".
            return !TEXTUREPACK_LEAVES && block == Blocks.OAK_LEAVES ? 129 : 4;
        } else if (!state.isCollisionShapeFullBlock(level, pos)) {
            return 4;
        }
        return 1;
    }

    private static boolean isSandstoneSlab(Block block) {
        return block == Blocks.SANDSTONE_SLAB || block == Blocks.CUT_SANDSTONE_SLAB ||
                block == Blocks.SMOOTH_SANDSTONE_SLAB || block == Blocks.RED_SANDSTONE_SLAB ||
                block == Blocks.CUT_RED_SANDSTONE_SLAB || block == Blocks.SMOOTH_RED_SANDSTONE_SLAB;
    }

    /**
     * These views are null before ensureResources and after close.
     */
    GpuTextureView materialView() {
        return materialView;
    }

    GpuTextureView biomeView() {
        return biomeView;
    }

    /**
     * The window origin used by the most recent uploads, as set by update.
     */
    int originX() {
        return originX;
    }

    int originY() {
        return originY;
    }

    int originZ() {
        return originZ;
    }

    /**
     * Makes the next update rebuild both textures from scratch; the queued work is kept.
     */
    void invalidate() {
        initialized = false;
    }

    /**
     * Closes each view before its texture and nulls all four handles, so ensureResources will
     * create them again. Pending light sections are cleared and initialized is reset, so the first
     * update after that does a full upload.
     */
    @Override
    public void close() {
        if (biomeView != null) {
            biomeView.close();
        }
        if (biomeTexture != null) {
            biomeTexture.close();
        }
        if (materialView != null) {
            materialView.close();
        }
        if (materialTexture != null) {
            materialTexture.close();
        }
        biomeView = null;
        biomeTexture = null;
        materialView = null;
        materialTexture = null;
        dirtyLightSections.clear();
        queuedLightSections.clear();
        initialized = false;
    }
}
