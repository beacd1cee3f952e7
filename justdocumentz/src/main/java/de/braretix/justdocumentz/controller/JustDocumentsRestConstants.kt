/*
 * Path variable names and URL templates shared by the controllers. The templates are built from
 * the name constants, so each {} placeholder matches the value used in @PathVariable.
 */
package de.braretix.justdocumentz.controller

const val PARAM_DOCUMENT_ID: String = "documentId"
const val PARAM_DOCUMENT_TYPE: String = "documentType"
const val PARAM_DOCUMENT_RESOURCE: String = "resourceName"
const val PARAM_PREVIEW_ID: String = "previewId"

const val URL_VERSION: String = "/version"

const val URL_DOCUMENT_API_V1: String = "/api/v1/document"

const val URL_DOCUMENT_API_DOCUMENTS = "/api/v1/documents"

/**
 * The root URL to serve content (here: the preview directories) from.
 */
const val URL_CONTENT = "/content"

const val URL_DOCUMENT_API_FETCH = "$URL_CONTENT/{$PARAM_DOCUMENT_ID}/{$PARAM_DOCUMENT_TYPE}"
const val URL_DOCUMENT_API_FETCH_RESOURCE = "$URL_DOCUMENT_API_FETCH/{$PARAM_DOCUMENT_RESOURCE:.*}"
const val URL_DOCUMENT_API_DELETE_PREVIEW_SOURCES = "$URL_DOCUMENT_API_DOCUMENTS/deletePreviewSources"

const val URL_SERVICES_API_V1 = "/api/v1/services"

/**
 * Service info containing available external services
 */
const val URL_SERVICES_INFO: String = "$URL_SERVICES_API_V1/info"

const val URL_CONVERSIONS: String = "/conversions"
/**
 * For /conversions/abc.converted.mp4, previewId is abc; the fixed suffix decides whether the video
 * or the cover endpoint matches.
 */
const val URL_CONVERSIONS_FETCH_CONVERTED_VIDEO = "$URL_CONVERSIONS/{$PARAM_PREVIEW_ID:.*}.converted.mp4"
const val URL_CONVERSIONS_FETCH_VIDEO_COVER = "$URL_CONVERSIONS/{$PARAM_PREVIEW_ID:.*}.converted_cover.png"
