/*
 * Turns the HTTP response of the head-bucket call into a HeadBucketResponse, or throws an
 * S3Exception. On success only the response headers are read. Each header maps to one builder
 * property and stays null when the header is absent. On failure, throwHeadBucketError buffers the
 * body, parses it as a restXml error or infers NotFound from an empty 404, and builds the
 * exception. For NotFound, the buffered call is passed to NotFoundDeserializer.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.HeadBucketResponse
import aws.sdk.kotlin.services.s3.model.LocationType
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class HeadBucketOperationDeserializer : HttpDeserialize<HeadBucketResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): HeadBucketResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwHeadBucketError(context, call)

        val builder = HeadBucketResponse.Builder()

        // Kotlin's toBoolean gives true only for "true" in any letter case, so any other header
        // value becomes false, and a missing header gives null.
        builder.accessPointAlias = response.headers["x-amz-access-point-alias"]?.toBoolean()

        builder.bucketLocationName = response.headers["x-amz-bucket-location-name"]

        // The raw header text is converted with LocationType.fromValue only when the header is
        // present.
        builder.bucketLocationType = response.headers["x-amz-bucket-location-type"]?.let { LocationType.fromValue(it) }

        builder.bucketRegion = response.headers["x-amz-bucket-region"]

        builder.correctErrors()
        return builder.build()
    }
}

/**
 * Always throws. The body is read once and the buffered copy is reused for parsing and metadata.
 */
private suspend fun throwHeadBucketError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read here because both the error parser and the metadata need the bytes.
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 with no body carries no error document, so it is reported as "NotFound".
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
            // Reached for a non-404 empty body; the IllegalStateException thrown here is caught
            // below and reported as a parse failure.
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        // Metadata is attached without error details because none could be parsed; the cause is
        // kept as ex.
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // Only NotFound has a modeled exception here; every other code becomes a plain S3Exception.
    val exception = when (errorDetails.code) {
        "NotFound" -> NotFoundDeserializer().deserialize(context, wrappedCall)
        else -> S3Exception(errorDetails.message)
    }
    // The wrapped response is used so that the metadata sees the buffered body rather than the
    // consumed stream.
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}
