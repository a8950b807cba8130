// Stand-in for the game server's API: tasks run by tick on the host's thread; asynchronous ones on a thread of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), 0);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick, 0);
        // The task runs at once on a new daemon thread and is never added to the task list, so
        // cancel and cancelTasks do not reach it, unlike the real scheduler.
        Thread thread = new Thread(task, plugin.getName() + " async task");
        thread.setDaemon(true);
        thread.start();
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.owner == plugin) {
                t.cancel();
            }
        });
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (!t.isCancelled() && t.nextRun <= currentTick) {
                try {
                    t.task.run();
                } catch (RuntimeException e) {
                    t.owner.getLogger().log(Level.WARNING, "Task of " + t.owner.getName() + " threw", e);
                }
                if (t.period > 0) {
                    t.nextRun += t.period;
                } else {
                    t.cancel();
                }
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
