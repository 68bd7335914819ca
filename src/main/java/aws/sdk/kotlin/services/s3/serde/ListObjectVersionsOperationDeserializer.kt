/*
 * Turns the HTTP response of a list-object-versions call into a ListObjectVersionsResponse, or
 * throws an S3Exception. On success it reads the request-charged header first, then reads the
 * whole body and parses it as an XML ListVersionsResult. The parser pairs a table of field
 * descriptors with a loop that dispatches on each field's index. On a non-success status, the
 * error helper reads the body once, builds error details from it and attaches response metadata
 * before throwing.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.CommonPrefix
import aws.sdk.kotlin.services.s3.model.DeleteMarkerEntry
import aws.sdk.kotlin.services.s3.model.EncodingType
import aws.sdk.kotlin.services.s3.model.ListObjectVersionsResponse
import aws.sdk.kotlin.services.s3.model.ObjectVersion
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.serde.SdkFieldDescriptor
import aws.smithy.kotlin.runtime.serde.SdkObjectDescriptor
import aws.smithy.kotlin.runtime.serde.SerialKind
import aws.smithy.kotlin.runtime.serde.deserializeList
import aws.smithy.kotlin.runtime.serde.deserializeStruct
import aws.smithy.kotlin.runtime.serde.xml.Flattened
import aws.smithy.kotlin.runtime.serde.xml.XmlDeserializer
import aws.smithy.kotlin.runtime.serde.xml.XmlNamespace
import aws.smithy.kotlin.runtime.serde.xml.XmlSerialName

class ListObjectVersionsOperationDeserializer : HttpDeserialize<ListObjectVersionsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListObjectVersionsResponse {
        // The helper returns Nothing, so this return never completes and no builder is created for
        // failed calls.
        if (!call.response.status.isSuccess()) return throwListObjectVersionsError(context, call)

        val builder = ListObjectVersionsResponse.Builder()

        run {
            // With the header absent, requestCharged stays null; otherwise the raw header text is
            // mapped through RequestCharged.fromValue.
            call.response.headers["x-amz-request-charged"]?.let {
                builder.requestCharged = RequestCharged.fromValue(it)
            }
        }

        // When readAll yields null, body parsing is skipped and only header-derived fields are
        // set.
        call.response.body.readAll()?.also {
            deserializeListObjectVersionsOperationBody(builder, it)
        }

        // It runs after header and body values are both in the builder, and before build.
        builder.correctErrors()

        return builder.build()
    }
}

/**
 * Always throws. The body is read once and the buffered copy is reused for parsing and metadata.
 */
private suspend fun throwListObjectVersionsError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    // The copied call is used only when error parsing itself fails; the normal error path passes
    // wrappedResponse directly.
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 with no body carries no error document, so it is reported as "NotFound".
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
            // A null payload with any other status fails here, for example a 500 with an empty
            // body, and the catch below wraps it.
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        // Parsing produced no details, so metadata comes from the response alone and the original
        // failure is kept as the cause.
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // No error code has a modeled exception for this operation, so every code becomes a plain S3Exception.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    // Here the parsed details are supplied, so the exception's metadata includes the code and
    // message read from the error document.
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

/**
 * Fills the builder from the XML body; the builder already holds any header values, and repeated
 * list elements are merged into it.
 */
