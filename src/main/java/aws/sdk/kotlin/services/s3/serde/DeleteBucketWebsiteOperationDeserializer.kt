package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.DeleteBucketWebsiteResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Maps a DeleteBucketWebsite reply to an empty response or a thrown S3Exception.
 */
internal class DeleteBucketWebsiteOperationDeserializer : HttpDeserialize<DeleteBucketWebsiteResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteBucketWebsiteResponse {
        if (!call.response.status.isSuccess()) throwDeleteBucketWebsiteError(context, call)

        val builder = DeleteBucketWebsiteResponse.Builder()
        // Fills required fields with defaults so that build() does not fail on an empty reply.
        builder.correctErrors()

        return builder.build()
    }
}
