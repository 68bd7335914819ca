package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListBucketMetricsConfigurationsResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListBucketMetricsConfigurationsOperationDeserializer() : HttpDeserialize<ListBucketMetricsConfigurationsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListBucketMetricsConfigurationsResponse {
        val response = call.response
        // Non-success statuses never reach body parsing; the error helper always throws.
        if (!response.status.isSuccess()) throwListBucketMetricsConfigurationsError(context, call)

        val builder = ListBucketMetricsConfigurationsResponse.Builder()
        // A null body skips parsing, leaving builder fields at their defaults.
        response.body.readAll()?.let { payload -> deserializeListBucketMetricsConfigurationsOperationBody(builder, payload) }
        // correctErrors runs before build so required members left unset do not make build fail.
        builder.correctErrors()
        return builder.build()
    }
}
