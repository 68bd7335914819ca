/*
 * Turns the HTTP reply to a put-bucket-notification-configuration call into either a response
 * object or an S3Exception. deserialize checks the status first. Any non-success status goes to
 * throwPutBucketNotificationConfigurationError, which returns Nothing, so only success replies
 * reach the builder. The error path reads the whole body once and uses those same bytes both to
 * parse the error document and to fill the exception's metadata.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketNotificationConfigurationResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class PutBucketNotificationConfigurationOperationDeserializer : HttpDeserialize<PutBucketNotificationConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketNotificationConfigurationResponse {
        // A successful reply has nothing read from it here, so the response is built from an empty
        // builder.
        return if (!call.response.status.isSuccess()) {
            throwPutBucketNotificationConfigurationError(context, call)
        } else {
            val builder = PutBucketNotificationConfigurationResponse.Builder()
            builder.correctErrors()
            builder.build()
        }
    }
}

@PublishedApi
internal suspend fun throwPutBucketNotificationConfigurationError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    val callWithBody = call.copy(
        response = call.response.withPayload(payload)
    )

    // Any parse failure becomes an S3Exception with null details, including the error() raised for
    // an empty body on a status other than 404. For example, a 500 with no body ends with the
    // 'restXml' parse-failure message.
    val errorDetails = try {
        when {
            // a 404 without a body has no error document to parse
            payload == null && call.response.status == HttpStatusCode.NotFound -> S3ErrorDetails(code = "NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (ex: Exception) {
        throw S3Exception("Failed to parse response as 'restXml' error", ex).apply { setS3ErrorMetadata(this, callWithBody.response, null) }
    }

    when {
        else -> throw S3Exception(errorDetails.message).apply { setS3ErrorMetadata(this, callWithBody.response, errorDetails) }
    }
}
