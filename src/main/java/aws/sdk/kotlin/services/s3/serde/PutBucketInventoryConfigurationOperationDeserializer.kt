/*
 * Turns the HTTP response of an inventory-configuration PUT into a result. A success status yields
 * an empty response object. Any other status goes to an error function that reads the body, parses
 * the S3 XML error and always throws S3Exception with the response metadata attached.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketInventoryConfigurationResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutBucketInventoryConfigurationOperationDeserializer : HttpDeserialize<PutBucketInventoryConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketInventoryConfigurationResponse {
        // The error function returns Nothing, so on a non-success status the builder below is
        // never reached.
        if (!call.response.status.isSuccess()) throwPutBucketInventoryConfigurationError(context, call)

        val builder = PutBucketInventoryConfigurationResponse.Builder()
        builder.correctErrors()

        return builder.build()
    }
}

internal suspend fun throwPutBucketInventoryConfigurationError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read once and copied into a new call, so setS3ErrorMetadata can still see the
    // bytes after the stream is consumed.
    val payload = call.response.body.readAll()
    val callWithPayload = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        when {
            // A 404 with no body gets a made-up NotFound code; any other empty body raises an
            // error that the catch below wraps.
            payload == null && call.response.status == HttpStatusCode.NotFound -> S3ErrorDetails(code = "NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (e: Exception) {
        // Parse failures carry null error details, so only the raw response metadata is attached.
        throw S3Exception("Failed to parse response as 'restXml' error", e)
            .apply { setS3ErrorMetadata(this, callWithPayload.response, null) }
    }

    // No code has its own branch, so every parsed error ends in a generic S3Exception that carries
    // the parsed message.
    when (errorDetails.code) {
        else -> throw S3Exception(errorDetails.message)
            .apply { setS3ErrorMetadata(this, callWithPayload.response, errorDetails) }
    }
}
