package de.braretix.justdocumentz.conversions

/**
 * Status for a task
 */
enum class TaskStatus {
	/**
	 * job is still in progress
	 */
	PROCESSING,

	/**
	 * job is done and wasn't rejected due to unsupported file type
	 */
	PRESENT,

	/**
	 * job is done and was rejected due to unsupported file type
	 */
	UNSUPPORTED,

	/**
	 * job is done and someone should have a look at the log files.
	 */
	ERROR,
}
