/*
 * Turns the HTTP reply to a bucket-tagging delete into either a response or an exception.
 * deserialize checks the status first. Any non-success status goes to
 * throwDeleteBucketTaggingError, which returns Nothing, so the builder below runs only on success.
 * The error path reads the whole body once and attaches the buffered bytes to a copy of the
 * response. It then parses them into S3ErrorDetails and throws an S3Exception that carries
 * metadata taken from that response.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.DeleteBucketTaggingResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class DeleteBucketTaggingOperationDeserializer : HttpDeserialize<DeleteBucketTaggingResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteBucketTaggingResponse {
        if (!call.response.status.isSuccess()) throwDeleteBucketTaggingError(context, call)

        // No fields are filled from the reply on success; its body and headers are not read.
        val builder = DeleteBucketTaggingResponse.Builder()
        builder.correctErrors()

        return builder.build()
    }
}

internal suspend fun throwDeleteBucketTaggingError(context: ExecutionContext, call: HttpCall): Nothing {
        var baseErrorDetails: S3ErrorDetails
        // readAll consumes the body stream, so every later step works from payload or
        // responseWithPayload instead of the original body.
        val payload = call.response.body.readAll()
        val responseWithPayload = call.response.withPayload(payload)
        val callWithPayload = call.copy(response = responseWithPayload)

        try {
            // A 404 with no body has no error document to parse, so its code is set to "NotFound"
            // directly.
            if (payload == null && call.response.status == HttpStatusCode.NotFound) {
                baseErrorDetails = S3ErrorDetails(code = "NotFound")
            } else {
                if (payload == null) {
                    // This is thrown inside the try, so the catch below turns it into the same
                    // S3Exception as a parse failure.
                    throw IllegalStateException("unable to parse error from empty response")
                }
                baseErrorDetails = parseS3ErrorResponse(payload)
            }
        } catch (ex: Exception) {
            val exception = S3Exception("Failed to parse response as 'restXml' error", ex)
            // The details are null because none could be parsed, so the metadata comes from the
            // response alone.
            setS3ErrorMetadata(exception, callWithPayload.response, null)
            throw exception
        }
        
        val errorCode = baseErrorDetails.code
        // The only branch is else, so every code, including "NotFound", becomes a plain
        // S3Exception with the parsed message.
        val exception = when (errorCode) {
            else -> S3Exception(baseErrorDetails.message) // fallback to generic error type
        }
        setS3ErrorMetadata(exception, responseWithPayload, baseErrorDetails)
        throw exception
}
