/*
 * Health check base whose recorded status can be cleared on demand.
 */
package de.braretix.justdocumentz.monitoring

import org.springframework.boot.health.contributor.AbstractHealthIndicator

abstract class ResettableHealthIndicator : AbstractHealthIndicator() {
    abstract fun resetStatus()
}
