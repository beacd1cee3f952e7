/*
 * Unchecked exception for a file missing on the storage server; it carries the URL and the cause.
 */
package de.braretix.justdocumentz.common

class StorageServerFileNotFoundException(remoteUrl: String, cause: Throwable) :
    RuntimeException("Did not find file on storage server. remoteUrl: $remoteUrl", cause)
