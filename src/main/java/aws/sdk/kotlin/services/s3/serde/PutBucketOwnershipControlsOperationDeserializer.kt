/*
 * Turns the HTTP reply to a put-bucket-ownership-controls call into either a response object or an
 * S3Exception. A success status builds the response from an empty builder. Any other status goes
 * to throwPutBucketOwnershipControlsError, which returns Nothing, so every failure leaves by an
 * exception.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutBucketOwnershipControlsResponse
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class PutBucketOwnershipControlsOperationDeserializer : HttpDeserialize<PutBucketOwnershipControlsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketOwnershipControlsResponse {
        return if (!call.response.status.isSuccess()) {
            throwPutBucketOwnershipControlsError(context, call)
        } else {
            val builder = PutBucketOwnershipControlsResponse.Builder()
            builder.correctErrors()
            builder.build()
        }
    }
}

@PublishedApi
internal suspend fun throwPutBucketOwnershipControlsError(context: ExecutionContext, call: HttpCall): Nothing {
    // The body is read once here, and callWithBody carries those bytes so the metadata setter sees
    // the same payload that was parsed.
    val payload = call.response.body.readAll()
    val callWithBody = call.copy(
        response = call.response.withPayload(payload)
    )

    // There are three cases. A 404 with no body gets the fixed code NotFound, and any body goes to
    // the XML error parser. An empty body with any other status fails here and is caught below.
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
