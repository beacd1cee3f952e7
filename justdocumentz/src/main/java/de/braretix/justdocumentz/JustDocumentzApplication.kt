/*
 * Starts the Spring Boot application with the command-line arguments and scans its package tree
 * for configuration-properties classes.
 */
package de.braretix.justdocumentz

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.runApplication

@ConfigurationPropertiesScan
@SpringBootApplication
class JustDocumentzApplication

fun main(args: Array<String>) {
    runApplication<JustDocumentzApplication>(*args)
}
