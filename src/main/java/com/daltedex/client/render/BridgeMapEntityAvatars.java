package com.daltedex.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Client-only resolution of map entity avatars: the head region of an
 * entity's own renderer texture, with bounded LRU caches.
 *
 * <p>{@link #headFor(Entity)} returns {@code null} whenever any step fails,
 * so callers can fall back to a plain marker.
 *
 * <p>The head face is found by reflecting over the entity model:
 * <ul>
 *   <li>{@code ModelPart.cubes} ({@link #CUBES_FIELD}) — the part's boxes.</li>
 *   <li>{@code ModelPart.Cube.polygons} ({@link #POLYGONS_FIELD}) — each face.</li>
 *   <li>{@code normal} / {@code vertices} of each polygon — picks the
 *       front-facing (−z normal) quad and derives its UV bounds from the
 *       {@code u}/{@code v} of its corners.</li>
 * </ul>
 * If any of these fields is missing, the affected entity types yield no head.
 */
public final class BridgeMapEntityAvatars {

    /** Maximum number of cached textures. */
    private static final int MAX_TEXTURES = 128;
    /**
     * Faces below this UV area are treated as degenerate and never picked as the head.
     */
    private static final float MIN_FACE_AREA = 1.0e-4f;

    /** Avatar metadata caches, bounded by texture set and entity type, so
     *  reflection and render-type work is not repeated every frame. */
    private static final Map<ResourceLocation, RenderType> TYPES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceLocation, RenderType> eldest) {
            return size() > MAX_TEXTURES;
        }
    };
    private static final Map<ResourceLocation, int[]> SIZES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceLocation, int[]> eldest) {
            return size() > MAX_TEXTURES;
        }
    };
    private static final Map<EntityType<?>, Optional<FaceRect>> FACES = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<EntityType<?>, Optional<FaceRect>> eldest) {
            // Keyed by entity type rather than by texture, so it has its own, larger bound.
            return size() > 256;
        }
    };

    /** Reflected once at class load; {@code null} if the field is missing. */
    private static final Field CUBES_FIELD = field(ModelPart.class, "cubes");
    private static final Field POLYGONS_FIELD = field(ModelPart.Cube.class, "polygons");

    private BridgeMapEntityAvatars() {
    }

    /** An entity's head, as a region of its renderer texture.
     *
     * @param renderType the render type binding {@code texture}
     * @param texture the texture, straight from the entity's renderer
     * @param u0 left UV edge, normalised 0..1
     * @param v0 top UV edge, normalised 0..1
     * @param u1 right UV edge, normalised 0..1
     * @param v1 bottom UV edge, normalised 0..1 */
    public record Head(
            RenderType renderType,
            ResourceLocation texture,
            float u0,
            float v0,
            float u1,
            float v1,
            int textureWidth,
            int textureHeight,
            float texelU,
            float texelV,
            float texelWidth,
            float texelHeight) {
    }

    /** Resolves the entity's head, or {@code null} on any failure. */
    public static Head headFor(Entity entity) {
        try {
            return resolveHead(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Head resolveHead(Entity entity) {
        if (entity == null || isSable(entity)) {
            return null;
        }
        ResourceLocation texture = rendererTexture(entity);
        if (texture == null) {
            return null;
        }
        int[] size = size(texture);
        if (size == null && entity instanceof AbstractClientPlayer) {
            // Downloaded skins exist only as runtime textures, laid out 64 by 64.
            size = new int[] {64, 64};
        }
        if (size == null) {
            return null;
        }
        FaceRect region;
        if (entity instanceof AbstractClientPlayer player) {
            if (player.getSkin().texture() == null) {
                return null;
            }
            // Player skins use a fixed 64-wide layout, with the face at pixels 8..16 in both axes.
            region = new FaceRect(8.0f / 64.0f, 8.0f / 64.0f, 16.0f / 64.0f, 16.0f / 64.0f);
        } else {
            region = derivedFace(entity);
            if (region == null) {
                region = legacyFace(entity.getType());
            }
            if (region == null) {
                return null;
            }
        }
        float texelU = region.u0() * size[0];
        float texelV = region.v0() * size[1];
        // Clamped to at least one texel so a tiny region still samples a pixel.
        float texelWidth = Math.max(1.0f, (region.u1() - region.u0()) * size[0]);
        float texelHeight = Math.max(1.0f, (region.v1() - region.v0()) * size[1]);
            // The render type is cached per texture; a null result is not stored by
            // computeIfAbsent, so creation is tried again next time.
            RenderType renderType = TYPES.computeIfAbsent(texture,
                    BridgeMapTerrainRenderType::create);
        if (renderType == null) {
            return null;
        }
        return new Head(renderType, texture,
                region.u0(), region.v0(), region.u1(), region.v1(),
                size[0], size[1], texelU, texelV, texelWidth, texelHeight);
    }

    /** {@code true} for Create contraption entities and for entities from
     *  Sable, judged by the entity type's registry id or, failing that, by the
     *  entity's class name, so no build-time dependency on Sable is needed. */
    public static boolean isSable(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (id == null) {
                return false;
            }
            // Create contraption entity types.
            if ("create".equals(id.getNamespace())
                    && id.getPath().endsWith("contraption")) {
                return true;
            }
            // Any entity type in Sable's own namespace.
            if ("sable".equals(id.getNamespace())) {
                return true;
            }
            // Class-name fallback, so Sable entities registered under other namespaces are also
            // excluded.
            return entity.getClass().getName().toLowerCase(Locale.ROOT).contains("sable");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The largest front-facing {@code ModelPart.Cube} face in the head mesh,
     *  cached per entity type, including misses, so the reflective traversal
     *  is not repeated every frame. */
    private static FaceRect derivedFace(Entity entity) {
        EntityType<?> type = entity.getType();
        Optional<FaceRect> memo = FACES.get(type);
        // A stored empty Optional records a miss; a null from get() means the type was never
        // tried.
        if (memo != null) {
            return memo.orElse(null);
        }
        FaceRect face = null;
        try {
            face = deriveFace(entity);
        } catch (Throwable ignored) {
            face = null;
        }
        // Misses are cached too, so failing types are not reflected every frame.
        FACES.put(type, Optional.ofNullable(face));
        return face;
    }

    private static FaceRect deriveFace(Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return null;
        }
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<?> renderer = dispatcher.getRenderer(entity);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living)) {
            return null;
        }
        EntityModel<?> model = living.getModel();
        if (model == null) {
            return null;
        }
        ModelPart head = locateHead(model);
        if (head == null) {
            return null;
        }
        FaceRect best = null;
        for (ModelPart.Cube cube : cubesOf(head)) {
            FaceRect candidate = northFace(cube);
            // The largest front face wins, which skips small snout or ear boxes.
            if (candidate == null || candidate.area() < MIN_FACE_AREA) {
                continue;
            }
            if (best == null || candidate.area() > best.area()) {
                best = candidate;
            }
        }
        return best;
    }

    /** A descendant named {@code "head"} of a hierarchical model first, then a
     *  model field named {@code "head"}, then a {@code "head"} child below any
     *  of the model's part fields. */
    private static ModelPart locateHead(EntityModel<?> model) {
        if (model instanceof HierarchicalModel<?> hierarchical) {
            try {
                Optional<ModelPart> found = hierarchical.getAnyDescendantWithName("head");
                // The null checks guard against unexpected model implementations.
                if (found != null && found.isPresent() && found.get() != null) {
                    return found.get();
                }
            } catch (Throwable ignored) {
                // Fall back to the model's part fields.
            }
        }
        List<Map.Entry<String, ModelPart>> roots = modelPartFields(model);
        for (Map.Entry<String, ModelPart> entry : roots) {
            if ("head".equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        for (Map.Entry<String, ModelPart> entry : roots) {
            ModelPart head = descendant(entry.getValue(), "head");
            if (head != null) {
                return head;
            }
        }
        return null;
    }

    /** All {@code ModelPart} fields declared along the model's class
     *  hierarchy, including private ones. Unreadable fields are skipped. */
    private static List<Map.Entry<String, ModelPart>> modelPartFields(EntityModel<?> model) {
        List<Map.Entry<String, ModelPart>> result = new ArrayList<>();
        Class<?> type = model.getClass();
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(model);
                    if (value instanceof ModelPart part) {
                        result.add(Map.entry(field.getName(), part));
                    }
                } catch (Throwable ignored) {
                    // Keep exploring the remaining fields.
                }
            }
            type = type.getSuperclass();
        }
        return result;
    }

    /** A child with the given name of the part itself or of any part in its
     *  hierarchy, or {@code null}. */
    private static ModelPart descendant(ModelPart part, String name) {
        try {
            if (part.hasChild(name)) {
                return part.getChild(name);
            }
        } catch (Throwable ignored) {
            // Continue with the rest of the hierarchy.
        }
        try {
            // This searches only one level below each part in getAllParts, which includes the part
            // itself.
            for (ModelPart child : part.getAllParts().toList()) {
                if (child.hasChild(name)) {
                    return child.getChild(name);
                }
            }
        } catch (Throwable ignored) {
            // Treated as not found.
        }
        return null;
    }

    /** Reads a {@link ModelPart}'s {@code cubes} field reflectively; empty on
     *  any failure. */
    @SuppressWarnings("unchecked")
    private static List<ModelPart.Cube> cubesOf(ModelPart part) {
        if (CUBES_FIELD == null) {
            return List.of();
        }
        try {
            Object cubes = CUBES_FIELD.get(part);
            return cubes instanceof List<?> list ? (List<ModelPart.Cube>) list : List.of();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** The cube's largest front-facing ({@code -z} normal) face rectangle,
     *  reflected out of its polygons' vertex UVs. Returns null on any field
     *  drift or malformed polygon rather than throwing. */
    private static FaceRect northFace(ModelPart.Cube cube) {
        if (POLYGONS_FIELD == null) {
            return null;
        }
        try {
            Object polygons = POLYGONS_FIELD.get(cube);
            if (!(polygons instanceof Object[] array)) {
                return null;
            }
            FaceRect best = null;
            for (Object polygon : array) {
                if (polygon == null) {
                    continue;
                }
                Class<?> type = polygon.getClass();
                Field normalField = type.getDeclaredField("normal");
                normalField.setAccessible(true);
                Object normal = normalField.get(polygon);
                // Only polygons whose normal points mostly along -z count, with a threshold of
                // -0.5 rather than exactly -1.
                if (!(normal instanceof Vector3f normalVector) || normalVector.z() > -0.5f) {
                    continue;
                }
                Field verticesField = type.getDeclaredField("vertices");
                verticesField.setAccessible(true);
                Object vertices = verticesField.get(polygon);
                if (!(vertices instanceof Object[] corners) || corners.length < 3) {
                    continue;
                }
                float minU = Float.MAX_VALUE;
                float minV = Float.MAX_VALUE;
                // Starting from the extremes means the first real corner sets every bound; a
                // polygon whose corners are all null ends up inverted and is rejected by the width
                // check.
                float maxU = -Float.MAX_VALUE;
                float maxV = -Float.MAX_VALUE;
                for (Object corner : corners) {
                    if (corner == null) {
                        continue;
                    }
                    Class<?> cornerType = corner.getClass();
                    Field uField = cornerType.getDeclaredField("u");
                    uField.setAccessible(true);
                    Field vField = cornerType.getDeclaredField("v");
                    vField.setAccessible(true);
                    float u = uField.getFloat(corner);
                    float v = vField.getFloat(corner);
                    minU = Math.min(minU, u);
                    minV = Math.min(minV, v);
                    maxU = Math.max(maxU, u);
                    maxV = Math.max(maxV, v);
                }
                FaceRect candidate = new FaceRect(minU, minV, maxU, maxV);
                if (candidate.width() <= 0.0f || candidate.height() <= 0.0f) {
                    continue;
                }
                if (best == null || candidate.area() > best.area()) {
                    best = candidate;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Fixed head regions of a few vanilla mobs, in a 64×32 texture layout,
     *  used when no face could be derived from the model. */
    private static FaceRect legacyFace(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null || !"minecraft".equals(id.getNamespace())) {
            return null;
        }
        return switch (id.getPath()) {
            // Coordinates are pixels in a 64×32 texture, converted to 0..1 UVs.
            case "slime", "magma_cube" -> normalized(8.0f, 8.0f, 8.0f, 8.0f, 64.0f, 32.0f);
            case "spider", "cave_spider" -> normalized(40.0f, 12.0f, 8.0f, 8.0f, 64.0f, 32.0f);
            case "ghast" -> normalized(16.0f, 16.0f, 16.0f, 16.0f, 64.0f, 32.0f);
            default -> null;
        };
    }

    private static FaceRect normalized(float x, float y, float width, float height,
                                       float textureWidth, float textureHeight) {
        return new FaceRect(x / textureWidth, y / textureHeight,
                (x + width) / textureWidth, (y + height) / textureHeight);
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The texture the entity's renderer draws it with, or {@code null}. */
    private static ResourceLocation rendererTexture(Entity entity) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
            EntityRenderer renderer = dispatcher.getRenderer(entity);
            return renderer == null ? null : renderer.getTextureLocation(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Reads a texture's pixel dimensions by decoding the resource from the
     *  resource manager, cached by texture id. */
    private static int[] size(ResourceLocation texture) {
        int[] cached = SIZES.get(texture);
        if (cached != null) {
            return cached;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.getResourceManager() == null) {
                return null;
            }
            Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream stream = resource.get().open();
                 NativeImage image = NativeImage.read(stream)) {
                int width = image.getWidth();
                int height = image.getHeight();
                // Dimensions outside 1..16384 are rejected. Failures are not cached, so they are
                // retried on the next call.
                if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
                    return null;
                }
                int[] size = new int[] {width, height};
                SIZES.put(texture, size);
                return size;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private record FaceRect(float u0, float v0, float u1, float v1) {
        float width() {
            return u1 - u0;
        }

        float height() {
            return v1 - v0;
        }

        float area() {
            return width() * height();
        }
    }
}
