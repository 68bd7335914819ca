/*
 * Builds the outgoing GET request that reads a bucket's ownership controls. The URL path ends in a
 * slash and carries a bare "ownershipControls" query key. An expected-owner header is added when a
 * non-empty owner is supplied.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetBucketOwnershipControlsRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.operation.ExecutionContext

class GetBucketOwnershipControlsOperationSerializer : HttpSerialize<GetBucketOwnershipControlsRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetBucketOwnershipControlsRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // An empty value produces a flag-style query key that has no "=value" part.
                add("ownershipControls", "")
            }
        }
        builder.headers {
            // Both null and "" skip the header, so only a real owner value is sent.
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }
        return builder
    }
}
