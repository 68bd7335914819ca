package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketPolicyResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketPolicyOperationDeserializer : HttpDeserialize<GetBucketPolicyResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetBucketPolicyResponse {
        val response = call.response
        // Non-success statuses always throw through the error helper.
        if (!response.status.isSuccess()) {
            throwGetBucketPolicyError(context, call)
        }

        val builder = GetBucketPolicyResponse.Builder()
        // The policy is the raw body decoded as UTF-8 text, not parsed; an absent body leaves
        // policy null.
        builder.policy = response.body.readAll()?.decodeToString()
        builder.correctErrors()
        return builder.build()
    }
}
