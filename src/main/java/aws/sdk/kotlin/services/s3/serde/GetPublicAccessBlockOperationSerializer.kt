/*
 * Builds the GET request for the get-public-access-block call. The URL gets a trailing slash and
 * the query key publicAccessBlock, and the expected-bucket-owner header is added only when the
 * input supplies a value.
 */
package aws.sdk.kotlin.services.s3.serde

import aws.sdk.kotlin.services.s3.model.GetPublicAccessBlockRequest
import aws.smithy.kotlin.runtime.http.HttpMethod
import aws.smithy.kotlin.runtime.http.operation.HttpSerialize
import aws.smithy.kotlin.runtime.http.request.HttpRequestBuilder
import aws.smithy.kotlin.runtime.http.request.url
import aws.smithy.kotlin.runtime.http.request.headers
import aws.smithy.kotlin.runtime.operation.ExecutionContext

internal class GetPublicAccessBlockOperationSerializer : HttpSerialize<GetPublicAccessBlockRequest> {
    override suspend fun serialize(context: ExecutionContext, input: GetPublicAccessBlockRequest): HttpRequestBuilder {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.GET
        builder.url {
            path.trailingSlash = true
            parameters.decodedParameters {
                // The key carries an empty value, so the query holds the key with no value.
                add("publicAccessBlock", "")
            }
        }

        builder.headers {
            // A null and an empty string are treated alike, and neither adds the header.
            if (input.expectedBucketOwner?.isNotEmpty() == true) {
                append("x-amz-expected-bucket-owner", input.expectedBucketOwner)
            }
        }

        return builder
    }
}
