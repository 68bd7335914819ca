package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListObjectsV2Response
import aws.sdk.kotlin.services.s3.model.RequestCharged
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.http.readAll
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListObjectsV2OperationDeserializer : HttpDeserialize<ListObjectsV2Response> {
    public override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ListObjectsV2Response {
        val response = call.response
        // Any non-success status goes to the error path, which always throws, so this branch is
        // the only one that returns a response.
        return if (response.status.isSuccess()) {
            val builder = ListObjectsV2Response.Builder()

            // The header is optional; when absent requestCharged stays null rather than being
            // parsed.
            builder.requestCharged = response.headers["x-amz-request-charged"]?.let { RequestCharged.fromValue(it) }

            // A missing body is not an error here: only header fields are set before correcting
            // and building.
            response.body.readAll()?.let { deserializeListObjectsV2OperationBody(builder, it) }
            builder.correctErrors()
            builder.build()
        } else {
            throwListObjectsV2Error(context, call)
        }
    }
}
