// Stand-in for Create Flight Control: the altitude hold block, whose PD gains, altitude mode and preset altitude are set together.
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AltitudeHoldBlockEntity extends BlockEntity {
    public enum AltitudeMode { HOLD_CURRENT, HOLD_PRESET, MINIMUM_ALTITUDE }

    public boolean defaultEnabled;
    public double kp = 1.0;
    public double kd = 0.5;
    public AltitudeMode altitudeMode = AltitudeMode.HOLD_CURRENT;
    public boolean hasSetAltitude;
    public double presetAltitude;
    public double holdCurrentCaptureDelaySeconds = 1.0;
    public double presetAltitudeStep = 1.0;

    public AltitudeHoldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setConfig(boolean defaultEnabled, double kp, double kd, AltitudeMode altitudeMode, boolean hasSetAltitude, double presetAltitude, double holdCurrentCaptureDelaySeconds, double presetAltitudeStep) {
        this.defaultEnabled = defaultEnabled;
        this.kp = kp;
        this.kd = kd;
        this.altitudeMode = altitudeMode;
        this.hasSetAltitude = hasSetAltitude;
        this.presetAltitude = presetAltitude;
        this.holdCurrentCaptureDelaySeconds = holdCurrentCaptureDelaySeconds;
        this.presetAltitudeStep = presetAltitudeStep;
        setChanged();
    }
}
