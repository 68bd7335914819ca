package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.SelectObjectContentResponse
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.isSuccess
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Turns a SelectObjectContent response into a model object; any non-2xx status is sent to the
 * error path instead.
 */
internal class SelectObjectContentOperationDeserializer : HttpDeserialize<SelectObjectContentResponse> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): SelectObjectContentResponse {
        if (!call.response.status.isSuccess()) {
            // This call throws, so the body parsing below only runs for success responses.
            throwSelectObjectContentError(context, call)
        }
        val builder = SelectObjectContentResponse.Builder()
        deserializeSelectObjectContentOperationBody(builder, call)
        builder.correctErrors()
        return builder.build()
    }
}
