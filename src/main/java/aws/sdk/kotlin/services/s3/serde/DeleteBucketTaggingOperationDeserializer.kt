package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.DeleteBucketTaggingResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Maps a DeleteBucketTagging reply to an empty response or a thrown S3Exception.
 */
internal class DeleteBucketTaggingOperationDeserializer : HttpDeserialize<DeleteBucketTaggingResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): DeleteBucketTaggingResponse {
        // Any non-success status never returns, because the error function always throws.
        if (!call.response.status.isSuccess()) throwDeleteBucketTaggingError(context, call)

        val builder = DeleteBucketTaggingResponse.Builder()
        builder.correctErrors()

        return builder.build()
    }
}
