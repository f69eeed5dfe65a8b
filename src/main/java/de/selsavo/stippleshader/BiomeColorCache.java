package de.selsavo.stippleshader;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_4076;
import net.minecraft.class_638;
import net.minecraft.class_6539;

/**
 * Cached, pre-filtered biome tint fields around the camera, kept in two sliding windows: a near window at one
 * block per cell and a far window at four blocks per cell.
 *
 * <p>Each window stores the raw colors of every resolver and the surface heights of its cells, box-filters the
 * colors with the blend radius and publishes the result as a double-buffered snapshot, so readers always see a
 * finished field.
 *
 * <p>When the camera moves, the fields are shifted instead of resampled; only the vacated strips are refilled and
 * only the cells whose filter box changed are refiltered.
 */
public final class BiomeColorCache {

	/**
	 * Cells per side. The near window spans 512 blocks, the far window 2048.
	 */
	public static final int SIZE = 512;

	/** Largest supported blend radius. */
	public static final int MAX_BLEND_RADIUS = 31;

	// ---- double buffering: readers always get a finished result ----

	private static final int RESULT_BUFFERS = 2;

	/**
	 * Columns per vertical pass. The accumulator arrays have this length.
	 */
	private static final int TILE = 32;

	/**
	 * Positions more than 8 blocks below a cell's sampled surface get 0.
	 */
	private static final int UNDERGROUND_MARGIN = 8;

	/**
	 * Number of idle updates to wait before refills caused by loaded chunks are filtered and published, so
	 * several loads are handled at once.
	 */
	private static final int DIRTY_REBUILD_INTERVAL = 10;

	private static final class_2902.class_2903 SURFACE = class_2902.class_2903.field_13203.method_16137()
		? class_2902.class_2903.field_13203 : class_2902.class_2903.field_13197;

	private static volatile BiomeColorCache grassCache;
	private static volatile BiomeColorCache foliageCache;
	private static volatile BiomeColorCache dryFoliageCache; // null when there is no dry foliage resolver
	private static volatile BiomeColorCache waterCache;
	/**
	 * Null until init(). updateAll initializes it on first use.
	 */
	private static BiomeColorCache[] caches;

	// ---- window geometry ----

	/** One of the two sliding windows (near and far). */
	private static final class Window {

		final int step;

		/**
		 * World offset of the sample inside a cell. The far window uses 2, the middle of a 4-block
		 * cell.
		 */
		final int sampleOffset;

		int originX;

		int originZ;

		/**
		 * Set after the first full refill. Chunk loads only refill ready windows.
		 */
		boolean ready;

		// radius the published results were filtered with

		int filteredRadius = -1;

		boolean refreshPending;
		int ticksSinceDirtyRebuild;
		boolean hasDirtyBox;

		/**
		 * The dirty box is kept in world coordinates, not cells, so it stays valid when the window
		 * slides before it is published.
		 */
		int dirtyMinX;
		int dirtyMaxX;
		int dirtyMinZ;
		int dirtyMaxZ;

		final short[] rawHeights = new short[SIZE * SIZE];
		final short[][] heightBuffers = new short[RESULT_BUFFERS][SIZE * SIZE];
		int nextHeightBuffer;


		/**
		 * A copy into an alternating buffer. The previously published heights stay untouched while
		 * rawHeights keeps being refilled.
		 */
		short[] publishHeights() {
			short[] hfield = heightBuffers[nextHeightBuffer];
			System.arraycopy(rawHeights, 0, hfield, 0, SIZE * SIZE);
			nextHeightBuffer = (nextHeightBuffer + 1) % heightBuffers.length;
			return hfield;
		}

		Window(int step, int sampleOffset) {
			this.step = step;
			this.sampleOffset = sampleOffset;
		}


		int span() {
			return SIZE * step;
		}

	}

	private static final Window nearWindow = new Window(1, 0);

	/** Coarse window: four blocks per cell, sampled at the cell centre. */
	private static final Window farWindow = new Window(4, 2);

	/**
	 * The level the windows were filled from. A different level forces a full refill.
	 */
	private static class_638 windowLevel;

	// shared filter scratch

	private static final int[] rowR = new int[SIZE * SIZE];

	private static final int[] rowG = new int[SIZE * SIZE];

	private static final int[] rowB = new int[SIZE * SIZE];

	/** Column accumulators for the vertical pass over one tile. */
	private static final int[] accR = new int[TILE];

	private static final int[] accG = new int[TILE];

	private static final int[] accB = new int[TILE];

