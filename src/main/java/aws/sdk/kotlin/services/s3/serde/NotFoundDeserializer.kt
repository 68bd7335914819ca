/*
 * Builds a NotFound error through HttpDeserialize without using the execution context or the HTTP
 * call; only correctErrors is applied before build.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NotFound
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class NotFoundDeserializer : HttpDeserialize<NotFound> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : NotFound {
        val builder = NotFound.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
