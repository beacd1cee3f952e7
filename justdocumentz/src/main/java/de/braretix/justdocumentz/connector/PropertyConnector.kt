package de.braretix.justdocumentz.connector

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * This connector uses the [RefreshScope] to force the appropriate configuration values to
 * be refreshed
 */
@RefreshScope
@Service
class PropertyConnector(
    @Value("\${just.drive.virusScannerEnabled}")
    val virusScannerEnabled: Boolean
)
