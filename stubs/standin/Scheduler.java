package standin;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for a Bukkit server's scheduler (not the real server): tasks run on the tick they fall
 * due, in the order they were scheduled. The host's own tasks have no plugin.
 */
public class Scheduler implements BukkitScheduler {

    private record Task(int id, Plugin owner, Runnable body, long due) implements BukkitTask {
        @Override public int getTaskId() { return id; }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private long now;
    private int nextId = 1;

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) {
        Task task = new Task(nextId++, plugin, body, now + Math.max(1, delay));
        tasks.put(task.id, task);
        return task;
    }

    @Override public void cancelTask(int taskId) { tasks.remove(taskId); }
    @Override public void cancelTasks(Plugin plugin) { tasks.values().removeIf(t -> t.owner == plugin); }

    /** Advances one tick and runs what falls due, skipping tasks cancelled by an earlier one. */
    void tick() {
        now++;
        List<Task> due = tasks.values().stream().filter(t -> t.due <= now)
                .sorted(Comparator.comparingLong(Task::due).thenComparingInt(Task::id)).toList();
        for (Task task : due) {
            if (tasks.remove(task.id) != null) task.body.run();
        }
    }
}
