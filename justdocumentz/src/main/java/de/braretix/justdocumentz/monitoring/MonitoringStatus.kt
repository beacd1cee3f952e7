/*
 * Outcome of one finished task, as kept in the recent-results window.
 */
package de.braretix.justdocumentz.monitoring

enum class MonitoringStatus { OK, ERROR }
