/*
 * Turns the HTTP response of a PutBucketIntelligentTieringConfiguration call into its result: a
 * success status yields an empty response from the builder, and any other status goes to the throw
 * function, which never returns. That function buffers the whole body, parses the XML error and
 * throws an S3Exception whose metadata is taken from a copy of the response that holds the
 * buffered bytes.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketIntelligentTieringConfigurationResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutBucketIntelligentTieringConfigurationOperationDeserializer : HttpDeserialize<PutBucketIntelligentTieringConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketIntelligentTieringConfigurationResponse {
        if (!call.response.status.isSuccess()) throwPutBucketIntelligentTieringConfigurationError(context, call)

        val builder = PutBucketIntelligentTieringConfigurationResponse.Builder()
        builder.correctErrors()
        return builder.build()
    }
}

internal suspend fun throwPutBucketIntelligentTieringConfigurationError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // readAll consumes the body stream, so the metadata is read from a copy whose response carries
    // the bytes already read.
    val callWithPayload = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        when {
            // Worked case: an empty 404 gives the code NotFound; an empty body with any other
            // status fails and is wrapped below.
            payload == null && call.response.status == HttpStatusCode.NotFound -> S3ErrorDetails(code = "NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (e: Exception) {
        throw S3Exception("Failed to parse response as 'restXml' error", e)
            .apply { setS3ErrorMetadata(this, callWithPayload.response, null) }
    }

    // Only the else branch exists, so every code raises a plain S3Exception with the parsed
    // message.
    when (errorDetails.code) {
        else -> throw S3Exception(errorDetails.message)
            .apply { setS3ErrorMetadata(this, callWithPayload.response, errorDetails) }
    }
}
