/*
 * Returns the application version as plain text for GET and HEAD requests on /version.
 */
package de.braretix.justdocumentz.controller

import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod.GET
import org.springframework.web.bind.annotation.RequestMethod.HEAD
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus

@Controller
class VersionController {

    /**
     * Injected from the just.documents.version property; the placeholder has no default, so
     * startup fails if the property is missing.
     */
    @Value("\${just.documents.version}")
    private lateinit var version: String

    /**
     * For HEAD, Spring sends the headers of the GET response without the body.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = [URL_VERSION], method = [GET, HEAD], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun getApplicationVersion(): String = version
}
