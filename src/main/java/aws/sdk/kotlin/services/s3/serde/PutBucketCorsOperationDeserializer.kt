/*
 * Maps the HTTP reply of a put-bucket-CORS call to a PutBucketCorsResponse or a thrown
 * S3Exception. deserialize sends every non-success status to throwPutBucketCorsError, whose
 * Nothing return means control never comes back. For a successful reply it builds an empty
 * response. The error function reads the body, derives S3ErrorDetails and attaches metadata from
 * the reply before throwing.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketCorsResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class PutBucketCorsOperationDeserializer : HttpDeserialize<PutBucketCorsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketCorsResponse {
        if (!call.response.status.isSuccess()) {
            throwPutBucketCorsError(context, call)
        }

        // A successful reply contributes no fields; the builder is only passed through
        // correctErrors before build.
        val builder = PutBucketCorsResponse.Builder()

        builder.correctErrors()

        return builder.build()
    }
}

internal suspend fun throwPutBucketCorsError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The body is read in full here, so the copy carries those bytes as its payload for the
    // metadata calls below.
    val payloadCall = call.copy(
        response = call.response.withPayload(payload),
    )
    val errorDetails = try {
        when {
            // Order matters: status 404 with a null payload gives code NotFound, while status 500
            // with a null payload skips both branches and reaches error().
            payload == null && call.response.status == HttpStatusCode.NotFound ->
                S3ErrorDetails(code = "NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (ex: Exception) {
        // Any parse exception, including the one from error(), becomes an S3Exception that keeps
        // the cause and has no error details.
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also { e -> setS3ErrorMetadata(e, payloadCall.response, null) }
    }

    // With only an else branch, every error code yields a plain S3Exception using the parsed
    // message.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }.also { e -> setS3ErrorMetadata(e, payloadCall.response, errorDetails) }

    throw exception
}
