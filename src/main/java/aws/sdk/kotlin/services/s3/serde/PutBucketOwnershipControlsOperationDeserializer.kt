package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketOwnershipControlsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Same shape as the notification deserializer: success replies give an empty response built with
 * defaults.
 */
class PutBucketOwnershipControlsOperationDeserializer : HttpDeserialize<PutBucketOwnershipControlsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketOwnershipControlsResponse {
        // Non-success statuses always throw from the error helper.
        return if (!call.response.status.isSuccess()) {
            throwPutBucketOwnershipControlsError(context, call)
        } else {
            val builder = PutBucketOwnershipControlsResponse.Builder()
            builder.correctErrors()
            builder.build()
        }
    }
}
