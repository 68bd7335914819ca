/*
 * Turns the HTTP response of a list-metrics-configurations call into a
 * ListBucketMetricsConfigurationsResponse, or into a thrown S3Exception. The status decides the
 * path. A failing status goes to the private error function. A success sends the body bytes to the
 * private body function, which fills a response builder from the XML result element; the builder
 * is then passed through correctErrors and built. Both helpers are private, so this class is their
 * only caller in this file.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.ListBucketMetricsConfigurationsResponse
import aws.sdk.kotlin.services.s3.model.MetricsConfiguration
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

/**
 * Holds no state, so one instance can handle any number of calls.
 */
internal class ListBucketMetricsConfigurationsOperationDeserializer() : HttpDeserialize<ListBucketMetricsConfigurationsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListBucketMetricsConfigurationsResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwListBucketMetricsConfigurationsError(context, call)

        val builder = ListBucketMetricsConfigurationsResponse.Builder()
        // A null body skips parsing, and the response is built from an untouched builder.
        response.body.readAll()?.let { payload -> deserializeListBucketMetricsConfigurationsOperationBody(builder, payload) }
        builder.correctErrors()
        return builder.build()
    }
}

/**
 * Always throws. The body is read once and the buffered copy is reused for parsing and metadata.
 */
private suspend fun throwListBucketMetricsConfigurationsError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    // Exceptions from both checkNotNull and parseS3ErrorResponse land in the catch, so an empty
    // non-404 body and an unparsable body both end as the same parse-failure S3Exception, with the
    // original exception as its cause.
    val errorDetails = try {
        // A 404 with no body carries no error document, so it is reported as "NotFound".
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
            // For example, a 500 with no body reaches this check and throws IllegalStateException
            // with this message.
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // No error code has a modeled exception for this operation, so every code becomes a plain S3Exception.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    // Metadata comes from the wrapped response holding the buffered body, together with the parsed
    // details, and is attached before the throw.
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

private fun deserializeListBucketMetricsConfigurationsOperationBody(builder: ListBucketMetricsConfigurationsResponse.Builder, payload: ByteArray) {
    val deserializer = XmlDeserializer(payload)
    // Each descriptor's name must match its XML element name exactly; unmatched elements fall
    // through to skipValue.
    val continuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("ContinuationToken"))
    val isTruncatedDescriptor = SdkFieldDescriptor(SerialKind.Boolean, XmlSerialName("IsTruncated"))
    // Each MetricsConfiguration element directly under the result is one entry of the list.
    val metricsConfigurationListDescriptor = SdkFieldDescriptor(SerialKind.List, XmlSerialName("MetricsConfiguration"), Flattened)
    val nextContinuationTokenDescriptor = SdkFieldDescriptor(SerialKind.String, XmlSerialName("NextContinuationToken"))
    val objDescriptor = SdkObjectDescriptor.build {
        // The root element must carry this name in the S3 namespace for the struct to be read as
        // the result.
        trait(XmlSerialName("ListMetricsConfigurationsResult"))
        trait(XmlNamespace("http://s3.amazonaws.com/doc/2006-03-01/"))
        field(continuationTokenDescriptor)
        field(isTruncatedDescriptor)
        field(metricsConfigurationListDescriptor)
        field(nextContinuationTokenDescriptor)
    }

    deserializer.deserializeStruct(objDescriptor) {
        // Fields are read until findNextFieldIndex returns null at the end of the result element;
        // unknown elements are skipped rather than failing the parse.
        loop@while (true) {
            when (findNextFieldIndex()) {
                continuationTokenDescriptor.index -> builder.continuationToken = deserializeString()
                isTruncatedDescriptor.index -> builder.isTruncated = deserializeBoolean()
                metricsConfigurationListDescriptor.index -> builder.metricsConfigurationList = deserializer.deserializeList(metricsConfigurationListDescriptor) {
                    val list = mutableListOf<MetricsConfiguration>()
                    while (hasNextElement()) {
                        // An element with no value is consumed and not added; for example, two
                        // filled elements and one empty give a list of two.
                        if (nextHasValue()) list.add(deserializeMetricsConfigurationDocument(deserializer)) else deserializeNull()
                    }
                    list
                }
                // Each scalar field is assigned only when its element appears, and otherwise keeps
                // the builder's value.
                nextContinuationTokenDescriptor.index -> builder.nextContinuationToken = deserializeString()
                null -> break@loop
                else -> skipValue()
            }
        }
    }
}
