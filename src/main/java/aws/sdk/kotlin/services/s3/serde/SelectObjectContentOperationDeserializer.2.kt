package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.sdk.kotlin.services.s3.model.SelectObjectContentResponse
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.decodeFrames
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.toSdkByteReadChannel
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlinx.coroutines.flow.map

/**
 * Reads the error body once, parses it as an S3 XML error and throws an S3Exception; it never
 * returns normally.
 */
internal suspend fun throwSelectObjectContentError(context: ExecutionContext, call: HttpCall): Nothing {
    // read the payload in full so that it can be re-read later
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 may carry no body, so an empty payload there yields a plain "NotFound" code
        // instead of a parse failure.
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        // if anything goes wrong parsing the error just bail with what we have
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            // Metadata is still taken from the response even when no error details could be
            // parsed.
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // Every code falls to the generic S3Exception; no code maps to a narrower type.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

suspend fun deserializeSelectObjectContentOperationBody(builder: SelectObjectContentResponse.Builder, call: HttpCall) {
    // With no body channel the builder's payload stays unset.
    val payloadChannel = call.response.body.toSdkByteReadChannel(call) ?: return

    // Frames are decoded lazily as the flow is collected, one event per frame.
    builder.payload = decodeFrames(payloadChannel)
        .map { deserializeSelectObjectContentEventStream(it) }
}
