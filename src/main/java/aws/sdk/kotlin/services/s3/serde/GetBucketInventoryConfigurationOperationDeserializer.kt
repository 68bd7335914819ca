package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketInventoryConfigurationResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketInventoryConfigurationOperationDeserializer : HttpDeserialize<GetBucketInventoryConfigurationResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): GetBucketInventoryConfigurationResponse {
        val response = call.response
        // Error responses never reach the builder; the throw helper returns Nothing.
        if (!response.status.isSuccess()) throwGetBucketInventoryConfigurationError(context, call)

        val builder = GetBucketInventoryConfigurationResponse.Builder()
        // A missing body leaves inventoryConfiguration null.
        response.body.readAll()?.let {
            builder.inventoryConfiguration = deserializeInventoryConfigurationPayload(it)
        }

        // Defaults required members that the payload omitted before build() validates them.
        builder.correctErrors()
        return builder.build()
    }
}