	/** Horizontal box width of each column in the current tile (narrower at the edge). */
	private static final int[] tileWidth = new int[TILE];

	/** Chunks whose render sections must be rebuilt, packed as {@code z << 32 | x}. */
	private static final Set<Long> pendingInvalidations = new HashSet<>();

	public static void init() {
		grassCache = new BiomeColorCache(BlendResolvers.GRASS);
		foliageCache = new BiomeColorCache(BlendResolvers.FOLIAGE);
		waterCache = new BiomeColorCache(BlendResolvers.WATER);
		dryFoliageCache = BlendResolvers.DRY_FOLIAGE == null ? null : new BiomeColorCache(BlendResolvers.DRY_FOLIAGE);
		caches = dryFoliageCache == null ? new BiomeColorCache[]{grassCache, foliageCache, waterCache}
			: new BiomeColorCache[]{grassCache, foliageCache, waterCache, dryFoliageCache};
	}

	// ---- layers: raw field / result buffers / frozen result ----

	private static final class Snapshot {

		private final int originX;
		private final int originZ;
		private final int radius;
		private final int step;
		/**
		 * The filter radius in cells. Cells closer than this to an edge return 0.
		 */
		private final int margin;
		private final int[] colors;
		private final short[] heights;

		private Snapshot(int originX, int originZ, int radius, int step, int margin, int[] colors, short[] heights) {
			this.originX = originX;
			this.originZ = originZ;
			this.radius = radius;
			this.step = step;
			this.margin = margin;
			this.colors = colors;
			this.heights = heights;
		}


		private int colorAt(int worldX, int worldY, int worldZ) {
			// floorDiv keeps positions just below the origin at negative cells. Plain division
			// would round them to cell 0.
			int flatX = Math.floorDiv(worldX - originX, step);
			int flatZ = Math.floorDiv(worldZ - originZ, step);
			// cells within the filter radius of the edge are not fully covered by the field
			if (flatX < margin || flatX >= SIZE - margin || flatZ < margin || flatZ >= SIZE - margin) {
				return 0;
			}
			int cell = flatZ * SIZE + flatX;
			// positions well below the sampled surface get no cached color
			if (worldY < heights[cell] - UNDERGROUND_MARGIN) {
				return 0;
			}
			// filtered colors always carry full alpha, so they are never zero
			return colors[cell];
		}

	}

	/**
	 * Per-window state of one resolver: raw colors, result buffers and the published snapshot. Each cache has one
	 * for the near and one for the far window ({@link #layer(Window)}).
	 */
	private static final class Layer {

		final int[] raw = new int[SIZE * SIZE];
		final int[][] results = new int[RESULT_BUFFERS][SIZE * SIZE];
		int nextBuffer;
		boolean dirty;

		volatile Snapshot snapshot;

	}

	private final Layer near = new Layer();

	private final Layer far = new Layer();

	private Layer layer(Window window) {
		return window == nearWindow ? near : far;
	}

	private final class_6539 resolver;


	public BiomeColorCache(class_6539 resolver) {
		this.resolver = resolver;
	}

	// ---- public API ----

	/** Advances both windows to the camera position. */
	public static void updateAll(class_638 level, double cameraX, double cameraZ, int blendRadius) {
		if (caches == null) {
			init();
		}
		// Computed once before both windows advance, and windowLevel is stored only afterwards, so
		// both windows see the level change. Until the camera chunk is loaded both windows wait,
		// and the level change stays pending.
		boolean levelChanged = windowLevel != level;
		advance(level, nearWindow, cameraX, cameraZ, blendRadius, levelChanged);
		advance(level, farWindow, cameraX, cameraZ, blendRadius, levelChanged);
		if (level.method_2935().method_12123(class_4076.method_42615(cameraX), class_4076.method_42615(cameraZ))) {
			windowLevel = level;
		}
	}

