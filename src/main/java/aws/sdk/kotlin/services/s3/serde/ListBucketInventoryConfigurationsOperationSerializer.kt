/*
 * Builds the GET request that lists a bucket's inventory configurations from a
 * ListBucketInventoryConfigurationsRequest. The operation marker and the optional continuation
 * token go in the query string, the optional expected-owner value goes in a header, and no body is
 * set.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.ListBucketInventoryConfigurationsRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

internal class ListBucketInventoryConfigurationsOperationSerializer : HttpSerialize<ListBucketInventoryConfigurationsRequest> {
    override suspend fun serialize(context: ExecutionContext, input: ListBucketInventoryConfigurationsRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.trailingSlash = true
            // The inventory parameter is added with an empty value, and it and x-id are added on
            // every request.
            parameters.decodedParameters { add("inventory", "")
                add("x-id", "ListBucketInventoryConfigurations")
            }
            // The token is added only when non-null and is encoded with the SmithyLabel percent
            // encoding.
            parameters.decodedParameters(PercentEncoding.SmithyLabel) { input.continuationToken?.also { v -> add("continuation-token", v) } }
        }
        builder.headers {
            // A null or empty expected owner sends no header; for example, "" is dropped.
            input.expectedBucketOwner?.also { v -> if (v.isNotEmpty()) append("x-amz-expected-bucket-owner", v) }
        }
        return builder
    }
}
