package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.DeleteBucketWebsiteResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Maps a DeleteBucketWebsite reply to an empty response or a thrown S3Exception.
 */
internal class DeleteBucketWebsiteOperationDeserializer : HttpDeserialize<DeleteBucketWebsiteResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteBucketWebsiteResponse {
        if (!call.response.status.isSuccess()) throwDeleteBucketWebsiteError(context, call)

        val builder = DeleteBucketWebsiteResponse.Builder()
        // Fills required fields with defaults so that build() does not fail on an empty reply.
        builder.correctErrors()

        return builder.build()
    }
}

/**
 * Always throws. The body is read once and the buffered copy is reused for parsing and metadata.
 */
private suspend fun throwDeleteBucketWebsiteError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    val wrappedResponse = call.response.withPayload(payload)
    val wrappedCall = call.copy(response = wrappedResponse)

    val errorDetails = try {
        // A 404 with no body carries no error document, so it is reported as "NotFound".
        if (payload == null && call.response.status == HttpStatusCode.NotFound) {
            S3ErrorDetails(code = "NotFound")
        } else {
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
    setS3ErrorMetadata(exception, wrappedResponse, errorDetails)
    throw exception
}
