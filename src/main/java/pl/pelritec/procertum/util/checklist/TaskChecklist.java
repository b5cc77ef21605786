package pl.pelritec.procertum.util.checklist;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.checklist.exception.NoSuchTaskException;
import pl.pelritec.procertum.util.checklist.exception.TaskCheckException;

/**
 * Lista sprawdzania zadań ({@link TaskStatus}). getTaskInfo() wywołany dla zadania
 * nie figurującego na liście rzuca wyjątek {@link NoSuchTaskException}.
 */
public class TaskChecklist<TaskT> extends TaskRegistry<TaskT, TaskStatus> {
	private static final Logger LOG = LoggerFactory.getLogger(TaskChecklist.class);
	
	/**
	 * Dodaj grupę nowych zadań
	 * 
	 * @param tasks
	 *            Identyfikator zadania np. {@link pl.pelritec.procertum.util.checklist.signature.SignatureVerificationStep}
	 */
	public void putTasks(TaskT...tasks) {
		LOG.debug("Dodawanie grupy zadań...");
		if (tasks == null)
			throw new IllegalArgumentException("'tasks' mustn't be null");

		for (TaskT task : tasks)
			putTask(task, TaskStatus.TODO);
		
		LOG.debug("Dodano grupę zadań");
	}

	/**
	 * Czy wymieniona grupa zadań posiada wskazany status
	 * 
	 * @param requiredStatus
	 *            wymagany status
	 * @param tasks
	 *            Identyfikatory zadań
	 * @throws TaskCheckException
	 *             Jeśli przynajmniej jedno zadanie nie posiada wymaganego
	 *             statusu; Jeśli przynajmniej jedno zadanie nie figuruje na
	 *             liście
	 */
	@SneakyThrows
	public void require(TaskStatus requiredStatus, TaskT... tasks) throws TaskCheckException {
		// Tasks are checked in argument order and the first failure throws. An empty list passes.
		// @SneakyThrows lets the checked TaskCheckException out without a throws clause.
		LOG.debug("Czy wszystkie zadania mają wymagany status (wymagany status: " + requiredStatus + ")");
		for (TaskT task : tasks) {
			try {
				TaskStatus actualStatus = getTaskInfo(task);
				// A null requiredStatus never matches, so any listed task fails the check.
				if (actualStatus.equals(requiredStatus)) {
					LOG.debug("Zadanie '" + task + "' ma wymagany status");
					continue;
				}
				throw new TaskCheckException("Task doesn't have required status (task: " + task + "; required status: "
						+ requiredStatus + "; actual status: " + actualStatus + ")");
			} catch (NoSuchTaskException e) {
				// The missing-task case is rethrown as TaskCheckException, keeping the original as
				// the cause.
				throw new TaskCheckException("Task is not on the check list (task: " + task + ")", e);
			}
		}
	}
}
