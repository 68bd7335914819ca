package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketIntelligentTieringConfigurationResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class PutBucketIntelligentTieringConfigurationOperationDeserializer : HttpDeserialize<PutBucketIntelligentTieringConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketIntelligentTieringConfigurationResponse {
        // Any non-success status throws before a response is built.
        if (!call.response.status.isSuccess()) throwPutBucketIntelligentTieringConfigurationError(context, call)

        val builder = PutBucketIntelligentTieringConfigurationResponse.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