private fun deserializeListObjectVersionsOperationBody(builder: ListObjectVersionsResponse.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    // Versions, delete markers and common prefixes are flattened lists: each element is one entry.
    val commonPrefixesDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("CommonPrefixes"), Flattened)
    val deleteMarkersDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("DeleteMarker"), Flattened)
    val delimiterDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Delimiter"))
    val encodingTypeDescriptor = SdkFieldDescriptor(SerialKind.Enum, XmlSerialName("EncodingType"))
    val isTruncatedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, XmlSerialName("IsTruncated"))
    val keyMarkerDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("KeyMarker"))
    val maxKeysDescriptor = SdkFieldDescriptor(SerialKind.Integer, XmlSerialName("MaxKeys"))
    val nameDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Name"))
    val nextKeyMarkerDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextKeyMarker"))
    val nextVersionIdMarkerDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextVersionIdMarker"))
    val prefixDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("Prefix"))
    val versionIdMarkerDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("VersionIdMarker"))
    val versionsDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("Version"), Flattened)
    // Registering each field here gives it the index that findNextFieldIndex returns, and the name
    // and namespace traits tie the struct to the ListVersionsResult root element.
    val objDescriptor = SdkObjectDescriptor.build {
        trait(XmlSerialName("ListVersionsResult"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(commonPrefixesDescriptor)
        field(deleteMarkersDescriptor)
        field(delimiterDescriptor)
        field(encodingTypeDescriptor)
        field(isTruncatedDescriptor)
        field(keyMarkerDescriptor)
        field(maxKeysDescriptor)
        field(nameDescriptor)
        field(nextKeyMarkerDescriptor)
        field(nextVersionIdMarkerDescriptor)
        field(prefixDescriptor)
        field(versionIdMarkerDescriptor)
        field(versionsDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        // Fields are read in document order until findNextFieldIndex returns null; then the loop
        // exits through the labelled break.
        loop@while (true) {
            when (findNextFieldIndex()) {
                // This assignment replaces any earlier value rather than appending to it.
                commonPrefixesDescriptor.index -> builder.commonPrefixes = deserializer.deserializeList(commonPrefixesDescriptor) {
                    val list = mutableListOf<CommonPrefix>()
                    while (hasNextElement()) {
                        // Null elements are consumed with deserializeNull but are not added, so
                        // the list holds only parsed entries.
                        if (nextHasValue()) list.add(deserializeCommonPrefixDocument(deserializer)) else deserializeNull()
                    }
                    list
                }
                // Appending keeps entries from separate runs; for Version, DeleteMarker, Version,
                // the two Version runs are read separately and versions ends with both.
                deleteMarkersDescriptor.index -> builder.deleteMarkers = builder.deleteMarkers.orEmpty() + deserializer.deserializeList(deleteMarkersDescriptor) {
                    val list = mutableListOf<DeleteMarkerEntry>()
                    while (hasNextElement()) {
                        if (nextHasValue()) list.add(deserializeDeleteMarkerEntryDocument(deserializer)) else deserializeNull()
                    }
                    list
                }
                delimiterDescriptor.index -> builder.delimiter = deserializeString()
                // The text is mapped with EncodingType.fromValue instead of being stored raw.
                encodingTypeDescriptor.index -> builder.encodingType = EncodingType.fromValue(deserializeString())
                isTruncatedDescriptor.index -> builder.isTruncated = deserializeBoolean()
                keyMarkerDescriptor.index -> builder.keyMarker = deserializeString()
                // MaxKeys is read as an Int, so a value such as 1000 is stored as the number 1000.
                maxKeysDescriptor.index -> builder.maxKeys = deserializeInt()
                nameDescriptor.index -> builder.name = deserializeString()
                nextKeyMarkerDescriptor.index -> builder.nextKeyMarker = deserializeString()
                nextVersionIdMarkerDescriptor.index -> builder.nextVersionIdMarker = deserializeString()
                prefixDescriptor.index -> builder.prefix = deserializeString()
                versionIdMarkerDescriptor.index -> builder.versionIdMarker = deserializeString()
                // Versions use the same append rule as delete markers, so each run of Version
                // elements is added after those read before.
                versionsDescriptor.index -> builder.versions = builder.versions.orEmpty() + deserializer.deserializeList(versionsDescriptor) {
                    val list = mutableListOf<ObjectVersion>()
                    while (hasNextElement()) {
                        if (nextHasValue()) list.add(deserializeObjectVersionDocument(deserializer)) else deserializeNull()
                    }
                    list
                }
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
