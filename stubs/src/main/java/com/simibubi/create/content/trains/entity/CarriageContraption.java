// Stand-in for Create: the contraption of a train carriage (seats, conductor seats, controls), enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.contraptions.Contraption;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class CarriageContraption extends Contraption {
    public Map<BlockPos, Couple<Boolean>> conductorSeats = new HashMap<>();
    private final Map<UUID, Integer> seatMapping = new HashMap<>();
    private final java.util.List<BlockPos> seats = new java.util.ArrayList<>();
    private Direction assemblyDirection = Direction.NORTH;
    private final Map<BlockPos, Direction> controls = new HashMap<>();

    public CarriageContraption() {}

    public CarriageContraption(Direction assemblyDirection) {
        this.assemblyDirection = assemblyDirection;
    }

    public Direction getAssemblyDirection() {
        return assemblyDirection;
    }

    public void addSeat(BlockPos localPos) {
        seats.add(localPos);
    }

    public void seat(UUID passenger, int seatIndex) {
        seatMapping.put(passenger, seatIndex);
    }

    public BlockPos getSeatOf(UUID entityId) {
        Integer index = seatMapping.get(entityId);
        if (index == null || index < 0 || index >= seats.size())
            return null;
        return seats.get(index);
    }

    public void addControls(BlockPos localPos, Direction facing) {
        controls.put(localPos, facing);
    }

    /** Whether the controls at this position face the given way. */
    public boolean inControl(BlockPos pos, Direction direction) {
        // Controls count here only if they were added by hand; Create's carriage contraption finds
        // them among the blocks it assembled.
        return controls.get(pos) == direction;
    }
}
