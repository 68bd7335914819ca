/*
 * Deserializes a NoSuchBucket error without reading the context or the HTTP call; the result comes
 * from a fresh builder that is corrected and then built.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoSuchBucket
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class NoSuchBucketDeserializer : HttpDeserialize<NoSuchBucket> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : NoSuchBucket {
        val builder = NoSuchBucket.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
