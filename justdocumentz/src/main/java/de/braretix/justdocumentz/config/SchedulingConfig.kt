/*
 * Enables Spring's processing of scheduled tasks through an otherwise empty configuration class.
 */
package de.braretix.justdocumentz.config

import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling

@Configuration
@EnableScheduling
class SchedulingConfig
