/*
 * Supplies the HttpDeserialize that produces NoSuchKey errors. Both context and call are accepted
 * but never read, and correctErrors is applied to the untouched builder before build.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoSuchKey
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

/**
 * Returns an empty NoSuchKey; none of the response's content is used.
 */
internal class NoSuchKeyDeserializer : HttpDeserialize<NoSuchKey> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : NoSuchKey {
        val builder = NoSuchKey.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
