package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketOwnershipControlsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketOwnershipControlsOperationDeserializer : HttpDeserialize<GetBucketOwnershipControlsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetBucketOwnershipControlsResponse {
        val response = call.response
        // Any non-success status ends here, because the error helper never returns.
        if (!response.status.isSuccess()) {
            throwGetBucketOwnershipControlsError(context, call)
        }

        val builder = GetBucketOwnershipControlsResponse.Builder()
        // A missing body leaves ownershipControls null instead of failing; only a present payload
        // is parsed.
        response.body.readAll()?.let { payloadBytes ->
            builder.ownershipControls = deserializeOwnershipControlsPayload(payloadBytes)
        }
        // Fills required fields the payload omitted before building.
        builder.correctErrors()
        return builder.build()
    }
}