	private static void advance(class_638 level, Window window, double cameraX, double cameraZ, int blendRadius, boolean levelChanged) {
		// field origin in WORLD coordinates, aligned to the window grid
		int grid = 16 * window.step;
		// Example: camera x 100.7, near window: the grid of 16 gives 96, minus 256 gives an origin
		// of -160. Far window: the grid of 64 gives 64, minus 1024 gives -960.
		int desiredX = floorToGrid(cameraX, grid) - window.span() / 2;
		int desiredZ = floorToGrid(cameraZ, grid) - window.span() / 2;

		// Delta is in cells. Both origins are multiples of 16 * step (the half span, 256 * step,
		// is one too), so a slide is always a multiple of 16 cells. Example: the near camera
		// crosses one chunk line, so delta is 16.
		int deltaX = (desiredX - window.originX) / window.step; // exact while both are grid-aligned
		int deltaZ = (desiredZ - window.originZ) / window.step;
		boolean originChanged = window.originX != desiredX || window.originZ != desiredZ;
		// Moving more than one grid step in a single update, such as a delta of 32 cells, is not
		// slid but refilled from scratch.
		boolean jumped = originChanged && (Math.abs(deltaX) > 16 || Math.abs(deltaZ) > 16);
		boolean needsFullRefill = !window.ready || levelChanged || jumped;

		if (needsFullRefill && !level.method_2935().method_12123(class_4076.method_42615(cameraX), class_4076.method_42615(cameraZ))) {
			return; // camera chunk not loaded yet: wait with the full refill
		}

		boolean radiusChanged = blendRadius != window.filteredRadius;

		if (!needsFullRefill && !originChanged && !radiusChanged) {
			// window unchanged: publish pending chunk refills only every DIRTY_REBUILD_INTERVAL updates
			if (window.refreshPending && ++window.ticksSinceDirtyRebuild >= DIRTY_REBUILD_INTERVAL) {
				publishDirty(window, blendRadius);
				invalidateRenderers(level);
				window.refreshPending = false;
				window.ticksSinceDirtyRebuild = 0;
			}
			return;
		}

		// The origin is set before fillRegion, which derives world positions from it.
		if (needsFullRefill) {
			window.originX = desiredX;
			window.originZ = desiredZ;
			fillRegion(level, window, 0, 0, SIZE - 1, SIZE - 1);
			// from now on loaded chunks refill parts of this window
			window.ready = true;
			publishFull(window, blendRadius);
		} else if (radiusChanged) {
			// the whole field has to be refiltered with the new radius
			if (originChanged) {
				// publishFull filters from the raw data, so it only needs the raw data shifted.
				slideWindow(level, window, deltaX, deltaZ);
			}
			publishFull(window, blendRadius);
		} else {
			slideWindow(level, window, deltaX, deltaZ);
			// only the vacated strips and the dirty box are refiltered, see publishStep
			publishStep(window, blendRadius, deltaX, deltaZ);
		}

		invalidateRenderers(level);
		window.refreshPending = false;
		window.ticksSinceDirtyRebuild = 0;
	}

	/**
	 * Order matters: the raw data is shifted first, then the origin moves, because fillRegion
	 * computes world positions from the new origin. A positive delta moves contents toward index 0
	 * and vacates the high end. The corner shared by both strips is sampled twice.
	 */
	private static void slideWindow(class_638 level, Window window, int deltaX, int deltaZ) {
		// move the raw contents of every layer, then refill only the vacated strips
		for (BiomeColorCache cache : caches) {
			cache.shiftRaw(window, deltaX, deltaZ);
		}
		shiftHeights(window, deltaX, deltaZ);
		window.originX += deltaX * window.step;
		window.originZ += deltaZ * window.step;
		if (deltaZ > 0) {
			fillRegion(level, window, 0, SIZE - deltaZ, SIZE - 1, SIZE - 1);
		} else if (deltaZ < 0) {
			fillRegion(level, window, 0, 0, SIZE - 1, -deltaZ - 1);
		}
		if (deltaX > 0) {
			fillRegion(level, window, SIZE - deltaX, 0, SIZE - 1, SIZE - 1);
		} else if (deltaX < 0) {
			fillRegion(level, window, 0, 0, -deltaX - 1, SIZE - 1);
		}
	}

	/**
	 * The cached blended tint at a position, or 0 if no cached value applies and the caller has to compute it
	 * itself.
	 */
	public static int getBlendedColor(class_6539 resolver, class_2338 pos, int blendRadius) {
		return getBlendedColor(resolver, pos.method_10263(), pos.method_10264(), pos.method_10260(), blendRadius);
	}

	public static int getBlendedColor(class_6539 resolver, int worldX, int worldY, int worldZ, int blendRadius) {
		if (blendRadius <= 0) {
			return 0;
		}
		// resolvers are matched by identity
		BiomeColorCache cache = null;
		if (resolver == BlendResolvers.GRASS) {
			cache = grassCache;
		} else if (resolver == BlendResolvers.FOLIAGE) {
			cache = foliageCache;
		} else if (resolver == BlendResolvers.WATER) {
			cache = waterCache;
		} else if (resolver == BlendResolvers.DRY_FOLIAGE) {
			cache = dryFoliageCache;
		}
		if (cache == null) {
			return 0; // unknown resolver or no dry foliage cache
		}
		// the near layer wins where it has a value, otherwise fall back to the far layer
		int color = sample(cache.near, worldX, worldY, worldZ, blendRadius);
		return color != 0 ? color : sample(cache.far, worldX, worldY, worldZ, blendRadius);
	}

