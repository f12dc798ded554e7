package com.zalsatix.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * The ConditionalGate only runs when all the conditions are met.
 * Conditions can be added, updated, and deleted in real-time through this class.
 */
public class ConditionalGate {
    /**
     * ConcurrentHashMap lets conditions change from several threads. It rejects null keys and
     * values, so put throws NullPointerException for them.
     */
    private Map<String, Boolean> conditionMap = new ConcurrentHashMap<>();
    private Runnable runnable;
    private boolean runOnUiThread;
    /**
     * True only between start() and the single execute(). Each start() therefore opens the gate at
     * most once, also when two threads complete the conditions at the same moment.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private WeakReference<Activity> activityRef;

    /***
     * Create a new ConditionalGate by passing it a desired Runnable and whether the code should
     * run on the UI thread.
     *
     * @param runnable A Runnable which will be run once all conditions are met
     * @param activityRef The Activity used to run the Runnable on the UI thread
     * @param runOnUiThread A boolean indicating if the Runnable should run on the UI thread
     */
    public ConditionalGate(@NonNull Runnable runnable, @Nullable WeakReference<Activity> activityRef, boolean runOnUiThread) {
        this.runnable = runnable;
        this.activityRef = activityRef;
        this.runOnUiThread = runOnUiThread;
    }

    /***
     * Starts the ConditionalGate and runs the Runnable right away if all conditions are already met
     */
    public void start() {
        // The flag is set before the check so that a gate whose conditions are already met, or
        // which has none, runs at once.
        running.set(true);
        tryToContinue();
    }

    /***
     * Triggers {@link ConditionalGate#shouldContinue()} and then {@link ConditionalGate#execute()}
     */
    private void tryToContinue() {
        // Every mutation ends here. Before start() and after execute() the flag is false, so
        // changes are only recorded. The flag is cleared in the same atomic step that checks it,
        // before running, so that only one caller executes and a runnable which changes
        // conditions cannot trigger itself again.
        if (shouldContinue() && running.compareAndSet(true, false))
            execute();
    }

    /***
     * Iterates through all the indexes in the condition map to verify
     * whether they're all set to continue.
     *
     * @return True if all the condition are met, false if not (any false value)
     */
    private boolean shouldContinue() {
        // An empty map yields true, so a gate with no conditions opens.
        for (Boolean isMet : conditionMap.values())
            if (!isMet)
                return false;

        return true;
    }

    /***
     * Runs the Runnable provided in the {@link ConditionalGate#ConditionalGate(Runnable, WeakReference, boolean)} constructor
     */
    private void execute() {
        // With a null activityRef the runnable runs on the calling thread even when runOnUiThread
        // is true.
        if (runOnUiThread && activityRef != null) {
            // A collected activity has no screen left to run it for, so the runnable is skipped.
            Activity activity = activityRef.get();
            if (activity != null)
                activity.runOnUiThread(runnable);
        } else
            runnable.run();
    }

    /***
     * Adds a new condition to the condition list. Restarts the validation logic.
     *
     * @param key The identifier for the new condition
     * @param value The condition by which the gate should open
     */
    public void addCondition(String key, Boolean value) {
            // put overwrites an existing key, so adding a known key acts as an update.
            conditionMap.put(key, value);
            tryToContinue();
    }

    /***
     * Updates the value of a condition in the condition list. Restarts the validation logic.
     *
     * @param key The key to update
     * @param value the new value of the key to set
     * @throws MapModificationException Fails to find a key in the map
     */
    public void updateCondition(String key, Boolean value) throws MapModificationException {
        // Unlike addCondition, only keys that already exist are accepted.
        if (!conditionMap.keySet().contains(key))
            throw new MapModificationException(key + " does not exist in the Condition list.");
        conditionMap.put(key, value);
        tryToContinue();
    }

    /***
     * Removes a condition from the condition list. Restarts the validation logic
     *
     * @param key The key to get rid of
     */
    public void removeCondition(String key) {
        // Removing the last false condition can open the gate. A missing key still causes a
        // re-check.
        conditionMap.remove(key);
        tryToContinue();
    }

    /***
     * Bulk adds a list of conditions to be added to the Map.
     * Restarts the validation logic.
     *
     * @param conditions The Map of Strings and Booleans indicating the condition to be met and
     *                   their hopefully True values.
     */
    public void addConditionList(Map<String, Boolean> conditions) {
        // Each entry is checked as it is added, in the map's iteration order. If the gate holds
        // only true values and the true entries come first, it opens before the false ones arrive.
        for (String key : conditions.keySet())
            addCondition(key, conditions.get(key));
    }

    /***
     * Bulk deletes a list of conditions to be removed from the Map.
     * Restarts the validation logic.
     *
     * @param keys A collection of keys to remove from the Map.
     */
    public void removeConditionList(Collection<String> keys) {
        // The gate may open before all of the keys have been removed.
        for (String key : keys)
            removeCondition(key);
    }

    /***
     * Checks whether the validation logic is still running
     *
     * @return true if still runnning, false if not running
     */
    public boolean isRunning() {
        return running.get();
    }

    /***
     * CheckedException that needs to be handled in code.
     * Indicates there was an error trying to modify the internal mapping,
     * and being the error mostly developer-driven, there is nothing the user can do.
     */
    public class MapModificationException extends Exception {
        /**
         * This is a non-static inner class, so it can only be created through a ConditionalGate
         * instance.
         */
        public MapModificationException(String msg) {
            super(msg);
        }

        public MapModificationException() {
            super();
        }
    }
}
