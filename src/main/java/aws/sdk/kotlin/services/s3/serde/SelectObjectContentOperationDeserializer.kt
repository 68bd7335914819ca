/*
 * Converts a SelectObjectContent HTTP response into either a thrown S3Exception or a response
 * whose payload is a stream of events. deserialize checks the status first, and a failing status
 * goes to throwSelectObjectContentError. That function buffers the body, parses the S3 error
 * details and attaches metadata before throwing. On success the body is read as an event-stream
 * channel, split into frames, and each message is mapped to a SelectObjectContentEventStream
 * variant.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.ProgressEvent
import aws.sdk.kotlin.services.s3.model.RecordsEvent
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.sdk.kotlin.services.s3.model.SelectObjectContentEventStream
import aws.sdk.kotlin.services.s3.model.SelectObjectContentResponse
import aws.sdk.kotlin.services.s3.model.StatsEvent
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.Message
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.MessageType
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.decodeFrames
import aws.smithy.kotlin.runtime.awsprotocol.eventstream.type
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.http.toSdkByteReadChannel
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import kotlinx.coroutines.flow.map

internal class SelectObjectContentOperationDeserializer : HttpDeserialize<SelectObjectContentResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): SelectObjectContentResponse {
        // throwSelectObjectContentError returns Nothing, so the builder below is reached only for
        // successful statuses.
        if (!call.response.status.isSuccess()) {
            throwSelectObjectContentError(context, call)
        }
        val builder = SelectObjectContentResponse.Builder()
        deserializeSelectObjectContentOperationBody(builder, call)
        builder.correctErrors()
        return builder.build()
    }
}

internal suspend fun throwSelectObjectContentError(context: ExecutionContext, call: HttpCall): Nothing {
    // read the payload in full so that it can be re-read later
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 with no body has nothing to parse, so it becomes code NotFound. Any other missing
        // body fails checkNotNull, and the catch turns that into a parse-failure S3Exception.
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        // if anything goes wrong parsing the error just bail with what we have
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            // Metadata here comes from the response alone, with null error details because none
            // could be parsed.
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    // Error metadata is taken from the buffered response together with the parsed details.
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}

suspend fun deserializeSelectObjectContentOperationBody(builder: SelectObjectContentResponse.Builder, call: HttpCall) {
    // If converting the body yields null, the function returns early and payload stays unset.
    val payloadChannel = call.response.body.toSdkByteReadChannel(call) ?: return

    // Mapping a Flow is lazy: frames are decoded and converted only as the caller collects
    // payload. An error message in the stream therefore throws S3Exception during collection, not
    // inside deserialize.
    builder.payload = decodeFrames(payloadChannel)
        .map { deserializeSelectObjectContentEventStream(it) }
}

/**
 * Turns one event-stream message into its event: Records carry the raw selected bytes, Stats and
 * Progress an XML document; an error message ends the stream with an S3Exception.
 */
private fun deserializeSelectObjectContentEventStream(message: Message): SelectObjectContentEventStream =
    when (val type = message.type()) {
        is MessageType.Event -> when (type.shapeType) {
            "Records" -> SelectObjectContentEventStream.Records(RecordsEvent { payload = message.payload })
            "Stats" -> SelectObjectContentEventStream.Stats(StatsEvent { details = deserializeStatsPayload(message.payload) })
            "Progress" -> SelectObjectContentEventStream.Progress(ProgressEvent { details = deserializeProgressPayload(message.payload) })
            "Cont" -> SelectObjectContentEventStream.Cont(deserializeContinuationEventPayload(message.payload))
            "End" -> SelectObjectContentEventStream.End(deserializeEndEventPayload(message.payload))
            else -> SelectObjectContentEventStream.SdkUnknown
        }
        is MessageType.Error -> throw S3Exception("${type.errorCode}: ${type.message}")
        else -> SelectObjectContentEventStream.SdkUnknown
    }
