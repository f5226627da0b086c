/*
 * Builds one Ponder scene in which a mailbox sends filter-rule text on a shared frequency and a
 * Create funnel beside a barrel receives the parsed filter. Each rule is parsed with
 * DynamicFilterRules into a real filter stack, and whether each listed item passes is decided
 * while the scene is built, by testing that stack. On a pass, the scene removes an item from the
 * barrel, spawns it beside the funnel and, for quota rules, consumes the quota on the same stack.
 * As a result, later items in a round can fail once a count runs out.
 */
package com.daltedex.client.ponder.scene;

import com.daltedex.AFNItems;
import com.daltedex.block.MailboxMode;
import com.daltedex.dynamicfilter.DynamicFilterData;
import com.daltedex.dynamicfilter.DynamicFilterItemStack;
import com.daltedex.dynamicfilter.DynamicFilterRules;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dynamic filtering showcase scenes.
 */
public final class DynamicFilterScenes {
    /**
     * One frequency string serves both the mailbox board and filter slot 0, which is what links
     * them in the scene.
     */
    private static final String FREQUENCY = "food";

    /**
     * The class only holds static scene code and is never instantiated.
     */
    private DynamicFilterScenes() {}

    /** Shows a series of filter rules sent from a mailbox to a Create funnel and which barrel items pass each one. */
    public static void filtering(SceneBuilder s, SceneBuildingUtil u) {
        s.title("dynamic_filter_filtering", "Dynamic Filtering");
        s.configureBasePlate(0, 0, 7);
        BlockPos lever = u.grid().at(0, 1, 3);
        BlockPos mailbox = u.grid().at(1, 1, 3);
        BlockPos barrel = u.grid().at(4, 2, 2);
        BlockPos funnel = u.grid().at(3, 2, 2);
        Vec3 authoringInterface = u.vector().of(3.45, 2.80, 2.50);

        // Item names come from the hover name, so rule text built from them matches the names in
        // the client's language.
        String apple = new ItemStack(Items.APPLE).getHoverName().getString();
        String bread = new ItemStack(Items.BREAD).getHoverName().getString();
        AFNPonderSceneSupport.installMailboxFrequency(s, u, mailbox, true, AFNPonderSceneSupport.board(FREQUENCY));
        // Apples go in slot 0 and bread in slot 1. demonstrate relies on this mapping when it
        // removes passed items.
        s.world().modifyBlockEntity(barrel, BarrelBlockEntity.class, i -> {
            i.setItem(0, new ItemStack(Items.APPLE, 8));
            i.setItem(1, new ItemStack(Items.BREAD, 8));
        });
        // The funnel starts with a filter that carries only the frequency and no rules.
        setFilter(s, u, funnel, emptyFilter());
        s.showBasePlate();
        s.world().showSection(u.select().fromTo(lever, mailbox), Direction.DOWN);
        s.world().showSection(u.select().fromTo(3, 1, 2, 4, 2, 2), Direction.DOWN);
        s.idle(15);
        s.overlay().showText(55).text("Mailbox and filter share frequency: " + FREQUENCY).pointAt(u.vector().topOf(mailbox)).placeNearTarget();
        s.overlay().showFilterSlotInput(authoringInterface, Direction.UP, 40);
        s.idle(65);

        // Each call runs one round. The trailing items are attempted in order, so the last round
        // tries apple three times and bread twice against counts of 2 and 1.
        demonstrate(s, u, lever, mailbox, barrel, funnel, "%1$s", apple, bread, Items.APPLE, Items.BREAD);
        demonstrate(s, u, lever, mailbox, barrel, funnel, "minecraft:bread", apple, bread, Items.APPLE, Items.BREAD);
        demonstrate(s, u, lever, mailbox, barrel, funnel, "{%1$s, %2$s}", apple, bread, Items.APPLE, Items.BREAD);
        // The first line switches the rule to deny mode; the item line follows after the newline.
        demonstrate(s, u, lever, mailbox, barrel, funnel, "mode:deny\n%1$s", apple, bread, Items.APPLE, Items.BREAD);
        demonstrate(s, u, lever, mailbox, barrel, funnel, "{%1$s:2, %2$s:1}", apple, bread, Items.APPLE, Items.APPLE, Items.BREAD, Items.APPLE, Items.BREAD);
    }

