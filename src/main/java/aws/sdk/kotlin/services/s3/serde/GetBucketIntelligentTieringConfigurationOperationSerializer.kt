/*
 * Builds the GET request for one intelligent-tiering configuration of a bucket, placing every
 * selector in the query string rather than in headers or a body.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketIntelligentTieringConfigurationRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext
import aws.smithy.kotlin.runtime.text.encoding.PercentEncoding

class GetBucketIntelligentTieringConfigurationOperationSerializer : HttpSerialize<GetBucketIntelligentTieringConfigurationRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetBucketIntelligentTieringConfigurationRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET

        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                add("intelligent-tiering", "")
                // x-id names the operation in the query, next to the bare intelligent-tiering key.
                add("x-id", "GetBucketIntelligentTieringConfiguration")
            }
            // The id gets its own block with SmithyLabel percent-encoding, unlike the fixed keys
            // above; a null id adds no id parameter at all.
            parameters.decodedParameters(PercentEncoding.SmithyLabel) {
                input.id?.let { add("id", it) }
            }
        }
        return builder
    }
}
