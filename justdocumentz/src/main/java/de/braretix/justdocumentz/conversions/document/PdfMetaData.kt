package de.braretix.justdocumentz.conversions.document
