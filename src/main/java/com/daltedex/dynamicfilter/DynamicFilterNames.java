/*
 * Decides whether a stack's hover name matches a stored name. It tries case-insensitive text
 * first, then the stored translation key, then LogisticsItemResolver.
 */
package com.daltedex.dynamicfilter;

import com.daltedex.logistics.LogisticsItemResolver;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

final class DynamicFilterNames {
    private DynamicFilterNames() {}

    static boolean matches(String name, ItemStack stack) {
        return matches(name, "", stack);
    }

    static boolean matches(String name, String translationKey, ItemStack stack) {
        // A null or blank name, or an empty stack, matches nothing.
        if (name == null || name.isBlank() || stack.isEmpty()) {
            return false;
        }
        Component actual = stack.getHoverName();
        if (actual.getString().equalsIgnoreCase(name)) {
            return true;
        }
        String key = translationKey(actual);
        if (key.isEmpty()) {
            return false;
        }
        // A stored key equal to the stack's key matches even when the rendered texts differ, as
        // with a name shown in another language.
        if (!translationKey.isEmpty() && key.equals(translationKey)) {
            return true;
        }
        return LogisticsItemResolver.matchesTranslatedName(key, name);
    }

    /**
     * Returns "" when the name has siblings, is not translatable, or has arguments, as with a
     * literal custom name.
     */
    static String translationKey(Component name) {
        return name.getSiblings().isEmpty()
            && name.getContents() instanceof TranslatableContents translated
            && translated.getArgs().length == 0
            ? translated.getKey()
            : "";
    }
}
