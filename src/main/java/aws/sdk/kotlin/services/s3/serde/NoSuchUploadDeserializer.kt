/*
 * Produces a NoSuchUpload error through HttpDeserialize while ignoring the response. A new builder
 * gets correctErrors and is then built, with no field set.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.NoSuchUpload
import aws.smithy.kotlin.runtime.http.HttpCall
import aws.smithy.kotlin.runtime.http.operation.HttpDeserialize
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class NoSuchUploadDeserializer : HttpDeserialize<NoSuchUpload> {
    override suspend fun deserialize(context: ExecutionContext, call: HttpCall) : NoSuchUpload {
        val builder = NoSuchUpload.Builder()
        builder.correctErrors()
        return builder.build()
    }
}
