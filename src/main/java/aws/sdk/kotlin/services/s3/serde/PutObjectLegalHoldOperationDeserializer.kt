package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutObjectLegalHoldResponse
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Turns a PutObjectLegalHold response into a response object. A non-success status always leads to
 * a thrown error and never returns a value.
 */
internal class PutObjectLegalHoldOperationDeserializer : HttpDeserialize<PutObjectLegalHoldResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutObjectLegalHoldResponse {
        val response = call.response
        
        return if (!response.status.isSuccess()) {
            throwPutObjectLegalHoldError(context, call)
        } else {
            val builder = PutObjectLegalHoldResponse.Builder()
            // The charge header is optional. Without it, requestCharged stays at its default.
            response.headers.get("x-amz-request-charged")?.let { it ->
                builder.requestCharged = RequestCharged.fromValue(it)
            }
            // Fills unset required fields so that build() succeeds on a response that has headers
            // only.
            builder.correctErrors()
            builder.build()
        }
    }
}
