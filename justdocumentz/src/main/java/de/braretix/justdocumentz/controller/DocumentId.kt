/*
 * Request body element holding one document UUID in its id field.
 */
package de.braretix.justdocumentz.controller

import java.util.UUID

data class DocumentId(val id: UUID)
