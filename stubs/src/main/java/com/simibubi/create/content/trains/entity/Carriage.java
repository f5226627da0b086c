// Stand-in for Create: one carriage of a train (its entity, storage and travelling points), enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;

import com.simibubi.create.content.contraptions.MountedStorageManager;

public class Carriage {
    public Train train;
    public int id;
    public boolean blocked;
    public boolean stalled;
    public int bogeySpacing;
    public MountedStorageManager storage;

    private TravellingPoint leadingPoint = new TravellingPoint();
    private TravellingPoint trailingPoint = new TravellingPoint();
    /**
     * One entity is kept here; Create keeps a carriage entity record per dimension, and
     * anyAvailableEntity searches all of them.
     */
    private WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);

    public Carriage(int bogeySpacing) {
        this.bogeySpacing = bogeySpacing;
    }

    public void setTrain(Train train) {
        this.train = train;
    }

    public void setEntity(CarriageContraptionEntity entity) {
        this.entity = new WeakReference<>(entity);
        if (entity != null)
            entity.setCarriage(this);
    }

    public CarriageContraptionEntity anyAvailableEntity() {
        CarriageContraptionEntity present = entity.get();
        return present != null && present.isAlive() ? present : null;
    }

    public TravellingPoint getLeadingPoint() {
        return leadingPoint;
    }

    public TravellingPoint getTrailingPoint() {
        return trailingPoint;
    }

    public void setPoints(TravellingPoint leading, TravellingPoint trailing) {
        this.leadingPoint = leading;
        this.trailingPoint = trailing;
    }
}
