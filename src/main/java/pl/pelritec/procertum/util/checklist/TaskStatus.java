package pl.pelritec.procertum.util.checklist;

/**
 * Status zadania.
 */
public enum TaskStatus {
	/**
	 * Do zrobienia
	 */
	TODO,

	/**
	 * Porażka
	 */
	FAILED,
	
	/**
	 * Sukces
	 */
	SUCCEEDED,
}
