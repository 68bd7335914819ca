/*
 * Builds the HTTP request for listing buckets: a GET to the root path with an x-id query parameter
 * naming the operation, and no body. The input request adds nothing to it.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListBucketsRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class ListBucketsOperationSerializer: HttpSerialize<ListBucketsRequest> {
    override suspend fun serialize(context: ExecutionContext, input: ListBucketsRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.encoded = "/"
            parameters.decodedParameters {
                // Given in decoded form, so encoding of the name and value is left to the URL
                // builder.
                add("x-id","ListBuckets")
            }
        }
        return builder
    }
}
