package pl.pelritec.procertum.util.checklist;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.checklist.exception.NoSuchTaskException;

/**
 * <p>Generyczna lista zadań.</p>
 * <p>Stan zadań pamiętany jest jako obiekty taskInfo.</p> 
 *
 * @param <TaskT> Typ obiektu identyfikującego dane zadanie
 * @param <TaskInfoT> Informacja o konkretnym zadaniu
 */
public class TaskRegistry<TaskT, TaskInfoT> {
	private static final Logger LOG = LoggerFactory
			.getLogger(TaskRegistry.class);

	/**
	 * Holds one info object per task. A second putTask for the same task replaces the first.
	 */
	private HashMap<TaskT, TaskInfoT> tasks = new HashMap<TaskT, TaskInfoT>();

	/**
	 * Dodaj lub zmień informację o danym zadaniu
	 */
	public void putTask(TaskT task, TaskInfoT taskInfo) {
		// Nulls are rejected, so getTaskInfo never returns null for a task that is listed.
		if (null == task)
			throw new IllegalArgumentException("'task' mustn't be null");
		if (null == taskInfo)
			throw new IllegalArgumentException("'taskInfo' mustn't be null");

		tasks.put(task, taskInfo);

		LOG.debug("Dodano lub zmieniono zadanie (task: " + task + "; taskInfo: " + taskInfo + ")");
	}

	/**
	 * Pobierz informację o bieżącym stanie zadania
	 * @return informacja o bieżącym stanie zadania
	 * @throws NoSuchTaskException jeśli zadanie nie figuruje na liście
	 */
	public TaskInfoT getTaskInfo(TaskT task) {
		LOG.debug("pobieranie info dla zadania (task: " + task + ")");

		if (null == task)
			throw new IllegalArgumentException("'task' mustn't be null");

		// The containsKey check makes an unknown task fail with an exception instead of returning
		// null.
		if (!tasks.containsKey(task))
			throw new NoSuchTaskException(task);

		return tasks.get(task);
	}

	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		// HashMap iteration order is unspecified, so the line order can vary.
		for (Map.Entry<TaskT, TaskInfoT> entry : tasks.entrySet()){
			sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(SystemUtils.LINE_SEPARATOR);
		}
		return sb.toString();
	}

}
