/*
 * Turns the HTTP reply to a put-bucket-analytics-configuration call into either a response or a
 * thrown S3Exception. deserialize checks the status first and sends any non-success status to
 * throwPutBucketAnalyticsConfigurationError. That function returns Nothing, so the builder code
 * runs only for successful replies. The error path reads the body once, turns it into
 * S3ErrorDetails and throws an exception carrying metadata from the reply.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketAnalyticsConfigurationResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutBucketAnalyticsConfigurationOperationDeserializer : HttpDeserialize<PutBucketAnalyticsConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketAnalyticsConfigurationResponse {
        if (!call.response.status.isSuccess()) throwPutBucketAnalyticsConfigurationError(context, call)

        // No field of a successful reply is read; the response comes from an empty builder that is
        // only passed through correctErrors before build.
        val builder = PutBucketAnalyticsConfigurationResponse.Builder()
        builder.correctErrors()
        return builder.build()
    }
}

internal suspend fun throwPutBucketAnalyticsConfigurationError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read in full here, and the copied call carries those bytes as its payload, so
    // setS3ErrorMetadata below works from the same bytes.
    val payload = call.response.body.readAll()
    val payloadCall = call.copy(
        response = call.response.withPayload(payload),
    )
    val errorDetails = try {
        when {
            // A 404 with a null payload still gets the code NotFound, while any other status with
            // no body reaches error(), and the catch below turns that into a parse failure.
            payload == null && call.response.status == HttpStatusCode.NotFound ->
                S3ErrorDetails(code = "NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (ex: Exception) {
        // Parse failures keep the cause and pass null details, so only metadata from the reply is
        // attached.
        throw S3Exception("Failed to parse response as 'restXml' error", ex).also { e -> setS3ErrorMetadata(e, payloadCall.response, null) }
    }

    // Every code falls to else, so the thrown type is always S3Exception with the parsed message.
    val exception = when (errorDetails.code) {
        else -> S3Exception(errorDetails.message)
    }.also { e -> setS3ErrorMetadata(e, payloadCall.response, errorDetails) }

    throw exception
}
