/*
 * Pairs a conversion task with its new status and the component that raised the change.
 */
package de.braretix.justdocumentz.events

import de.braretix.justdocumentz.api.ConversionTask
import de.braretix.justdocumentz.conversions.TaskStatus

data class ConversionStatusChangeEvent(
    val source: Any,
    val task: ConversionTask,
    val status: TaskStatus
)
