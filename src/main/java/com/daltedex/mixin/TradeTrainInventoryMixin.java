/*
 * Runs at the start of Create's contraption interaction handling and acts only on train carriages.
 * Setting a return value here ends the interaction as handled, so Create's own handling never
 * runs. Burner clicks go first and work on both sides; everything after needs a server player on a
 * carriage whose train TrainTrades reports as locked. Seat and controls refusals notify the
 * player, while blocked storage clicks are swallowed silently.
 */
package com.daltedex.mixin;

import com.daltedex.trading.train.TrainTrades;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts interaction with a carriage before Create handles it. Burner
 * interaction is handled first. On a locked commercial train the trader's
 * seat is always denied, controls and conductor seats are denied to players
 * who cannot change the timetable, and mounted item or fluid storage is
 * blocked for players who cannot manage the train.
 */
@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class TradeTrainInventoryMixin {
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void afn$protectPrivateTrainInteraction(Player player, BlockPos localPos, Direction side,
                                                    InteractionHand hand, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof CarriageContraptionEntity ce)) return;
        // Checked before the server-player test, so burner interaction is also handled on the
        // client.
        if (TrainTrades.interactWithBurner(ce, player, hand, localPos)) { cir.setReturnValue(true); return; }
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!((Object) ce.getContraption() instanceof CarriageContraption contraption)) return;
        // A carriage entity with no carriage attached has no train to check.
        if (ce.getCarriage() == null) return;
        Train train = ce.getCarriage().train;
        if (!TrainTrades.locked(train)) return;

        UUID conductor = TrainTrades.conductorFor(ce);
        StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);
        // True only when the click lands exactly on the conductor's seat, e.g. conductor seated at
        // local (0,1,2) and a click at (0,1,2); with no conductor it is false.
        boolean traderSeat = conductor != null && localPos.equals(contraption.getSeatOf(conductor));
        boolean controls = info != null && info.state().getBlock() instanceof ControlsBlock;
        // The trader's seat is refused to everyone, even players who may change the timetable;
        // controls and conductor seats are refused only without timetable rights.
        if (traderSeat || ((controls || contraption.conductorSeats.containsKey(localPos))
                && !TrainTrades.canChangeTimetable(train, serverPlayer))) {
            TrainTrades.deny(serverPlayer); cir.setReturnValue(true); return;
        }
        // Players who can manage the train fall through to Create's normal handling.
        if (TrainTrades.canManage(train, player)) return;
        MountedStorageManager storage = contraption.getStorage();
        // Item storage is checked first and the fluid storage map is null-checked; a match cancels
        // Create's handling so the storage does not open, without a denial message.
        if (storage.getAllItemStorages().containsKey(localPos)
                || (storage.getFluids() != null && storage.getFluids().storages.containsKey(localPos)))
            cir.setReturnValue(true);
    }
}
