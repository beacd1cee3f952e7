/*
 * Conversion categories whose availability is tracked separately.
 */
package de.braretix.justdocumentz.monitoring

enum class ConversionType {
    DOCUMENT,
    VIDEO,
}
