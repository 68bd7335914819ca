/*
 * Turns the HTTP reply to a PutObjectAcl call into either a PutObjectAclResponse or a thrown
 * exception. deserialize checks the status first. On success it reads only the
 * x-amz-request-charged header into a builder and builds the response. On failure it hands the
 * call to throwPutObjectAclError, which buffers the body and parses it into S3 error details. It
 * then picks an exception by error code, attaches response metadata and throws.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.internal.S3ErrorDetails
import aws.sdk.kotlin.services.s3.internal.parseS3ErrorResponse
import aws.sdk.kotlin.services.s3.internal.setS3ErrorMetadata
import aws.sdk.kotlin.services.s3.model.PutObjectAclResponse
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.sdk.kotlin.services.s3.model.S3Exception
import aws.smithy.kotlin.runtime.awsprotocol.withPayload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.HttpStatusCode
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutObjectAclOperationDeserializer : HttpDeserialize<PutObjectAclResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutObjectAclResponse {
        val response = call.response
        
        // A non-success status goes to throwPutObjectAclError, which returns Nothing, so this if
        // expression still has the type PutObjectAclResponse.
        return if (!response.status.isSuccess()) {
            throwPutObjectAclError(context, call)
        } else {
            val builder = PutObjectAclResponse.Builder()
            // If the header is absent, requestCharged stays null; if present, its text is mapped
            // through RequestCharged.fromValue.
            response.headers.get("x-amz-request-charged")?.let { it ->
                builder.requestCharged = RequestCharged.fromValue(it)
            }
            builder.correctErrors()
            builder.build()
        }
    }
}

internal suspend fun throwPutObjectAclError(context: ExecutionContext, call: HttpCall): Nothing {
    val payload = call.response.body.readAll()
    // The body can be read only once, so the copied call carries the buffered bytes for the
    // parser, NoSuchKeyDeserializer and the metadata step.
    val callWithPayload = call.copy(response = call.response.withPayload(payload))
    val errorDetails = try {
        when {
            // A 404 with no body yields code "NotFound". A 500 with no body falls to the else
            // branch, whose error() throws IllegalStateException, and the catch below handles it.
            payload == null && call.response.status == HttpStatusCode.NotFound -> S3ErrorDetails("NotFound")
            payload != null -> parseS3ErrorResponse(payload)
            else -> error("unable to parse error from empty response")
        }
    } catch (ex: Exception) {
        // Every parse failure, including an empty body, becomes an S3Exception that keeps the
        // cause and gets metadata but no parsed error details.
        val exception = S3Exception("Failed to parse response as 'restXml' error", ex)
        setS3ErrorMetadata(exception, callWithPayload.response, null)
        throw exception
    }
    // "NoSuchKey" is rebuilt by NoSuchKeyDeserializer from the buffered call; any other code
    // becomes a plain S3Exception with the parsed message.
    val exception = when(errorDetails.code) {
        "NoSuchKey" -> NoSuchKeyDeserializer().deserialize(context, callWithPayload)
        else -> S3Exception(errorDetails.message)
    }
    setS3ErrorMetadata(exception, callWithPayload.response, errorDetails)
    throw exception
}