	private static int sample(Layer layer, int worldX, int worldY, int worldZ, int blendRadius) {
		Snapshot current = layer.snapshot;
		// A snapshot filtered with another radius gives 0 rather than a differently blurred color.
		if (current == null || current.radius != blendRadius) {
			return 0;
		}
		return current.colorAt(worldX, worldY, worldZ);
	}

	/** Refills the cells around a newly loaded chunk; publishing and render updates are delayed and coalesced. */
	public static void onChunkLoaded(class_638 level, int chunkX, int chunkZ) {
		if (windowLevel != level) {
			return; // windows hold another level: they are refilled on the next update
		}
		for (Window window : new Window[]{nearWindow, farWindow}) {
			if (window.ready) {
				onChunkLoaded(level, window, chunkX, chunkZ);
			}
		}
	}

	private static void onChunkLoaded(class_638 level, Window window, int chunkX, int chunkZ) {
		int chunkMinX = chunkX << 4;
		int chunkMinZ = chunkZ << 4;
		// resample two blocks around the chunk as well
		int fromX = Math.max(Math.floorDiv(chunkMinX - 2 - window.originX, window.step), 0);
		int toX = Math.min(Math.floorDiv(chunkMinX + 17 - window.originX, window.step), SIZE - 1);
		int fromZ = Math.max(Math.floorDiv(chunkMinZ - 2 - window.originZ, window.step), 0);
		int toZ = Math.min(Math.floorDiv(chunkMinZ + 17 - window.originZ, window.step), SIZE - 1);
		if (fromX > toX || fromZ > toZ) {
			return; // newly loaded chunk is completely outside the window
		}

		// Heights are rewritten either way; only a color change schedules republishing and render
		// rebuilds.
		if (fillRegion(level, window, fromX, fromZ, toX, toZ)) {
			window.refreshPending = true;
			// the chunk's sections are rebuilt once the refill is published
			pendingInvalidations.add(((long) chunkZ << 32) | (chunkX & 0xFFFFFFFFL));
			markDirtyBox(window,
				window.originX + fromX * window.step,
				window.originX + toX * window.step,
				window.originZ + fromZ * window.step,
				window.originZ + toZ * window.step);
		}
	}

	private static void markDirtyBox(Window window, int worldMinX, int worldMaxX, int worldMinZ, int worldMaxZ) {
		if (!window.hasDirtyBox) {
			window.hasDirtyBox = true;
			window.dirtyMinX = worldMinX;
			window.dirtyMaxX = worldMaxX;
			window.dirtyMinZ = worldMinZ;
			window.dirtyMaxZ = worldMaxZ;
			return;
		}
		if (worldMinX < window.dirtyMinX) {
			window.dirtyMinX = worldMinX;
		}
		if (worldMaxX > window.dirtyMaxX) {
			window.dirtyMaxX = worldMaxX;
		}
		if (worldMinZ < window.dirtyMinZ) {
			window.dirtyMinZ = worldMinZ;
		}
		if (worldMaxZ > window.dirtyMaxZ) {
			window.dirtyMaxZ = worldMaxZ;
		}
	}

	/** Whether the dirty box covers more than half the window, so a full refilter is cheaper than patching. */
	private static boolean dirtyBoxTooLarge(Window window) {
		// True when the clamped box exceeds half the window, 131,072 cells. A box slid fully
		// outside gives no positive count.
		if (!window.hasDirtyBox) {
			return false;
		}
		long cellsX = (long) Math.min((window.dirtyMaxX - window.originX) / window.step, SIZE - 1)
			- Math.max((window.dirtyMinX - window.originX) / window.step, 0) + 1;
		long cellsZ = (long) Math.min((window.dirtyMaxZ - window.originZ) / window.step, SIZE - 1)
			- Math.max((window.dirtyMinZ - window.originZ) / window.step, 0) + 1;
		return cellsX > 0 && cellsZ > 0 && cellsX * cellsZ * 2 > (long) SIZE * SIZE;
	}

