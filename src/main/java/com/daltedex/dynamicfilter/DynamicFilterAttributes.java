/*
 * Registers the mod's item attribute types in Create's attribute type registry under the
 * create_afn namespace. register must be given the mod event bus so that deferred entries such as
 * name are created.
 */
package com.daltedex.dynamicfilter;

import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttributeType;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DynamicFilterAttributes {
    public static final DeferredRegister<ItemAttributeType> TYPES =
        DeferredRegister.create(CreateRegistries.ITEM_ATTRIBUTE_TYPE, "create_afn");

    /**
     * Resolves to the name attribute type only once the registry has been populated.
     */
    public static final DeferredHolder<ItemAttributeType, ItemAttributeType> NAME =
        TYPES.register("name", DynamicFilterNameAttribute.Type::new);

    private DynamicFilterAttributes() { }

    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
    }
}
