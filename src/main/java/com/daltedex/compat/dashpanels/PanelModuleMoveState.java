/*
 * Carries one panel module across a move. begin records the module and its owning block entity,
 * and preserve hands that instance back when the same owner receives matching incoming data,
 * keeping a copy of that data. finish then reloads the kept instance from it. The three fields are
 * shared by these calls, and begin, finish and clear reset them, so each instance tracks at most
 * one move.
 */
package com.daltedex.compat.dashpanels;

import java.lang.reflect.Method;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

// Tracks an AFN panel module while it is moved, so the incoming replacement reuses the existing instance.
public final class PanelModuleMoveState {
    /**
     * Looked up once per module class; classes without getRotation or getAngle get an access whose
     * read returns null.
     */
    private static final ClassValue<RotationAccess> ROTATION = new ClassValue<>() {
        @Override
        protected RotationAccess computeValue(Class<?> type) {
            try {
                var getter = type.getMethod("getRotation");
                return new RotationAccess(getter, getter.getReturnType().getMethod("getAngle"));
            } catch (ReflectiveOperationException unsupported) {
                return new RotationAccess(null, null);
            }
        }
    };

    private Module moving;
    private AbstractPanelBlockEntity parent;
    private CompoundTag latest;

    public void begin(Module source) {
        clear();
        if (!(source instanceof AFNPanelValue) || source.parentBlockEntity == null) return;
        var owner = source.parentBlockEntity;
        // The owner must hold a module of the same type and class under this name; the source is
        // then put back under its name.
        if (!sameType(source, owner.getModules().normalGet(source.getName()))) return;
        moving = source;
        parent = owner;
        owner.getModules().put(source.getName(), source);
    }

    public Module preserve(AbstractPanelBlockEntity owner, Module incoming, CompoundTag data) {
        if (moving == null || owner != parent || !sameType(moving, incoming)
                || !moving.getName().equals(data.getString("name"))) return null;
        latest = data.copy();
        return moving;
    }

    public boolean belongsTo(Module source, AbstractPanelBlockEntity owner) {
        return moving == source && parent == owner;
    }

    // Reload the module from the latest received data, with its current config, name, position and rotation.
    public void finish(HolderLookup.Provider registries) {
        var source = moving;
        var data = latest;
        var owner = parent;
        // State is cleared before any check, so a failed or abandoned finish leaves no move
        // behind.
        clear();
        if (source == null || data == null || owner == null
                || owner.getModules().normalGet(source.getName()) != source) return;
        var values = new CompoundTag();
        for (var value : source.getConfig().getValues()) {
            var encoded = new CompoundTag();
            value.save(encoded, registries);
            values.put(value.getId(), encoded);
        }
        // Config, name and position come from the live module and override what the incoming data
        // carried.
        data.put("config", values);
        data.putString("name", source.getName());
        data.putInt("pos_x", source.getPos().x);
        data.putInt("pos_y", source.getPos().y);
        // Rotation is replaced only when the data has a rotation key and the reflective read
        // succeeds; otherwise the data's own rotation stays.
        Integer rotation = data.contains("rotation") ? ROTATION.get(source.getClass()).read(source) : null;
        if (rotation != null) data.putInt("rotation", rotation);
        source.loadData(data, registries);
    }

    public void clear() {
        moving = null;
        parent = null;
        latest = null;
    }

    private static boolean sameType(Module left, Module right) {
        return right != null && left.type == right.type && left.getClass() == right.getClass();
    }

    private record RotationAccess(Method getter, Method angle) {
        Integer read(Module source) {
            if (getter == null || angle == null) return null;
            try { return ((Number) angle.invoke(getter.invoke(source))).intValue(); }
            catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
        }
    }
}
