// Stand-in for Create: one packager's share of an order (item, remaining count, address), enough for the mod's code to run.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import net.minecraft.world.item.ItemStack;

public final class PackagingRequest {
    private final ItemStack item;
    private int count;
    private final String address;
    private final int linkIndex;
    private boolean finalLink;
    private int packageCounter;
    private final int orderId;
    private final PackageOrderWithCrafts context;

    public PackagingRequest(ItemStack item, int count, String address, int linkIndex, boolean finalLink,
        int packageCounter, int orderId, PackageOrderWithCrafts context) {
        this.item = item;
        this.count = count;
        this.address = address;
        this.linkIndex = linkIndex;
        this.finalLink = finalLink;
        this.packageCounter = packageCounter;
        this.orderId = orderId;
        this.context = context;
    }

    public static PackagingRequest create(ItemStack item, int count, String address, int linkIndex,
        boolean finalLink, int packageCount, int orderId, PackageOrderWithCrafts context) {
        return new PackagingRequest(item, count, address, linkIndex, finalLink, packageCount, orderId, context);
    }

    public ItemStack item() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void subtract(int toSubtract) {
        count = Math.max(0, count - toSubtract);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public String address() {
        return address;
    }

    public int linkIndex() {
        return linkIndex;
    }

    public boolean finalLink() {
        return finalLink;
    }

    public void setFinalLink(boolean finalLink) {
        this.finalLink = finalLink;
    }

    public int packageCounter() {
        return packageCounter;
    }

    public void incrementPackageCounter() {
        packageCounter++;
    }

    public int orderId() {
        return orderId;
    }

    public PackageOrderWithCrafts context() {
        return context;
    }
}