	/** Marks every section of the pending chunks dirty so they are rebuilt with the new colors. */
	private static void invalidateRenderers(class_638 level) {
		if (pendingInvalidations.isEmpty()) {
			return;
		}
		level.method_23784();
		int sectionCount = level.method_32890();
		for (Long chunkKey : pendingInvalidations) {
			int chunkX = chunkKey.intValue();
			int chunkZ = (int) (chunkKey >> 32);
			for (int section = 0; section < sectionCount; section++) {
				level.method_18113(chunkX, level.method_31604(section), chunkZ);
			}
		}
		pendingInvalidations.clear();
	}

	/** Forgets the level, both windows and all published results. */
	public static void invalidateAll() {
		windowLevel = null;
		pendingInvalidations.clear();
		for (Window window : new Window[]{nearWindow, farWindow}) {
			window.ready = false;
			window.filteredRadius = -1;
			window.refreshPending = false;
			window.ticksSinceDirtyRebuild = 0;
			window.hasDirtyBox = false;
			if (caches != null) {
				for (BiomeColorCache cache : caches) {
					cache.layer(window).snapshot = null;
					cache.layer(window).dirty = false;
				}
			}
		}
	}

	// ---- refill ----

	/**
	 * Samples the tint of every resolver and the surface height for the given window cells.
	 *
	 * @return whether any color actually changed
	 */
	private static boolean fillRegion(class_638 level, Window window, int fromX, int fromZ, int toX, int toZ) {
		class_2338.class_2339 pos = new class_2338.class_2339();
		BiomeColorCache grass = grassCache;
		BiomeColorCache foliage = foliageCache;
		BiomeColorCache water = waterCache;
		class_6539 grassResolver = grass.resolver;
		class_6539 foliageResolver = foliage.resolver;
		class_6539 waterResolver = water.resolver;
		Layer grassLayer = grass.layer(window);
		Layer foliageLayer = foliage.layer(window);
		Layer waterLayer = water.layer(window);
		int[] grassRaw = grassLayer.raw;
		int[] foliageRaw = foliageLayer.raw;
		int[] waterRaw = waterLayer.raw;
		BiomeColorCache dryFoliage = dryFoliageCache;
		class_6539 dryFoliageResolver = dryFoliage == null ? null : dryFoliage.resolver;
		Layer dryFoliageLayer = dryFoliage == null ? null : dryFoliage.layer(window);
		int[] dryFoliageRaw = dryFoliageLayer == null ? null : dryFoliageLayer.raw;

		boolean grassDirty = false;
		boolean foliageDirty = false;
		boolean waterDirty = false;
		boolean dryFoliageDirty = false;
		for (int flatZ = fromZ; flatZ <= toZ; flatZ++) {
			int worldZ = window.originZ + flatZ * window.step + window.sampleOffset;
			int row = flatZ * SIZE;
			for (int flatX = fromX; flatX <= toX; flatX++) {
				int worldX = window.originX + flatX * window.step + window.sampleOffset;
				int height = level.method_8624(SURFACE, worldX, worldZ);
				pos.method_10103(worldX, height, worldZ);
				class_1959 biome = level.method_23753(pos).comp_349();
				int cell = row + flatX;
				// Stored as short. Heights outside the short range would wrap.
				window.rawHeights[cell] = (short) height;
				// only actual changes mark a layer dirty
				int grassColor = grassResolver.getColor(biome, worldX, worldZ);
				if (grassRaw[cell] != grassColor) {
					grassRaw[cell] = grassColor;
					grassDirty = true;
				}
				int foliageColor = foliageResolver.getColor(biome, worldX, worldZ);
				if (foliageRaw[cell] != foliageColor) {
					foliageRaw[cell] = foliageColor;
					foliageDirty = true;
				}
				int waterColor = waterResolver.getColor(biome, worldX, worldZ);
				if (waterRaw[cell] != waterColor) {
					waterRaw[cell] = waterColor;
					waterDirty = true;
				}
				if (dryFoliageResolver != null) {
					int dryFoliageColor = dryFoliageResolver.getColor(biome, worldX, worldZ);
					if (dryFoliageRaw[cell] != dryFoliageColor) {
						dryFoliageRaw[cell] = dryFoliageColor;
						dryFoliageDirty = true;
					}
				}
			}
		}
		// a layer is only refiltered by publishDirty when its raw colors changed
		grassLayer.dirty |= grassDirty;
		foliageLayer.dirty |= foliageDirty;
		waterLayer.dirty |= waterDirty;
		if (dryFoliageLayer != null) {
			dryFoliageLayer.dirty |= dryFoliageDirty;
		}
		return grassDirty || foliageDirty || waterDirty || dryFoliageDirty;
	}

