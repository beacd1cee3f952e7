package de.braretix.justdocumentz.api

import java.util.UUID

data class DocumentId(val id: UUID)
