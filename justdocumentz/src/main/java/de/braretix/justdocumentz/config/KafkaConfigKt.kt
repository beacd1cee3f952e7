/*
 * Holds seven days in milliseconds as a string, the form topic configs accept.
 */
@file:JvmName("KafkaConfigKt")

package de.braretix.justdocumentz.config

const val SEVEN_DAYS_IN_MS = "604800000"