	/** Filters all cells of every layer and publishes them. */
	private static void publishFull(Window window, int blendRadius) {
		window.filteredRadius = blendRadius;
		short[] heights = window.publishHeights();
		for (BiomeColorCache cache : caches) {
			cache.filterAndPublish(window, heights, blendRadius, 0, SIZE - 1, 0, SIZE - 1);
			cache.layer(window).dirty = false;
		}
		window.hasDirtyBox = false;
	}

	/** Refilters and publishes only the layers whose raw colors changed. */
	private static void publishDirty(Window window, int blendRadius) {
		window.filteredRadius = blendRadius;
		// Heights are published even when no layer is dirty.
		short[] heights = window.publishHeights();
		for (BiomeColorCache cache : caches) {
			if (cache.layer(window).dirty) {
				cache.filterAndPublish(window, heights, blendRadius, 0, SIZE - 1, 0, SIZE - 1);
				cache.layer(window).dirty = false;
			}
		}
		window.hasDirtyBox = false;
	}

	/**
	 * After a window slide: reuses the shifted previous result and only refilters the dirty box, the newly filled
	 * strips and the edge bands whose filter box was clipped before the shift. Falls back to a full refilter when
	 * there is no previous result or the dirty box is too large.
	 */
	private static void publishStep(Window window, int blendRadius, int deltaX, int deltaZ) {
		if (dirtyBoxTooLarge(window)) {
			publishFull(window, blendRadius);
			return;
		}
		window.filteredRadius = blendRadius;
		short[] heights = window.publishHeights();
		int radiusCells = radiusInCells(window, blendRadius);
		for (BiomeColorCache cache : caches) {
			int[] target = cache.slideResultIntoNextBuffer(window, deltaX, deltaZ);
			if (target == null) {
				// no previous result: filter everything
				cache.filterAndPublish(window, heights, blendRadius, 0, SIZE - 1, 0, SIZE - 1);
				cache.layer(window).dirty = false;
				continue;
			}
			// dirty region plus the cells whose filter box reaches into it
			if (window.hasDirtyBox) {
				// World box to cells with the current origin, grown by the radius so every cell
				// whose filter box overlaps it is recomputed. filterInto clamps the range.
				cache.filterInto(window, target, radiusCells,
					(window.dirtyMinX - window.originX) / window.step - radiusCells,
					(window.dirtyMaxX - window.originX) / window.step + radiusCells,
					(window.dirtyMinZ - window.originZ) / window.step - radiusCells,
					(window.dirtyMaxZ - window.originZ) / window.step + radiusCells);
			}
			// newly filled strip plus the cells whose box reaches into it, and the band at the opposite edge
			if (deltaX > 0) {
				// Cells within radius of the low edge now hold values shifted from interior cells,
				// whose boxes were not clipped. They must be refiltered with clipped boxes.
				cache.filterInto(window, target, radiusCells, SIZE - deltaX - radiusCells, SIZE - 1, 0, SIZE - 1);
				cache.filterInto(window, target, radiusCells, 0, radiusCells - 1, 0, SIZE - 1);
			} else if (deltaX < 0) {
				// The vacated strip is 0 to -deltaX - 1. Its filter reach goes radius cells
				// further.
				cache.filterInto(window, target, radiusCells, 0, -deltaX + radiusCells, 0, SIZE - 1);
				cache.filterInto(window, target, radiusCells, SIZE - radiusCells, SIZE - 1, 0, SIZE - 1);
			}
			if (deltaZ > 0) {
				cache.filterInto(window, target, radiusCells, 0, SIZE - 1, SIZE - deltaZ - radiusCells, SIZE - 1);
				cache.filterInto(window, target, radiusCells, 0, SIZE - 1, 0, radiusCells - 1);
			} else if (deltaZ < 0) {
				cache.filterInto(window, target, radiusCells, 0, SIZE - 1, 0, -deltaZ + radiusCells);
				cache.filterInto(window, target, radiusCells, 0, SIZE - 1, SIZE - radiusCells, SIZE - 1);
			}
			cache.publish(window, heights, target, blendRadius);
			cache.layer(window).dirty = false;
		}
		window.hasDirtyBox = false;
	}

	/** Shifts the raw colors of this cache's layer by the window slide. */
	private void shiftRaw(Window window, int deltaX, int deltaZ) {
		shiftInPlace(layer(window).raw, deltaX, deltaZ);
	}