    private static void demonstrate(
            SceneBuilder s,
            SceneBuildingUtil u,
            BlockPos lever,
            BlockPos mailbox,
            BlockPos barrel,
            BlockPos funnel,
            String template,
            String apple,
            String bread,
            Item... expected
    ) {
        // Positional placeholders insert the item names: "%1$s" becomes the apple name and "{%1$s,
        // %2$s}" lists both, while "minecraft:bread" has no placeholders and passes through
        // unchanged.
        String rule = template.formatted(apple, bread);
        // Parsing happens before anything is shown, so a bad rule stops scene building instead of
        // showing a broken round.
        ItemStack filter = parseFilter(s, rule);

        // Item entities from the previous round are removed so only this round's outputs are
        // visible.
        s.world().modifyEntities(ItemEntity.class, Entity::discard);
        AFNPonderSceneSupport.setMailboxContent(s, u, mailbox, rule);
        // The text stays longer for longer rounds: 40 ticks plus 18 per attempt, for example 40 +
        // 5×18 = 130 ticks in the quota round.
        s.overlay().showText(40 + expected.length * 18).text(template, apple, bread).attachKeyFrame()
                .pointAt(u.vector().topOf(mailbox)).placeNearTarget();
        s.idle(10);
        s.overlay().showControls(u.vector().topOf(lever), Pointing.DOWN, 20).rightClick();
        s.idle(6);
        // The filter is swapped while the lever is on and the mailbox is transmitting, then both
        // are switched off, so the change reads as the effect of one pulse.
        s.world().toggleRedstonePower(u.select().position(lever));
        AFNPonderSceneSupport.setMailboxState(s, mailbox, MailboxMode.TRANSMIT, true);
        setFilter(s, u, funnel, filter);
        s.overlay().showLine(PonderPalette.BLUE, u.vector().topOf(mailbox), u.vector().topOf(funnel), 20);
        s.idle(6);
        s.world().toggleRedstonePower(u.select().position(lever));
        AFNPonderSceneSupport.setMailboxState(s, mailbox, MailboxMode.TRANSMIT, false);

        for (Item item : expected) {
            ItemStack stack = new ItemStack(item);
            // The test runs during scene building, not during playback, so each pass or fail is
            // fixed when the scene is created.
            if (new DynamicFilterItemStack(filter).test(null, stack, false)) {
                // The quota is consumed on the same stack that later tests use, and the funnel is
                // updated so it shows the reduced counts.
                if (DynamicFilterData.hasQuotas(filter)) {
                    DynamicFilterData.consumeQuota(filter, stack);
                    setFilter(s, u, funnel, filter);
                }
                // Any item other than an apple maps to slot 1; only apples and bread appear in
                // these rounds.
                s.world().modifyBlockEntity(barrel, BarrelBlockEntity.class, i -> i.removeItem(item == Items.APPLE ? 0 : 1, 1));
                new CreateSceneBuilder(s).world().flapFunnel(funnel, false);
                // The item appears just west of the funnel and drifts further west, away from the
                // barrel.
                s.world().createItemEntity(u.vector().centerOf(funnel).add(-0.55, -0.35, 0), new Vec3(-0.09, 0, 0), stack);
                s.effects().indicateSuccess(funnel);
            } else {
                // A new key object for each failure gives every red outline its own identity, so
                // repeated failures do not merge into one outline.
                s.overlay().showOutline(PonderPalette.RED, new Object(), u.select().position(barrel), 12);
            }
            s.idle(18);
        }
        s.idle(26);
    }

    private static ItemStack emptyFilter() {
        // The new filter has only the frequency board in slot 0 and no rules; both the starting
        // funnel and every parsed filter begin from it.
        ItemStack stack = new ItemStack((ItemLike) AFNItems.DYNAMIC_FILTER.get());
        DynamicFilterData.setFrequency(stack, 0, AFNPonderSceneSupport.board(FREQUENCY));
        return stack;
    }

    /**
     * Missing parts of the parsed document fall back to defaults: no mode means WHITELIST_DISJ and
     * no attributes means an empty list. Quotas are written only when the document is a quota
     * rule. A SyntaxException is rethrown as IllegalStateException with the offending rule in the
     * message.
     */
    private static ItemStack parseFilter(SceneBuilder s, String rule) {
        ItemStack filter = emptyFilter();
        try {
            DynamicFilterRules.Document document = DynamicFilterRules.parse(
                    rule, s.world().getHolderLookupProvider());
            filter.set(
                    AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE,
                    document.mode() == null
                            ? AttributeFilterWhitelistMode.WHITELIST_DISJ
                            : document.mode());
            filter.set(
                    AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES,
                    document.attributes() == null ? List.of() : document.attributes());
            DynamicFilterData.setLists(filter, document.names(), document.items(), document.tags());
            if (document.isQuota()) {
                DynamicFilterData.setQuotas(filter, document.quotas(), document.totalLimit());
            }
            return filter;
        } catch (DynamicFilterRules.SyntaxException exception) {
            throw new IllegalStateException("Invalid Ponder filter rule: " + rule, exception);
        }
    }

    private static void setFilter(SceneBuilder s, SceneBuildingUtil u, BlockPos funnel, ItemStack filter) {
        // A copy is handed to the scene, so later quota consumption on the working stack does not
        // change filters already set for earlier steps.
        new CreateSceneBuilder(s).world().setFilterData(u.select().position(funnel), FunnelBlockEntity.class, filter.copy());
        // The amount fields are rewritten on every update, so the funnel always shows a filter
        // amount of 1 with UpTo off, in line with the one-item removal for each pass.
        s.world().modifyBlockEntityNBT(u.select().position(funnel), FunnelBlockEntity.class, nbt -> {
            nbt.putInt("FilterAmount", 1);
            nbt.putBoolean("UpTo", false);
        });
    }
}
