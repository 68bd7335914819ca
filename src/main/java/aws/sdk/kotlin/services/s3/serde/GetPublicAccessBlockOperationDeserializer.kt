package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetPublicAccessBlockResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetPublicAccessBlockOperationDeserializer : HttpDeserialize<GetPublicAccessBlockResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetPublicAccessBlockResponse {
        val response = call.response
        // Non-2xx statuses never reach the builder; the error path always throws, so everything
        // below assumes a success body.
        if (!response.status.isSuccess()) throwGetPublicAccessBlockError(context, call)

        val builder = GetPublicAccessBlockResponse.Builder()

        // An absent body leaves publicAccessBlockConfiguration unset instead of failing.
        response.body.readAll()?.let { payload ->
            builder.publicAccessBlockConfiguration = deserializePublicAccessBlockConfigurationPayload(payload)
        }

        builder.correctErrors()
        return builder.build()
    }
}