	/** Like {@link #shiftRaw}, for the raw surface heights of the window. */
	private static void shiftHeights(Window window, int deltaX, int deltaZ) {
		// System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
		// in place works. Vacated cells keep stale values until slideWindow refills them.
		if (deltaX == 0 && deltaZ == 0) {
			return;
		}
		short[] field = window.rawHeights;
		if (deltaZ > 0) {
			System.arraycopy(field, deltaZ * SIZE, field, 0, (SIZE - deltaZ) * SIZE);
		} else if (deltaZ < 0) {
			System.arraycopy(field, 0, field, -deltaZ * SIZE, (SIZE + deltaZ) * SIZE);
		}
		if (deltaX > 0) {
			for (int z = 0; z < SIZE; z++) {
				System.arraycopy(field, z * SIZE + deltaX, field, z * SIZE, SIZE - deltaX);
			}
		} else if (deltaX < 0) {
			for (int z = 0; z < SIZE; z++) {
				System.arraycopy(field, z * SIZE, field, z * SIZE - deltaX, SIZE + deltaX);
			}
		}
	}

	private static void shiftInPlace(int[] field, int deltaX, int deltaZ) {
		if (deltaX == 0 && deltaZ == 0) {
			return;
		}
		if (deltaZ > 0) {
			System.arraycopy(field, deltaZ * SIZE, field, 0, (SIZE - deltaZ) * SIZE);
		} else if (deltaZ < 0) {
			System.arraycopy(field, 0, field, -deltaZ * SIZE, (SIZE + deltaZ) * SIZE);
		}
		if (deltaX > 0) {
			for (int z = 0; z < SIZE; z++) {
				System.arraycopy(field, z * SIZE + deltaX, field, z * SIZE, SIZE - deltaX);
			}
		} else if (deltaX < 0) {
			for (int z = 0; z < SIZE; z++) {
				System.arraycopy(field, z * SIZE, field, z * SIZE - deltaX, SIZE + deltaX);
			}
		}
	}

	/**
	 * Copies the published result into a buffer that is not in use and shifts it by the slide.
	 *
	 * @return the shifted buffer, or {@code null} if nothing was published yet
	 */
	private int[] slideResultIntoNextBuffer(Window window, int deltaX, int deltaZ) {
		Snapshot current = layer(window).snapshot;
		if (current == null) {
			return null;
		}
		int[] target = layer(window).results[layer(window).nextBuffer];
		// Never shift into the buffer readers currently see through the snapshot.
		if (target == current.colors) {
			layer(window).nextBuffer = (layer(window).nextBuffer + 1) % RESULT_BUFFERS;
			target = layer(window).results[layer(window).nextBuffer];
		}
		System.arraycopy(current.colors, 0, target, 0, SIZE * SIZE);
		shiftInPlace(target, deltaX, deltaZ);
		return target;
	}

	/** Filters a range of cells into a free result buffer and publishes it. */
	private void filterAndPublish(Window window, short[] heights, int blendRadius, int x0, int x1, int z0, int z1) {
		int radiusCells = radiusInCells(window, blendRadius);
		int[] target = layer(window).results[layer(window).nextBuffer];
		Snapshot current = layer(window).snapshot;
		if (current != null && target == current.colors) {
			// never write into the buffer of the published snapshot, readers may still use it
			layer(window).nextBuffer = (layer(window).nextBuffer + 1) % RESULT_BUFFERS;
			target = layer(window).results[layer(window).nextBuffer];
		}
		filterInto(window, target, radiusCells, x0, x1, z0, z1);
		publish(window, heights, target, blendRadius);
	}

	/** Publishes the target buffer as the new snapshot and advances the buffer index. */
	private void publish(Window window, short[] heights, int[] target, int blendRadius) {
		// The snapshot captures origin, step and margin at publish time, so readers map
		// coordinates consistently with these colors even after the window moves.
		layer(window).snapshot = new Snapshot(window.originX, window.originZ, blendRadius, window.step, radiusInCells(window, blendRadius), target, heights);
		layer(window).nextBuffer = (layer(window).nextBuffer + 1) % RESULT_BUFFERS;
	}

