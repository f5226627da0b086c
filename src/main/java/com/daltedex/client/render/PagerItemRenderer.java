/*
 * Draws the pager item: the baked body first, then a blinking lamp while messages are unread. In a
 * first-person hand, an active quick-input screen replaces everything after the lamp; otherwise
 * the latest message's avatar is drawn on the screen plane. An avatar is an item icon, a player's
 * skin face, or a plain silhouette, resolved from the message's avatar string. Resolved avatars
 * are kept in a bounded, least-recently-used cache that is cleared when the connection or language
 * instance changes. All overlays use full-bright LIGHT, so they ignore world lighting.
 */
package com.daltedex.client.render;

import com.daltedex.AFNItems;
import com.daltedex.client.AFNClientModels;
import com.daltedex.client.screen.PagerAvatarRenderer;
import com.daltedex.pager.PagerData;
import com.daltedex.pager.PagerMessage;
import com.daltedex.pager.PagerQuickInput;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the pager body, blinking unread lamp, quick input screen and latest sender's avatar. */
public final class PagerItemRenderer extends DynamicItemRenderer {
    /**
     * Screen centre and front plane in the item's 0-to-1 model space; every overlay is laid out
     * around these values.
     */
    private static final float SCREEN_CENTER_X = 0.475f;
    private static final float SCREEN_CENTER_Y = 0.6625f;
    private static final float SCREEN_FRONT_Z = 0.6421875f;
    private static final float AVATAR_SIZE = 0.29375f;
    /**
     * Packed light 0xF000F0, full block and sky light.
     */
    private static final int LIGHT = 15728880;
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * The third constructor argument selects access order, so computeIfAbsent refreshes an entry;
     * past 128 entries, the least recently used one is evicted.
     */
    private static final Map<String, Avatar> AVATARS = new LinkedHashMap<>(32, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Avatar> eldest) {
            return size() > 128;
        }
    };
    /**
     * Last seen connection and language, compared by reference to decide when the avatar cache is
     * stale.
     */
    private static Object connection;
    private static Language language;

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (stack == null || stack.isEmpty()) return;
        resetAvatarCacheIfClientStateChanged();
        renderBaseModel(stack, poses, buffers, packedLight, packedOverlay);
        PagerData data = PagerData.from(stack);
        // Integer division by 350 ms toggles parity: 700–1049 ms gives 2, so the lamp shows; 1050
        // ms gives 3, so it is hidden.
        if (data.unread() > 0 && (Util.getMillis() / 350L & 1) == 0) renderLamp(stack, poses, buffers, packedOverlay);
        if ((context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            PagerQuickInput.Display input = PagerQuickInput.display(stack);
            if (input != null) {
                renderQuickInput(input, poses, buffers);
                // Returning here skips the avatar, which would otherwise be drawn over the input
                // text.
                return;
            }
        }
        PagerMessage message = data.latestMessage();
        if (message == null) return;
        Avatar avatar = AVATARS.computeIfAbsent(message.avatar(), PagerItemRenderer::resolveAvatar);
        // An item avatar wins; without one, a missing player UUID falls back to the anonymous
        // silhouette.
        if (!avatar.item().isEmpty()) renderItemAvatar(avatar.item(), poses, buffers);
        else if (avatar.player() == null) renderAnonymousAvatar(poses, buffers);
        else renderSkinAvatar(PagerAvatarRenderer.skin(avatar.player()), poses, buffers);
    }

    private static Avatar resolveAvatar(String encoded) {
        ItemStack item = PagerAvatarRenderer.item(encoded);
        if (!item.isEmpty()) return new Avatar(item, null);
        UUID player = null;
        // The 7 skipped characters are the "player:" prefix; a malformed UUID leaves player null,
        // so the avatar becomes anonymous.
        if (encoded != null && encoded.startsWith("player:")) {
            try {
                player = UUID.fromString(encoded.substring(7));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new Avatar(ItemStack.EMPTY, player);
    }

    private static void renderQuickInput(PagerQuickInput.Display display, PoseStack poses, MultiBufferSource buffers) {
        float half = 0.15f;
        float left = SCREEN_CENTER_X - half;
        float right = SCREEN_CENTER_X + half;
        float bottom = SCREEN_CENTER_Y - half;
        float top = SCREEN_CENTER_Y + half;
        VertexConsumer screen = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        // The input screen is a dark square 0.3 wide, centred on the screen.
        coloredFace(screen, poses, left, bottom, right, top, SCREEN_FRONT_Z, 0xFF181D1B);

        Font font = Minecraft.getInstance().font;
        int text = 0xFF8FB69D;
        poses.pushPose();
        poses.translate(left + 0.012f, top - 0.009f, SCREEN_FRONT_Z + 0.0002f);
        // 64 font units span the square minus a 0.024 margin: (0.3 - 0.024) / 64 = 0.0043125 per
        // unit.
        float scale = half * 2f - 0.024f;
        scale /= 64f;
        poses.scale(scale, -scale, scale);
        // The heading is cut to the same 64-unit width so it cannot run past the screen.
        String heading = font.plainSubstrByWidth(display.heading(), 64);
        font.drawInBatch(heading, 0, 0, text, false, poses.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LIGHT);
        int y = 12;
        // At most five body lines are shown, starting at display.firstLine as a scroll offset,
        // below a heading band 12 units tall.
        for (int row = 0; row < 5; row++) {
            int line = display.firstLine() + row;
            if (line >= display.lines().size()) break;
            font.drawInBatch(display.lines().get(line), 0, y + row * font.lineHeight, 0xFFE6F0E7,
                    false, poses.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LIGHT);
        }
        poses.popPose();
    }

    private static void resetAvatarCacheIfClientStateChanged() {
        Minecraft minecraft = Minecraft.getInstance();
        Object currentConnection = minecraft.getConnection();
        Language currentLanguage = Language.getInstance();
        if (connection == currentConnection && language == currentLanguage) return;
        connection = currentConnection;
        language = currentLanguage;
        // Cached entries may depend on the old connection or language, so everything is dropped.
        AVATARS.clear();
    }

    private static void renderLamp(ItemStack stack, PoseStack poses, MultiBufferSource buffers, int packedOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel lamp = minecraft.getModelManager().getModel(AFNClientModels.PAGER_EMISSIVE);
        // The lamp overlay is skipped while its model is unloaded, instead of drawing the
        // missing-model placeholder.
        if (lamp == minecraft.getModelManager().getMissingModel()) return;
        renderBaked(lamp, stack, poses, buffers, packedOverlay);
    }

    private static void renderBaked(BakedModel model, ItemStack stack, PoseStack poses, MultiBufferSource buffers, int packedOverlay) {
        ItemRenderer renderer = Minecraft.getInstance().getItemRenderer();
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (RenderType type : pass.getRenderTypes(stack, true)) {
                // Each pass is drawn into the buffer for each of its render types, always at full
                // brightness.
                renderer.renderModelLists(pass, stack, LIGHT, packedOverlay, poses, buffers.getBuffer(type));
            }
        }
    }

    private static void renderItemAvatar(ItemStack item, PoseStack poses, MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        poses.pushPose();
        poses.translate(SCREEN_CENTER_X, SCREEN_CENTER_Y, SCREEN_FRONT_Z);
        // The z scale of 0.0001 flattens the item onto the screen plane.
        poses.scale(AVATAR_SIZE, AVATAR_SIZE, .0001f);
        // A pager avatar is drawn from its original model rather than through this renderer again.
        if (item.is(AFNItems.CHANNEL_PAGER.get())) {
            BakedModel model = minecraft.getItemRenderer().getModel(item, minecraft.level, null, 0);
            if (model instanceof DynamicItemBakedModel dynamic) model = dynamic.originalModel();
            model.applyTransform(ItemDisplayContext.GUI, poses, false);
            // The GUI transform comes first; then the 0-to-1 model is moved so its centre sits on
            // the screen centre.
            poses.translate(-.5f, -.5f, -.5f);
            renderBaked(model, item, poses, buffers, OverlayTexture.NO_OVERLAY);
        } else {
            minecraft.getItemRenderer().renderStatic(item, ItemDisplayContext.GUI, LIGHT, OverlayTexture.NO_OVERLAY, poses, buffers, minecraft.level, 0);
        }
        poses.popPose();
    }

    private static void renderSkinAvatar(ResourceLocation skin, PoseStack poses, MultiBufferSource buffers) {
        VertexConsumer avatar = buffers.getBuffer(RenderType.text(skin));
        float half = AVATAR_SIZE / 2f;
        float left = SCREEN_CENTER_X - half;
        float right = SCREEN_CENTER_X + half;
        float bottom = SCREEN_CENTER_Y - half;
        float top = SCREEN_CENTER_Y + half;
        // UV 8–16 out of 64 is the skin's front head face; 40–48 is its hat layer, drawn just in
        // front of it.
        face(avatar, poses, left, bottom, right, top, SCREEN_FRONT_Z, 8f / 64f, 8f / 64f, 16f / 64f, 16f / 64f);
        face(avatar, poses, left, bottom, right, top, SCREEN_FRONT_Z + 0.00005f,
                40f / 64f, 8f / 64f, 48f / 64f, 16f / 64f);
    }

    private static void renderAnonymousAvatar(PoseStack poses, MultiBufferSource buffers) {
        VertexConsumer color = buffers.getBuffer(RenderType.text(WHITE_TEXTURE));
        float half = AVATAR_SIZE / 2f;
        float left = SCREEN_CENTER_X - half;
        float bottom = SCREEN_CENTER_Y - half;
        float top = SCREEN_CENTER_Y + half;
        // Dark background square, then a grey head placed a sixth of the size below the top, and a
        // shoulder band from 20% to 80% of the width.
        coloredFace(color, poses, left, bottom, left + AVATAR_SIZE, top, SCREEN_FRONT_Z, 0xFF252525);
        float head = AVATAR_SIZE * 0.375f;
        coloredFace(color, poses, SCREEN_CENTER_X - head / 2f, top - AVATAR_SIZE / 6f - head,
                SCREEN_CENTER_X + head / 2f, top - AVATAR_SIZE / 6f, SCREEN_FRONT_Z + 0.00005f, 0xFFAAAAAA);
        coloredFace(color, poses, left + AVATAR_SIZE * 0.2f, bottom + AVATAR_SIZE * 0.125f,
                left + AVATAR_SIZE * 0.8f, bottom + AVATAR_SIZE * 0.4f, SCREEN_FRONT_Z + 0.00005f, 0xFFAAAAAA);
    }

    private static void coloredFace(VertexConsumer consumer, PoseStack poses, float left, float bottom, float right, float top, float z, int color) {
        PoseStack.Pose pose = poses.last();
        // Only position, colour, UV and light are set, matching the vertex format of the text
        // render type these quads go into.
        consumer.addVertex(pose, left, bottom, z).setColor(color).setUv(0, 1).setLight(LIGHT);
        consumer.addVertex(pose, right, bottom, z).setColor(color).setUv(1, 1).setLight(LIGHT);
        consumer.addVertex(pose, right, top, z).setColor(color).setUv(1, 0).setLight(LIGHT);
        consumer.addVertex(pose, left, top, z).setColor(color).setUv(0, 0).setLight(LIGHT);
    }

    private static void face(VertexConsumer consumer, PoseStack poses, float left, float bottom, float right, float top, float z, float u0, float v0, float u1, float v1) {
        PoseStack.Pose pose = poses.last();
        // v1 goes on the bottom corners because texture v grows downward.
        consumer.addVertex(pose, left, bottom, z).setColor(-1).setUv(u0, v1).setLight(LIGHT);
        consumer.addVertex(pose, right, bottom, z).setColor(-1).setUv(u1, v1).setLight(LIGHT);
        consumer.addVertex(pose, right, top, z).setColor(-1).setUv(u1, v0).setLight(LIGHT);
        consumer.addVertex(pose, left, top, z).setColor(-1).setUv(u0, v0).setLight(LIGHT);
    }

    /**
     * A non-empty item takes priority; with no item, a null player means the anonymous silhouette.
     */
    private record Avatar(ItemStack item, UUID player) {
    }
}
