/*
 * Pure layout arithmetic for panel content: centered places a content box in the middle of an
 * area, and radio builds on it to position an avatar, a name and a body box, either stacked
 * vertically or side by side. Nothing is clamped, so content larger than the area gets negative
 * offsets.
 */
package com.daltedex.compat.dashpanels;

public final class PanelDisplayLayout {
    private PanelDisplayLayout() {}

    public record Box(float x, float y, float width, float height) {
        public float right() {
            return x + width;
        }

        public float bottom() {
            return y + height;
        }
    }

    public record Radio(Box avatar, Box name, Box body) {}

    /**
     * Example: a 40 by 10 box in a 100 by 50 area lands at (30, 20).
     */
    public static Box centered(float width, float height, float contentWidth, float contentHeight) {
        return new Box((width - contentWidth) * 0.5F, (height - contentHeight) * 0.5F,
            contentWidth, contentHeight);
    }

    public static Radio radio(float width, float height, boolean stacked, float avatarSize, float nameWidth,
                       float nameHeight, float bodyWidth, float bodyHeight) {
        // The 3-unit gap between name and body appears only when there is a body to show; a
        // zero-height body leaves no trailing gap below the name.
        float gap = bodyHeight > 0F ? 3F : 0F;
        // Stacked: avatar, name and body are each centered on one vertical axis, with a fixed
        // 3-unit gap under the avatar.
        if (stacked) {
            float groupWidth = Math.max(avatarSize, Math.max(nameWidth, bodyWidth));
            float groupHeight = avatarSize + 3F + nameHeight + gap + bodyHeight;
            Box group = centered(width, height, groupWidth, groupHeight);
            float centerX = group.x() + groupWidth * 0.5F;
            float nameY = group.y() + avatarSize + 3F;
            return new Radio(
                new Box(centerX - avatarSize * 0.5F, group.y(), avatarSize, avatarSize),
                new Box(centerX - nameWidth * 0.5F, nameY, nameWidth, nameHeight),
                new Box(centerX - bodyWidth * 0.5F, nameY + nameHeight + gap, bodyWidth, bodyHeight));
        }
        // Side by side: the avatar sits left of a text column with a 5-unit gap. Avatar and text
        // block are each vertically centered in the group, and name and body are centered
        // horizontally within the column. Example: area 100 by 50, avatar 16, name 30 by 8 and no
        // body give a 51 by 16 group at (24.5, 17), with the avatar at (24.5, 17) and the name at
        // (45.5, 21).
        float textWidth = Math.max(nameWidth, bodyWidth);
        float textHeight = nameHeight + gap + bodyHeight;
        float groupWidth = avatarSize + 5F + textWidth;
        float groupHeight = Math.max(avatarSize, textHeight);
        Box group = centered(width, height, groupWidth, groupHeight);
        float textX = group.x() + avatarSize + 5F;
        float textY = group.y() + (groupHeight - textHeight) * 0.5F;
        return new Radio(
            new Box(group.x(), group.y() + (groupHeight - avatarSize) * 0.5F, avatarSize, avatarSize),
            new Box(textX + (textWidth - nameWidth) * 0.5F, textY, nameWidth, nameHeight),
            new Box(textX + (textWidth - bodyWidth) * 0.5F, textY + nameHeight + gap,
                bodyWidth, bodyHeight));
    }
}
