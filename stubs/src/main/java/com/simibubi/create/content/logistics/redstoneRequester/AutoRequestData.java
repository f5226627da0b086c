// Stand-in for Create: the stored request of a redstone requester or shop cloth (order, address, target), enough for the mod's code to run.
package com.simibubi.create.content.logistics.redstoneRequester;

import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import net.minecraft.core.BlockPos;

public record AutoRequestData(PackageOrderWithCrafts encodedRequest, String encodedTargetAddress,
    BlockPos targetOffset, String targetDim, boolean isValid) {

    public AutoRequestData() {
        this(PackageOrderWithCrafts.empty(), "", BlockPos.ZERO, "null", false);
    }

    public static class Mutable {
        public PackageOrderWithCrafts encodedRequest = PackageOrderWithCrafts.empty();
        public String encodedTargetAddress = "";
        public BlockPos targetOffset = BlockPos.ZERO;
        public String targetDim = "null";
        public boolean isValid = false;

        public Mutable() {}

        public Mutable(AutoRequestData data) {
            encodedRequest = data.encodedRequest;
            encodedTargetAddress = data.encodedTargetAddress;
            targetOffset = data.targetOffset;
            targetDim = data.targetDim;
            isValid = data.isValid;
        }

        public AutoRequestData toImmutable() {
            return new AutoRequestData(encodedRequest, encodedTargetAddress, targetOffset, targetDim, isValid);
        }
    }
}
