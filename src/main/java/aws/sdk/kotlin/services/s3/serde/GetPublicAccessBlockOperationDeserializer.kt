/*
 * Turns the HTTP response of the get-public-access-block call into a GetPublicAccessBlockResponse,
 * or throws an S3Exception. deserialize checks the status first, and
 * throwGetPublicAccessBlockError returns Nothing, so the builder is only reached for a success
 * status. On success the whole body is read and handed to
 * deserializePublicAccessBlockConfigurationPayload. On failure the body is read once and buffered,
 * then parsed as a restXml error, and the parsed details are attached to the thrown exception.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.GetPublicAccessBlockResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetPublicAccessBlockOperationDeserializer : HttpDeserialize<GetPublicAccessBlockResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetPublicAccessBlockResponse {
        val response = call.response
        if (!response.status.isSuccess()) throwGetPublicAccessBlockError(context, call)

        val builder = GetPublicAccessBlockResponse.Builder()

        // readAll gives null when there is no body, and then publicAccessBlockConfiguration stays
        // unset.
        response.body.readAll()?.let { payload ->
            builder.publicAccessBlockConfiguration = deserializePublicAccessBlockConfigurationPayload(payload)
        }

        builder.correctErrors()
        return builder.build()
    }
}

internal suspend fun throwGetPublicAccessBlockError(context: ExecutionContext, initial: HttpCall): Nothing {
    // attempt to read the response payload
    val payload = initial.response.body.readAll()
    // The body stream has just been consumed, so the buffered bytes are wrapped back into a
    // response, and a copy of the call carries it for metadata.
    val response = initial.response.withPayload(payload)
    val call = initial.copy(response = response)
    val errorDetails = try {
        when {
            // no payload
            payload == null -> {
                // An empty 404 still gets the code "NotFound"; any other empty error body throws
                // IllegalStateException from error(), which the catch below turns into a parse
                // failure.
                if (initial.response.status == HttpStatusCode.NotFound) {
                    S3ErrorDetails("NotFound")
                } else {
                    error("unable to parse error from empty response")
                }
            }
            else -> {
                // the payload is the error response as restXml
                parseS3ErrorResponse(payload)
            }
        }
    } catch (ex: Exception) {
        val parseException = S3Exception("Failed to parse response as 'restXml' error", ex)
        // No details are passed because parsing failed.
        setS3ErrorMetadata(parseException, call.response, null)
        throw parseException
    }

    // With only an else branch, every error code, including "NotFound", becomes a plain
    // S3Exception carrying the parsed message.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }
    setS3ErrorMetadata(exception, response, errorDetails)
    throw exception
}
