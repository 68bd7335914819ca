package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutObjectAclResponse
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Turns a PutObjectAcl HTTP response into a PutObjectAclResponse. A response with a non-success
 * status never returns a value: it always ends in a thrown S3Exception.
 */
internal class PutObjectAclOperationDeserializer : HttpDeserialize<PutObjectAclResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutObjectAclResponse {
        val response = call.response
        
        return if (!response.status.isSuccess()) {
            throwPutObjectAclError(context, call)
        } else {
            val builder = PutObjectAclResponse.Builder()
            // The header is optional. When it is absent, requestCharged keeps its default and no
            // error is raised.
            response.headers.get("x-amz-request-charged")?.let { it ->
                builder.requestCharged = RequestCharged.fromValue(it)
            }
            // Fills required fields that are still unset so that build() does not fail on a sparse
            // response.
            builder.correctErrors()
            builder.build()
        }
    }
}