	/**
	 * Separable box filter over the given cell range: running row sums first, then running column sums in tiles of
	 * {@link #TILE} columns. Boxes are clipped at the field edge and divided by the clipped area.
	 */
	private void filterInto(Window window, int[] target, int radius, int x0, int x1, int z0, int z1) {
		x0 = Math.max(0, x0);
		x1 = Math.min(SIZE - 1, x1);
		z0 = Math.max(0, z0);
		z1 = Math.min(SIZE - 1, z1);
		if (x0 > x1 || z0 > z1) {
			return;
		}
		int[] raw = layer(window).raw;
		// horizontal pass: row sums for every row the vertical boxes read
		int rz0 = Math.max(0, z0 - radius);
		int rz1 = Math.min(SIZE - 1, z1 + radius);
		for (int flatZ = rz0; flatZ <= rz1; flatZ++) {
			int row = flatZ * SIZE;
			int ar = 0;
			int ag = 0;
			int ab = 0;
			int lo = Math.max(0, x0 - radius);
			int hi = Math.min(SIZE - 1, x0 + radius);
			for (int i = lo; i <= hi; i++) {
				int c = raw[row + i];
				// Only the three color channels are summed. The raw alpha is ignored.
				ar += (c >>> 16) & 0xFF;
				ag += (c >>> 8) & 0xFF;
				ab += c & 0xFF;
			}
			// The sum is stored before sliding, so the value at flatX covers flatX - radius to
			// flatX + radius, clipped at the row ends.
			for (int flatX = x0; flatX <= x1; flatX++) {
				int cell = row + flatX;
				rowR[cell] = ar;
				rowG[cell] = ag;
				rowB[cell] = ab;
				int add = flatX + radius + 1;
				int drop = flatX - radius;
				if (add < SIZE) {
					int c = raw[row + add];
					ar += (c >>> 16) & 0xFF;
					ag += (c >>> 8) & 0xFF;
					ab += c & 0xFF;
				}
				if (drop >= 0) {
					int c = raw[row + drop];
					ar -= (c >>> 16) & 0xFF;
					ag -= (c >>> 8) & 0xFF;
					ab -= c & 0xFF;
				}
			}
		}
		// vertical pass, TILE columns at a time
		for (int tx0 = x0; tx0 <= x1; tx0 += TILE) {
			int n = Math.min(TILE, x1 - tx0 + 1);
			for (int t = 0; t < n; t++) {
				int flatX = tx0 + t;
				// Matches the clipped horizontal box that the row sums were built over.
				tileWidth[t] = Math.min(SIZE - 1, flatX + radius) - Math.max(0, flatX - radius) + 1;
				accR[t] = 0;
				accG[t] = 0;
				accB[t] = 0;
			}
			int lo = Math.max(0, z0 - radius);
			int hi = Math.min(SIZE - 1, z0 + radius);
			for (int i = lo; i <= hi; i++) {
				int row = i * SIZE + tx0;
				for (int t = 0; t < n; t++) {
					accR[t] += rowR[row + t];
					accG[t] += rowG[row + t];
					accB[t] += rowB[row + t];
				}
			}
			for (int flatZ = z0; flatZ <= z1; flatZ++) {
				int hRows = Math.min(SIZE - 1, flatZ + radius) - Math.max(0, flatZ - radius) + 1;
				int outRow = flatZ * SIZE + tx0;
				for (int t = 0; t < n; t++) {
					// Division by the clipped area, so edge cells average only existing samples.
					// Example: radius 2 at cell (0,0) averages 3 * 3 = 9 cells, not 25.
					int area = tileWidth[t] * hRows;
					// Alpha is forced to 0xFF, so a published color is never 0. 0 is reserved for
					// "no cached value".
					target[outRow + t] = 0xFF000000
						| ((accR[t] / area) << 16)
						| ((accG[t] / area) << 8)
						| (accB[t] / area);
				}
				int add = flatZ + radius + 1;
				int drop = flatZ - radius;
				if (add < SIZE) {
					int row = add * SIZE + tx0;
					for (int t = 0; t < n; t++) {
						accR[t] += rowR[row + t];
						accG[t] += rowG[row + t];
						accB[t] += rowB[row + t];
					}
				}
				if (drop >= 0) {
					int row = drop * SIZE + tx0;
					for (int t = 0; t < n; t++) {
						accR[t] -= rowR[row + t];
						accG[t] -= rowG[row + t];
						accB[t] -= rowB[row + t];
					}
				}
			}
		}
	}

	// ---- helpers ----

	private static int floorToGrid(double value, int grid) {
		// Floors before dividing, so negative positions round down. Example: -0.5 gives -1, then
		// -16 for grid 16.
		return Math.floorDiv((int) Math.floor(value), grid) * grid;
	}

	/** Blend radius in cells of the window, rounded, at least one. */
	private static int radiusInCells(Window window, int blendRadius) {
		// Rounded to the nearest cell, at least 1. Example: far window, blend 31 gives 33 / 4 = 8;
		// blend 1 gives 0, raised to 1. Near window, blend 31 gives 31.
		return Math.max(1, (blendRadius + window.step / 2) / window.step);
	}

}
