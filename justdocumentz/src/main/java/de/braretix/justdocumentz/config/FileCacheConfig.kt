/*
 * Retry settings for downloads: up to five retries of a refused connection, ten seconds apart.
 */
package de.braretix.justdocumentz.config

import java.time.Duration

data class FileCacheConfig(
    val retryCount: Int = 5,
    val timeBetweenRetries: Duration = Duration.ofSeconds(10),
)
