package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListObjectVersionsResponse
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class ListObjectVersionsOperationDeserializer : HttpDeserialize<ListObjectVersionsResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListObjectVersionsResponse {
        // Non-success statuses go to the error path before any header or body field is read.
        if (!call.response.status.isSuccess()) return throwListObjectVersionsError(context, call)

        val builder = ListObjectVersionsResponse.Builder()

        run {
            call.response.headers["x-amz-request-charged"]?.let {
                builder.requestCharged = RequestCharged.fromValue(it)
            }
        }

        // A null body leaves only header-derived fields set. The body parser runs only when bytes
        // were read.
        call.response.body.readAll()?.also {
            deserializeListObjectVersionsOperationBody(builder, it)
        }

        builder.correctErrors()

        return builder.build()
    }
}
