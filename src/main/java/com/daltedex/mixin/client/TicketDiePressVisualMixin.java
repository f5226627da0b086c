/*
 * Adds two injections around PressVisual's transformModels. At its start the press head's model is
 * swapped, but only on frames where die presence changes. At its end the lamp instance copies the
 * head's final transform for that frame. Deletion of the visual also frees the lamp.
 */
package com.daltedex.mixin.client;

import com.daltedex.client.render.TicketDieRenderer;
import com.daltedex.ticket.TicketDieBehaviour;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.ShaftVisual;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressVisual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.OrientedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the press head model when a ticket die is installed or removed, and
 * keeps a lit lamp instance following the head's position and rotation.
 */
@Mixin(value = PressVisual.class, remap = false)
abstract class TicketDiePressVisualMixin extends ShaftVisual<MechanicalPressBlockEntity>
{
    /**
     * The press's own head instance. It is moved between instancers with stealInstance rather than
     * replaced, so PressVisual keeps animating the same object.
     */
    @Shadow @Final private OrientedInstance pressHead;
    /**
     * The die state seen on the previous frame. It starts false, so a press that has a die when
     * the visual is created swaps its head on the first frame.
     */
    @Unique private boolean dalteDex$hadDie;
    /**
     * Null whenever no lamp instance exists.
     */
    @Unique private OrientedInstance dalteDex$lamp;

    protected TicketDiePressVisualMixin(VisualizationContext context, MechanicalPressBlockEntity blockEntity,
            float partialTick)
    {
        super(context, blockEntity, partialTick);
    }

    @Inject(method = "transformModels", at = @At("HEAD"))
    private void dalteDex$chooseHead(float partialTick, CallbackInfo callback)
    {
        // Comparing with the remembered state keeps the instancer lookup and steal out of frames
        // where nothing changed.
        boolean installed = TicketDieRenderer.hasDie(blockEntity);
        if (installed == dalteDex$hadDie) {
            return;
        }
        dalteDex$hadDie = installed;
        PartialModel model = installed ? TicketDieRenderer.HEAD : AllPartialModels.MECHANICAL_PRESS_HEAD;
        instancerProvider().instancer(InstanceTypes.ORIENTED, Models.partial(model)).stealInstance(pressHead);
        Direction facing = blockState.getValue(MechanicalPressBlock.HORIZONTAL_FACING);
        // The die head uses TicketDieRenderer's rotation for the facing, and the plain head goes
        // back to the standard horizontal angle.
        float angle = installed ? TicketDieRenderer.headRotation(facing) : AngleHelper.horizontalAngle(facing);
        pressHead.rotation(Axis.YP.rotationDegrees(angle));
    }

    @Inject(method = "transformModels", at = @At("RETURN"))
    private void dalteDex$moveLampWithHead(float partialTick, CallbackInfo callback)
    {
        TicketDieBehaviour die = TicketDieBehaviour.of(blockEntity);
        // The lamp is removed when there is no die behaviour, no die, or the die is unlit. The
        // helper does nothing if no lamp exists.
        if (die == null || !die.hasDie() || !die.isLit()) {
            dalteDex$deleteLamp();
            return;
        }
        if (dalteDex$lamp == null) {
            // The lamp is created on the first lit frame and reused after that.
            dalteDex$lamp = instancerProvider()
                    .instancer(InstanceTypes.ORIENTED, Models.partial(TicketDieRenderer.LAMP)).createInstance();
            // full brightness
            dalteDex$lamp.light(0xF000F0);
        }
        // Running at RETURN means the head has already been moved for this frame. Copying its
        // position, pivot and rotation keeps the lamp locked to it during the press stroke.
        dalteDex$lamp.position(pressHead.posX, pressHead.posY, pressHead.posZ)
                .pivot(pressHead.pivotX, pressHead.pivotY, pressHead.pivotZ)
                .rotation(pressHead.rotation)
                .setChanged();
    }

    /**
     * The lamp is freed together with the visual's own instances.
     */
    @Inject(method = "_delete", at = @At("HEAD"))
    private void dalteDex$deleteLamp(CallbackInfo callback)
    {
        dalteDex$deleteLamp();
    }

    @Unique
    private void dalteDex$deleteLamp()
    {
        if (dalteDex$lamp == null) {
            return;
        }
        dalteDex$lamp.delete();
        // Clearing the field makes the next lit frame create a new lamp instead of touching a
        // deleted one.
        dalteDex$lamp = null;
    }
}
