/*
 * Creates an ObjectAlreadyInActiveTierError through HttpDeserialize without inspecting the
 * response. A new builder is corrected and built, so no field comes from the call.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectAlreadyInActiveTierError
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ObjectAlreadyInActiveTierErrorDeserializer : HttpDeserialize<ObjectAlreadyInActiveTierError> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : ObjectAlreadyInActiveTierError {
        val builder = ObjectAlreadyInActiveTierError.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
