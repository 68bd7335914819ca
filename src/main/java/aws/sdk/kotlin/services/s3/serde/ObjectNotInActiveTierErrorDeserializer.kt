/*
 * Builds the ObjectNotInActiveTierError for a failed call without reading anything from the HTTP
 * call or the execution context. The result therefore holds only what the builder produces when
 * none of its fields are set.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ObjectNotInActiveTierError
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ObjectNotInActiveTierErrorDeserializer : HttpDeserialize<ObjectNotInActiveTierError> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall): ObjectNotInActiveTierError {
        val builder = ObjectNotInActiveTierError.Builder()

        builder.correctErrors()
        return builder.build()
    }
}
