package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketInventoryConfigurationResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * This response carries no fields, so a successful status yields an empty response object.
 */
internal class PutBucketInventoryConfigurationOperationDeserializer : HttpDeserialize<PutBucketInventoryConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketInventoryConfigurationResponse {
        // Any non-success status throws here, so the builder below runs only on success.
        if (!call.response.status.isSuccess()) throwPutBucketInventoryConfigurationError(context, call)

        val builder = PutBucketInventoryConfigurationResponse.Builder()
        builder.correctErrors()

        return builder.build()
    }
}
