package de.braretix.justdocumentz.conversions

/**
 * Thrown by a [ConversionService] when the given file can not be converted.
 */
class UnsupportedConversionException(message: String) : Exception(message)
