package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketCorsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class PutBucketCorsOperationDeserializer : HttpDeserialize<PutBucketCorsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketCorsResponse {
        // Any non-success status throws before a response is built.
        if (!call.response.status.isSuccess()) {
            throwPutBucketCorsError(context, call)
        }

        val builder = PutBucketCorsResponse.Builder()

        // Fills required fields that are still unset with defaults so build() does not fail on an
        // empty body.
        builder.correctErrors()

        return builder.build()
    }
}
