// Stand-in for Create: a train's progress through its schedule (state, current entry, condition progress), enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class ScheduleRuntime {
    public enum State {
        PRE_TRANSIT, IN_TRANSIT, POST_TRANSIT
    }

    public Train train;
    public Schedule schedule;
    public boolean isAutoSchedule;
    public boolean paused;
    public boolean completed;
    public int currentEntry;
    public State state;

    List<Integer> conditionProgress = new ArrayList<>();
    List<CompoundTag> conditionContext = new ArrayList<>();

    public ScheduleRuntime(Train train) {
        this.train = train;
        reset();
    }

    /**
     * Does nothing here; Create's runtime starts a countdown that holds off its next try at
     * starting the current instruction.
     */
    public void startCooldown() {}

    public void destinationReached() {
        if (state != State.IN_TRANSIT)
            return;
        state = State.POST_TRANSIT;
        conditionProgress.clear();
        conditionContext.clear();
    }

    public void transitInterrupted() {
        if (schedule == null || state != State.IN_TRANSIT)
            return;
        state = State.PRE_TRANSIT;
    }

    public void tick(Level level) {
        if (schedule == null || paused || train.derailed || completed)
            return;
        if (currentEntry >= schedule.entries.size()) {
            currentEntry = 0;
            if (!schedule.cyclic) {
                paused = true;
                completed = true;
            }
            return;
        }
        if (state == State.POST_TRANSIT) {
            tickConditions(level);
            return;
        }
        if (state == State.PRE_TRANSIT) {
            ScheduleEntry entry = schedule.entries.get(currentEntry);
            DiscoveredPath path = entry.instruction.start(this, level);
            if (path != null) {
                train.navigation.startNavigation(path);
                state = State.IN_TRANSIT;
            }
        }
    }

    public void tickConditions(Level level) {
        List<List<ScheduleWaitCondition>> conditions = schedule.entries.get(currentEntry).conditions;
        for (int i = 0; i < conditions.size(); i++) {
            List<ScheduleWaitCondition> list = conditions.get(i);
            while (conditionProgress.size() <= i)
                conditionProgress.add(0);
            while (conditionContext.size() <= i)
                conditionContext.add(new CompoundTag());
            int progress = conditionProgress.get(i);
            if (progress >= list.size()) {
                state = State.PRE_TRANSIT;
                currentEntry++;
                return;
            }
            CompoundTag tag = conditionContext.get(i);
            ScheduleWaitCondition condition = list.get(progress);
            if (condition.tickCompletion(level, train, tag)) {
                conditionContext.set(i, new CompoundTag());
                conditionProgress.set(i, progress + 1);
            }
        }
    }

    public void setSchedule(Schedule schedule, boolean auto) {
        reset();
        this.schedule = schedule;
        currentEntry = Math.max(0, schedule.savedProgress);
        paused = false;
        isAutoSchedule = auto;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void discardSchedule() {
        train.navigation.cancelNavigation();
        reset();
    }

    private void reset() {
        paused = true;
        completed = false;
        isAutoSchedule = false;
        currentEntry = 0;
        schedule = null;
        state = State.PRE_TRANSIT;
        conditionProgress.clear();
        conditionContext.clear();
    }

    /**
     * Condition progress and context are not saved here, unlike Create, so a train waiting at a
     * stop starts its wait conditions over after a reload.
     */
    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("CurrentEntry", currentEntry);
        tag.putBoolean("AutoSchedule", isAutoSchedule);
        tag.putBoolean("Paused", paused);
        tag.putBoolean("Completed", completed);
        if (schedule != null)
            tag.put("Schedule", schedule.write(registries));
        tag.putString("State", state.name());
        return tag;
    }

    public void read(HolderLookup.Provider registries, CompoundTag tag) {
        reset();
        paused = tag.getBoolean("Paused");
        completed = tag.getBoolean("Completed");
        isAutoSchedule = tag.getBoolean("AutoSchedule");
        currentEntry = tag.getInt("CurrentEntry");
        if (tag.contains("State"))
            state = State.valueOf(tag.getString("State"));
        if (tag.contains("Schedule"))
            schedule = Schedule.fromTag(registries, tag.getCompound("Schedule"));
    }
}
