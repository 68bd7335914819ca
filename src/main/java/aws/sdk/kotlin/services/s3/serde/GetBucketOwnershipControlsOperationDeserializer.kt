/*
 * Turns the HTTP reply of a get-ownership-controls call into either a response object or a thrown
 * S3Exception. deserialize checks the status first. A non-success status goes to
 * throwGetBucketOwnershipControlsError, which never returns, so the response is only built for
 * success codes. On the error path the body is read once and wrapped back into the response so
 * that metadata can still see it. It is then parsed as an S3 XML error document.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.GetBucketOwnershipControlsResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketOwnershipControlsOperationDeserializer : HttpDeserialize<GetBucketOwnershipControlsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetBucketOwnershipControlsResponse {
        val response = call.response
        if (!response.status.isSuccess()) {
            throwGetBucketOwnershipControlsError(context, call)
        }

        val builder = GetBucketOwnershipControlsResponse.Builder()
        // readAll can yield null for an empty body; in that case ownershipControls is simply left
        // unset.
        response.body.readAll()?.let { payloadBytes ->
            builder.ownershipControls = deserializeOwnershipControlsPayload(payloadBytes)
        }
        builder.correctErrors()
        return builder.build()
    }
}

/**
 * Declared to return Nothing, since every path through it ends in a throw.
 */
internal suspend fun throwGetBucketOwnershipControlsError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // readAll drains the body stream, so the buffered bytes are put back into a copied response
    // for the metadata calls below.
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // An empty 404 carries no XML body, so it is reported as a plain NotFound
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails("NotFound")
        } else {
            checkNotNull(payload) { "unable to parse error from empty response" }
            parseS3ErrorResponse(payload)
        }
    } catch (ex: Exception) {
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also {
            setS3ErrorMetadata(it, wrappedCall.response, null)
        }
    }

    // The when has only an else branch, so every code, such as "NotFound", maps to a plain
    // S3Exception that carries the parsed message.
    val ex = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }

    setS3ErrorMetadata(ex, wrappedResponse, errorDetails)
    throw ex
}
