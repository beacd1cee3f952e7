/*
 * Serves a fixed JSON list of three service descriptors, each pointing to a URL prefix from the
 * constants file. Nothing is probed, so every entry reports available as true with a hard-coded
 * version.
 */
package de.braretix.justdocumentz.controller

import org.springframework.http.MediaType
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseBody

@Controller
class ServiceApiController {

    @ResponseBody
    @RequestMapping(value = [URL_SERVICES_INFO], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun getServiceInfos(): ServiceInfoResponse {
        // The later entries use positional arguments in the order name, available, version,
        // location.
        val services = listOf(
            ExternalServiceInfo(
                name = "Document Manager",
                available = true,
                version = "2.0",
                location = URL_DOCUMENT_API_V1
            ),
            ExternalServiceInfo(
                "Content Repository",
                true,
                "1.0",
                URL_CONTENT
            ),
            ExternalServiceInfo(
                "Service Manager",
                true,
                "1.0",
                URL_SERVICES_API_V1
            ),
        )

        return ServiceInfoResponse(services)
    }

    /**
     * Serialized as {"services": [...]}, with each entry carrying name, available, version and
     * location fields.
     */
    data class ServiceInfoResponse(val services: List<ExternalServiceInfo>)
    data class ExternalServiceInfo(val name: String, val available: Boolean, val version: String, val location: String)

}
