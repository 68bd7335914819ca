package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.PutBucketNotificationConfigurationResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Maps the HTTP reply of a PutBucketNotificationConfiguration call to its response; the response
 * carries no fields read from the body.
 */
class PutBucketNotificationConfigurationOperationDeserializer : HttpDeserialize<PutBucketNotificationConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): PutBucketNotificationConfigurationResponse {
        // Any non-success status goes to the error path, which always throws, so only success
        // replies reach the builder.
        return if (!call.response.status.isSuccess()) {
            throwPutBucketNotificationConfigurationError(context, call)
        } else {
            val builder = PutBucketNotificationConfigurationResponse.Builder()
            // Fills required members with defaults so build does not fail on an empty success
            // reply.
            builder.correctErrors()
            builder.build()
        }
    }
}
