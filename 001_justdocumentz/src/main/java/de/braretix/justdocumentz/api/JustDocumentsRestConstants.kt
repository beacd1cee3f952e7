package de.braretix.justdocumentz.api

const val PARAM_DOCUMENT_ID = "documentId"
const val PARAM_DOCUMENT_TYPE = "documentType"
const val PARAM_DOCUMENT_RESOURCE = "resourceName"
const val PARAM_PREVIEW_ID = "previewId"
const val URL_VERSION = "/version"

const val URL_DOCUMENT_API_V1 = "/api/v1/document"

const val URL_DOCUMENT_API_DOCUMENTS = "/api/v1/documents"

const val URL_CONTENT = "/content"
const val URL_DOCUMENT_API_FETCH = "$URL_CONTENT/{$PARAM_DOCUMENT_ID}/{$PARAM_DOCUMENT_TYPE}"
const val URL_DOCUMENT_API_FETCH_RESOURCE = "$URL_CONTENT/{$PARAM_DOCUMENT_ID}/{$PARAM_DOCUMENT_TYPE}/{$PARAM_DOCUMENT_RESOURCE:.*}"

const val URL_DOCUMENT_API_DELETE_PREVIEW_SOURCES = "$URL_DOCUMENT_API_DOCUMENTS/deletePreviewSources"

const val URL_SERVICES_API_V1 = "/api/v1/services"

const val URL_SERVICES_INFO = "$URL_SERVICES_API_V1/info"

const val URL_CONVERSIONS = "/conversions"
const val URL_CONVERSIONS_FETCH_CONVERTED_VIDEO =
    "$URL_CONVERSIONS/{$PARAM_PREVIEW_ID:.*}.converted.mp4"

const val URL_CONVERSIONS_FETCH_VIDEO_COVER =
    "$URL_CONVERSIONS/{$PARAM_PREVIEW_ID:.*}.converted_cover.png"
